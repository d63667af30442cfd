/*
 * Contract for storing and retrieving string-to-string state per instance id and LOCAL or CLUSTER
 * scope.
 */
package com.wellerix.naaf;

import java.util.Map;

public interface StatelessNiFiStateProvider {

    enum StateScope {
        LOCAL,
        CLUSTER
    }

    void storeState(String instanceId, StateScope scope, Map<String, String> state);

    Map<String, String> retrieveState(String instanceId, StateScope scope);
}
