/*
 * Stores and reloads key/value state for each instance and scope as Firestore documents for a
 * stateless NiFi runtime. The constructor builds one Firestore client from application default
 * credentials and the project id environment variable, and picks the collection from an
 * environment variable. Every later call shares that client and collection. storeState and
 * retrieveState find the same document through getDocumentId, so state written for an instance id
 * and scope is read back for that same pair. Both calls block on the Firestore future and rethrow
 * interruption or execution failures as RuntimeException.
 */
package com.wellerix.naaf.gcp.cloud.functions;

import com.wellerix.naaf.StatelessNiFiStateProvider;
import com.google.api.core.ApiFuture;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.FirestoreOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirestoreStatelessNiFiStateProvider implements StatelessNiFiStateProvider {

    private static final Logger logger = LoggerFactory.getLogger(FirestoreStatelessNiFiStateProvider.class);

    public static final String DEFAULT_STATE_COLLECTION = "nifi_state";

    public static final String INSTANCE_ID = "instanceId";
    public static final String SCOPE = "scope";
    public static final String STATE = "state";

    public static final String FIRESTORE_STATE_COLLECTION = "FIRESTORE_STATE_COLLECTION";
    public static final String PROJECT_ID_VAR = "GCP_PROJECT";

    private final String collection;
    private Firestore firestore;

    public FirestoreStatelessNiFiStateProvider() {
        String projectId = System.getenv(PROJECT_ID_VAR);
        // getenv returns null when the variable is unset, which makes the collection fall back to
        // DEFAULT_STATE_COLLECTION.
        this.collection = Optional.ofNullable(System.getenv(FIRESTORE_STATE_COLLECTION))
                .orElse(DEFAULT_STATE_COLLECTION);
        try {
            FirestoreOptions firestoreOptions = FirestoreOptions.getDefaultInstance().toBuilder()
                    .setProjectId(projectId)
                    .setCredentials(GoogleCredentials.getApplicationDefault())
                    .build();
            this.firestore = firestoreOptions.getService();
        } catch (IOException e) {
            logger.error("Could not create Firestore Client", e);
            // If credentials cannot be loaded, construction itself fails, so no provider exists
            // without a client.
            throw new RuntimeException("Could not create Firestore Client", e);
        }
    }

    @Override
    public void storeState(String instanceId, StateScope scope, Map<String, String> state) {
        DocumentReference document = this.firestore.collection(collection).document(getDocumentId(instanceId, scope));
        // set() replaces the whole document, so keys missing from this map are dropped.
        try {
            // get() blocks until the write completes, so a failed write surfaces here and not
            // later.
            document.set(state).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Could not store state in Firestore for document {}", document.getId());
            throw new RuntimeException("Could not store state in Firestore for document " + document.getId());
        }
    }

    @Override
    public Map<String, String> retrieveState(String instanceId, StateScope scope) {
        String documentId = getDocumentId(instanceId, scope);
        DocumentReference document = this.firestore.collection(collection).document(documentId);
        ApiFuture<DocumentSnapshot> documentSnapshot = document.get();
        try {
            Map<String, Object> state = documentSnapshot.get().getData();
            // getData() is null when the document does not exist, for example before the first
            // storeState for this pair, so callers get null rather than an empty map.
            if (state == null) {
                logger.info("State attribute has not been stored for {}, scope {}", instanceId, scope);
                return null;
            }

            Map<String, String> stateMap = new HashMap<>();
            // Firestore returns values as Objects, and each one is flattened with toString, so a
            // non-string field reads back as its string form.
            state.forEach((key, value) -> stateMap.put(key, value.toString()));
            return stateMap;
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Could not retrieve state from Firestore for document {}", documentId);
            throw new RuntimeException("Could not retrieve state from Firestore for document " + documentId);
        }
    }

    private String getDocumentId(String instanceId, StateScope scope) {
        // The id is the instance id, a hyphen, then the scope's toString, which gives one document
        // per instance and scope pair.
        return instanceId + "-" + scope;
    }

}
