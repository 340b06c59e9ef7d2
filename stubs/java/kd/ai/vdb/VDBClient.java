// Stands in for the platform vector database client: collections kept in memory for the life of the
// process (shared by all clients), cosine similarity search.
package kd.ai.vdb;

import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;

public class VDBClient {

    /**
     * Collection name to its rows, each row a map of field name to the value as inserted.
     */
    private static final Map<String, List<Map<String, Object>>> COLLECTIONS = new ConcurrentHashMap<>();

    public boolean existsCollection(String name) {
        return COLLECTIONS.containsKey(name);
    }

    public void createCollection(CollectionMeta meta) {
        COLLECTIONS.putIfAbsent(meta.getName(), new CopyOnWriteArrayList<>());
    }

    public void insert(String collection, String[] fields, Object[][] data) {
        List<Map<String, Object>> rows = rows(collection);
        for (Object[] values : data) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < fields.length; i++) {
                row.put(fields[i], values[i]);
            }
            rows.add(row);
        }
    }

    /**
     * The topK rows passing the filter, best cosine similarity first. Each row holds the id ("_id"),
     * the score (Double), then the selected fields in the order given.
     */
    public CollectionData search(String collection, String vectorField, double[] vector, int topK,
                                 String[] selectFields, Filter filter) {
        return new CollectionData(rows(collection).stream()
                .filter(row -> filter == null || filter.test.test(row))
                .map(row -> new SimpleEntry<>(row, cosine(vector, (double[]) row.get(vectorField))))
                .sorted(Map.Entry.<Map<String, Object>, Double>comparingByValue().reversed())
                .limit(topK)
                .map(e -> {
                    Object[] ret = new Object[selectFields.length + 2];
                    ret[0] = e.getKey().get("_id");
                    ret[1] = e.getValue();
                    for (int i = 0; i < selectFields.length; i++) {
                        ret[i + 2] = e.getKey().get(selectFields[i]);
                    }
                    return ret;
                })
                .toArray(Object[][]::new));
    }

    /**
     * Rows passing the filter in insertion order, from offset, at most limit; each holds the selected
     * fields in the order given.
     */
    public CollectionData query(QueryParameters p) {
        return new CollectionData(rows(p.collection).stream()
                .filter(row -> p.filter == null || p.filter.test.test(row))
                .skip(p.offset)
                .limit(p.limit)
                .map(row -> {
                    Object[] ret = new Object[p.fields.length];
                    for (int i = 0; i < p.fields.length; i++) {
                        ret[i] = row.get(p.fields[i]);
                    }
                    return ret;
                })
                .toArray(Object[][]::new));
    }

    public void dropCollection(String name) {
        COLLECTIONS.remove(name);
    }

    /**
     * Nothing to release: the collections outlive the client.
     */
    public void close() {
    }

    /**
     * A collection not created yet reads as empty (ESVDBImpl creates it on the first add only).
     */
    private static List<Map<String, Object>> rows(String collection) {
        return COLLECTIONS.getOrDefault(collection, List.of());
    }

    private static double cosine(double[] a, double[] b) {
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }
}
