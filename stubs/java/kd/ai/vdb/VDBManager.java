// Stands in for the platform vector database manager: hands out clients of the in-memory store.
package kd.ai.vdb;

public class VDBManager {

    public static VDBClient getDefaultClient() {
        return new VDBClient();
    }
}
