/*
 * Tests the Firestore state provider against the default Firestore service. State stored by a
 * separate JVM must still be readable after that JVM exits, a scope never stored must read as
 * null, and non-string field values must come back as strings. JUnit builds a new test instance
 * for each test, so each test gets its own random instance id and its own documents.
 */
package com.wellerix.naaf.gcp.cloud.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.cloud.firestore.FirestoreOptions;
import com.wellerix.naaf.StatelessNiFiStateProvider.StateScope;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class FirestoreStatelessNiFiStateProviderTest {

    private final FirestoreStatelessNiFiStateProvider provider = new FirestoreStatelessNiFiStateProvider();
    private final String instanceId = UUID.randomUUID().toString();

    @Test
    void retrievesStateStoredByARunThatHasEnded() throws Exception {
        // Stored by the example in a JVM of its own, which ends right after.
        Process store = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "Example", "store", instanceId, "LOCAL",
                "offset=42", "file=a.csv").inheritIO().start();
        assertEquals(0, store.waitFor());

        assertEquals(Map.of("offset", "42", "file", "a.csv"), provider.retrieveState(instanceId, StateScope.LOCAL));
        assertNull(provider.retrieveState(instanceId, StateScope.CLUSTER));
    }

    @Test
    void readsDocumentOfInstanceAndScopeInDefaultCollectionAsStrings() throws Exception {
        // Puts the number 42 straight into document "<id>-CLUSTER" of collection nifi_state,
        // bypassing the provider; get() waits until the write completes before the read.
        FirestoreOptions.getDefaultInstance().getService()
                .collection("nifi_state").document(instanceId + "-CLUSTER").set(Map.of("offset", 42)).get();

        assertEquals(Map.of("offset", "42"), provider.retrieveState(instanceId, StateScope.CLUSTER));
    }
}
