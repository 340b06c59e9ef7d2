/*
 * Keeps text embeddings for one schema in a vector collection named "ERGraph" plus the schema id,
 * reached through the platform's default VDB client. add creates the collection on first use,
 * embeds the text with the schema's embedding model and inserts one row. query embeds the search
 * text with the same model and asks the client for the nearest rows, optionally limited to some
 * labels. getById reads one row back as a Record, drop removes the collection and close releases
 * the client. Search and drop failures are rethrown as runtime exceptions, while lookup failures
 * are logged and turn into null.
 */
package kd.ai.ergraph.store.vdb;

import java.util.ArrayList;
import java.util.List;

import kd.ai.ergraph.store.embedding.EmbeddingModel;
import kd.ai.ergraph.store.vdb.milvus.Record;
import kd.ai.ergraph.utils.ExceptionUtil;
import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.TextFieldMeta;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ESVDBImpl implements VDB{
    /**
     * Column order here must match the value order of each row built in add.
     */
    private static final String[] FIELDS = {"_id", "text", "label", "vector"};
    /**
     * getById reads result rows by these positions: id, text, label, vector.
     */
    private static final String[] SELECT_FIELDS = {"_id", "text", "label", "vector"};
    private final VDBClient vdbClient;
    private final String collectionName;
    private EmbeddingModel embeddingModel;
    private static final Log logger = LogFactory.getLog(ESVDBImpl.class);

    ESVDBImpl(long schemaId){
        // For example, schema 7 uses the collection "ERGraph7".
        this.collectionName = "ERGraph" + schemaId;
        this.vdbClient = VDBManager.getDefaultClient();
        this.embeddingModel = EmbeddingModel.getInstance(schemaId);
    }

    /**
     * Creates the collection only when it is missing, with labels capped at 255 characters and a
     * double vector as long as the model's dimension.
     */
    private void ensureCollectionExists() {
        if(!vdbClient.existsCollection(collectionName)){
            CollectionMeta meta = new CollectionMeta();
            meta.setName(collectionName);
            meta.addField(new IdFieldMeta());
            meta.addField(new TextFieldMeta("text"));
            meta.addField(FieldMeta.string("label", 255));
            meta.addField(new VectorFieldMeta("vector", DataType.DOUBLE, embeddingModel.dimension()));
            vdbClient.createCollection(meta);
        }
    }

    @Override
    public void add(long id, String text, String label) {
        // Runs on every add, so each insert first costs an existence check.
        ensureCollectionExists();
        // 生成文本向量
        List<Double> vector = embeddingModel.embed(text);
        // An empty vector is skipped without any insert, so such entries are never stored.
        if(vector.size() == 0){
            // vector size = 0 means text is empty
            return;
        }
        // One row, with the id stored as its decimal string and the vector as a primitive double
        // array.
        Object[][] data = new Object[1][];
        data[0] = new Object[]{
                String.valueOf(id),
                text,
                label,
                vector.stream().mapToDouble(Double::doubleValue).toArray()
        };
        vdbClient.insert(collectionName, FIELDS, data);
    }

    @Override
    public List<String> query(int topK, String text, String... labels) {
        // Uses the same model instance as add, so the query vector is built the same way as the
        // stored ones.
        List<Double> queryVector = embeddingModel.embed(text);
        double[] vectorArray = queryVector.stream()
                .mapToDouble(Double::doubleValue)
                .toArray();
        String vectorFieldName = "vector";
        String[] selectFields = {"text"};
        Filter filter = null;
        // With null or no labels the filter stays null and the search covers every row.
        if(labels != null && labels.length > 0) {
            filter = Filter.in("label", labels);
        }
        try {
            CollectionData result = vdbClient.search(
                    collectionName,
                    vectorFieldName,
                    vectorArray,
                    topK,
                    selectFields,
                    filter);
            List<String> retList = new ArrayList<>(1);
            for (Object[] row : result.getData()) {
                String txt = (String) row[2];
                retList.add(txt);
            }

            return retList;
        } catch (Exception e) {
            // The failure is logged with its stack trace, then rethrown through ExceptionUtil as a
            // runtime exception.
            logger.error("Error during query: {}", e.getMessage(), e);
            throw ExceptionUtil.wrapAsRuntimeException(e);
        }
    }

    @Override
    public Record getById(long id) {
        try {
            // Ids are stored as strings, so the lookup matches on String.valueOf(id), e.g. "42".
            Filter filter = Filter.equal("_id", String.valueOf(id));
            QueryParameters queryParameters = new QueryParameters(collectionName, 0, 1, SELECT_FIELDS, filter);
            CollectionData result = vdbClient.query(queryParameters);
            // Null or empty data means no row has that id.
            if(result.getData() == null || result.getData().length == 0){
                return null;
            }
            Object[] data = result.getData()[0];
            long recordId = Long.parseLong(String.valueOf(data[0]));
            String text = (String) data[1];
            String label = (String) data[2];
            double[] vectorArray = (double[]) data[3];
            // Record takes float values, so each stored double is narrowed to float.
            List<Float> vector = new ArrayList<>(10);
            for(double d : vectorArray){
                vector.add((float) d);
            }
            return new Record(recordId, text, label, vector);
        } catch (Exception e) {
            logger.error("Error getting record by ID: {}", e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void drop() {
        try{
            // Drops only an existing collection, but the success message is logged either way.
            if(vdbClient.existsCollection(collectionName)){
                vdbClient.dropCollection(collectionName);
            }
            logger.info("Collection dropped successfully: {}", collectionName);
        } catch (Exception e) {
            logger.error("Error dropping collection {}: {}", collectionName, e.getMessage(), e);
            // Failures are logged, then rethrown with the collection name in the message.
            throw new RuntimeException("Failed to drop collection: " + collectionName, e);
        }
    }

    @Override
    public void close() {
        try {
            // The null check guards close; the client is never reopened afterwards.
            if(vdbClient != null) {
                vdbClient.close();
                logger.info("VDB connection closed successfully.");
            }
        } catch (Exception e) {
            logger.error("Error closing VDB connection: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to close VDB connection: " + e.getMessage(), e);
        }
    }
}
