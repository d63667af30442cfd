// Does the host's part: creates a plug-in as the host does and runs one of its jobs.

import com.wellerix.naaf.StatelessNiFiStateProvider.StateScope;
import com.wellerix.naaf.gcp.cloud.functions.FirestoreStatelessNiFiStateProvider;
import com.wellerix.naaf.gcp.cloud.functions.resources.GcpCloudStorageResourceDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Example {

    public static void main(String[] args) {
        // Picks the job from args[0]; any other word matches no case and the program ends without
        // doing anything. StateScope.valueOf accepts only the exact names LOCAL and CLUSTER.
        switch (args[0]) {
            case "store" -> {
                Map<String, String> state = new HashMap<>();
                for (int i = 3; i < args.length; i++) {
                    // The limit of 2 keeps later '=' signs in the value, so "url=a=b" stores key
                    // url with value "a=b"; an argument without '=' leaves entry[1] out of bounds.
                    String[] entry = args[i].split("=", 2);
                    state.put(entry[0], entry[1]);
                }
                new FirestoreStatelessNiFiStateProvider().storeState(args[1], StateScope.valueOf(args[2]), state);
            }
            case "retrieve" -> System.out.println(
                    new FirestoreStatelessNiFiStateProvider().retrieveState(args[1], StateScope.valueOf(args[2])));
            case "download" -> new GcpCloudStorageResourceDownloader().download(args[1], new File(args[2]));
        }
    }
}
