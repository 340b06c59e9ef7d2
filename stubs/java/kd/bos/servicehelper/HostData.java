package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the platform's business database: the host's records, parameters, users and
 * permissions, read once from a host data file (JSON). The setting {@code ergraph.hostdata}
 * (system property) names the file; without it the bundled {@code hostdata.json} is used.
 * Saves and deletes change the loaded copy in memory only.
 */
public final class HostData {
    public static final String SETTING = "ergraph.hostdata";

    private static JSONObject root;

    public static synchronized JSONObject get() {
        if (root == null) {
            load(System.getProperty(SETTING));
        }
        return root;
    }

    /**
     * Loads the file at path, or the bundled data when path is empty, replacing what is loaded.
     */
    public static synchronized void load(String path) {
        try {
            String text;
            if (path == null || path.isEmpty()) {
                try (InputStream in = HostData.class.getClassLoader().getResourceAsStream("hostdata.json")) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else {
                text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            }
            root = JSON.parseObject(text);
        } catch (Exception e) {
            throw new IllegalStateException("host data not loaded: " + e.getMessage(), e);
        }
    }
}
