/*
 * Wraps one Milvus collection: the constructor opens a client, loadCollection creates the
 * collection and its vector index when absent and then loads it, and the insert, delete, search
 * and lookup methods all work on that collection name and dimension. Every RPC result is checked
 * against the success code, and any other status becomes a RuntimeException with the server's
 * message. Inserts and deletes flush the collection after success. Search asks Milvus for twice
 * the wanted hits, rescores them locally, drops those past a distance cap and keeps the nearest
 * topK. close releases the client and should be the last call.
 */
package kd.ai.ergraph.store.vdb.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.common.clientenum.ConsistencyLevelEnum;
import io.milvus.grpc.DataType;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.QueryResults;
import io.milvus.grpc.SearchResults;
import io.milvus.param.ConnectParam;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.FlushParam;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.QueryParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;
import io.milvus.response.SearchResultsWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.ai.ergraph.utils.VectorUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Milvus向量数据库管理类
 * 提供向量数据的存储和检索功能
 */
public class MilvusVectorStore {
    /**
     * One client per store, created in the constructor and released only by close.
     */
    private final MilvusServiceClient milvusClient;
    private final String collectionName;
    /**
     * Used both for the vector field of a new collection and to reject wrong-sized vectors in
     * insert, batchInsert and search before any RPC.
     */
    private final int dimension;
    private final String vectorFieldName = "vector";
    private final String textFieldName = "text";
    private final String labelFieldName = "label";
    /**
     * Primary key field; deleteById and getById build expressions from it, e.g. "id == 42".
     */
    private final String idFieldName = "id";
    /**
     * IVF_FLAT with 128 clusters is applied to the vector field only when createIndex runs for a
     * newly created collection.
     */
    private final IndexType indexType = IndexType.IVF_FLAT;
    private final String indexParam = "{\"nlist\":128}";
    /**
     * Both the index and every search request use this metric.
     */
    private final MetricType metricType = MetricType.L2; // 使用L2（欧氏距离）计算相似度
    private static final Log logger = LogFactory.getLog(MilvusVectorStore.class);

    /**
     * 构造函数
     * @param host Milvus服务器地址
     * @param port Milvus服务器端口
     * @param collectionName 集合名称
     * @param dimension 向量维度
     */
    public MilvusVectorStore(String host, int port, String collectionName, int dimension) {
        this.collectionName = collectionName;
        this.dimension = dimension;
        
        ConnectParam connectParam = ConnectParam.newBuilder()
                .withHost(host)
                .withPort(port)
                .build();

        // Only builds the client; nothing is created or loaded until loadCollection is called.
        this.milvusClient = new MilvusServiceClient(connectParam);
        logger.info("Connected to Milvus server: " + host + ":" + port);
    }

    /**
     * Creation, index and load failures all throw; VDBImpl closes the store when that happens.
     */
    public void loadCollection() {
        ensureCreateCollection();

        // 加载Collection到内存
        LoadCollectionParam loadParam = LoadCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .build();
        R<RpcStatus> loadResp = milvusClient.loadCollection(loadParam);
        if (loadResp.getStatus() != R.Status.Success.getCode()) {
            throw new RuntimeException("Failed to load collection: " + loadResp.getMessage());
        }
    }

    /**
     * An existing collection is used as it is, without checking its fields or dimension; only a
     * new one gets the schema and index.
     */
    private void ensureCreateCollection(){
        // 检查Collection是否存在，如果已存在则直接返回
        if (hasCollection()) {
            logger.info("Collection already exists: " + collectionName);
            return;
        }

        // 定义字段
        List<FieldType> fieldTypes = new ArrayList<>();
        // ID字段
        fieldTypes.add(FieldType.newBuilder()
                .withName(idFieldName)
                .withDataType(DataType.Int64)
                .withPrimaryKey(true)
                .withAutoID(false)
                .build());

        // 向量字段
        fieldTypes.add(FieldType.newBuilder()
                .withName(vectorFieldName)
                .withDataType(DataType.FloatVector)
                .withDimension(dimension)
                .build());

        // Text字段
        fieldTypes.add(FieldType.newBuilder()
                .withName(textFieldName)
                .withDataType(DataType.VarChar)
                .withMaxLength(1000)
                .build());

        // Label字段
        fieldTypes.add(FieldType.newBuilder()
                .withName(labelFieldName)
                .withDataType(DataType.VarChar)
                .withMaxLength(1000)
                .build());

        // 创建Collection
        CreateCollectionParam createCollectionParam = CreateCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .withFieldTypes(fieldTypes)
                .build();

        // The id is an Int64 primary key with auto ID off, so each row's key is the caller's id;
        // text and label are VarChar of at most 1000 characters and vector is a FloatVector of
        // this store's dimension.
        R<RpcStatus> response = milvusClient.createCollection(createCollectionParam);
        // Creation failure throws before createIndex, so an index is only requested on a
        // collection that was just created.
        if (response.getStatus() != R.Status.Success.getCode()) {
            throw new RuntimeException("Failed to create collection: " + response.getMessage());
        }
        logger.info("Collection created successfully: " + collectionName);

        // 创建索引
        createIndex();
    }
    /**
     * 检查Collection是否存在
     */
    private boolean hasCollection() {
        HasCollectionParam hasCollectionParam = HasCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .build();
        R<Boolean> response = milvusClient.hasCollection(hasCollectionParam);
        // Any response whose data is not TRUE, including null data from a failed call, counts as
        // absent and leads to a create attempt.
        return Boolean.TRUE.equals(response.getData());
    }


    /**
     * 创建索引
     */
    private void createIndex() {
        // Built in synchronous mode on the vector field with the store's index type, metric and
        // cluster count.
        CreateIndexParam createIndexParam = CreateIndexParam.newBuilder()
                .withCollectionName(collectionName)
                .withFieldName(vectorFieldName)
                .withIndexType(indexType)
                .withMetricType(metricType)
                .withExtraParam(indexParam)
                .withSyncMode(Boolean.TRUE)
                .build();

        R<RpcStatus> response = milvusClient.createIndex(createIndexParam);
        if (response.getStatus() != R.Status.Success.getCode()) {
            throw new RuntimeException("Failed to create index: " + response.getMessage());
        }
        logger.info("Index created successfully");
    }

    /**
     * 插入向量数据
     * @param id 实体ID
     * @param text 文本内容
     * @param label 标签
     * @param vector 文本向量
     */
    public void insert(long id, String text, String label, List<Float> vector) {
        // For example, with dimension 1024 a 768-long vector throws IllegalArgumentException
        // before any network call.
        if (vector.size() != dimension) {
            throw new IllegalArgumentException("Vector dimension must be " + dimension);
        }

        // Each field is a one-element column; the four columns line up by position to form the
        // single row.
        List<InsertParam.Field> fields = new ArrayList<>();
        fields.add(new InsertParam.Field(idFieldName, Collections.singletonList(id)));
        fields.add(new InsertParam.Field(vectorFieldName, Collections.singletonList(vector)));
        fields.add(new InsertParam.Field(textFieldName, Collections.singletonList(text)));
        fields.add(new InsertParam.Field(labelFieldName, Collections.singletonList(label)));

        InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName(collectionName)
                .withFields(fields)
                .build();

        // A failed status throws before the flush, so only successful inserts are flushed.
        R<MutationResult> response = milvusClient.insert(insertParam);
        if (response.getStatus() != R.Status.Success.getCode()) {
            throw new RuntimeException("Failed to insert data: " + response.getMessage());
        }
        // The flush after each insert makes the new row searchable, at the cost of one flush per
        // row.
        logger.info("Vector data inserted successfully with ID: " + id);
        // 刷新集合以确保数据可查询
        milvusClient.flush(FlushParam.newBuilder()
                .withCollectionNames(Collections.singletonList(collectionName))
                .build());
    }

    /**
     * 批量插入向量数据
     * @param ids ID列表
     * @param texts 文本列表
     * @param labels 标签列表
     * @param vectors 向量列表
     */
    public void batchInsert(List<Long> ids, List<String> texts, List<String> labels, List<List<Float>> vectors) {
        // All four lists must have the same length; empty lists pass this check.
        if (ids.size() != texts.size() || ids.size() != labels.size() || ids.size() != vectors.size()) {
            throw new IllegalArgumentException("Input lists must have the same size");
        }

        // Every vector is checked before the insert, so one wrong-sized vector rejects the whole
        // batch with nothing written.
        for (List<Float> vector : vectors) {
            if (vector.size() != dimension) {
                throw new IllegalArgumentException("All vectors must have dimension " + dimension);
            }
        }

        List<InsertParam.Field> fields = new ArrayList<>();
        // Columns are passed whole, so the i-th id, vector, text and label form the i-th row.
        fields.add(new InsertParam.Field(idFieldName, ids));
        fields.add(new InsertParam.Field(vectorFieldName, vectors));
        fields.add(new InsertParam.Field(textFieldName, texts));
        fields.add(new InsertParam.Field(labelFieldName, labels));

        InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName(collectionName)
                .withFields(fields)
                .build();

        R<MutationResult> response = milvusClient.insert(insertParam);
        if (response.getStatus() != R.Status.Success.getCode()) {
            throw new RuntimeException("Failed to insert data: " + response.getMessage());
        }
        logger.info("Batch inserted " + ids.size() + " records successfully");
        // 刷新集合以确保数据可查询
        milvusClient.flush(FlushParam.newBuilder()
                .withCollectionNames(Collections.singletonList(collectionName))
                .build());
    }

    /**
     * 根据ID删除数据
     * @param id 实体ID
     */
    public void deleteById(long id) {
        // For id 42 this builds the expression "id == 42".
        String deleteExpr = idFieldName + " == " + id;
        DeleteParam deleteParam = DeleteParam.newBuilder()
                .withCollectionName(collectionName)
                .withExpr(deleteExpr)
                .build();

        R<MutationResult> response = milvusClient.delete(deleteParam);
        if (response.getStatus() != R.Status.Success.getCode()) {
            throw new RuntimeException("Failed to delete data: " + response.getMessage());
        }
        logger.info("Data with ID " + id + " deleted successfully");
        milvusClient.flush(FlushParam.newBuilder()
                .withCollectionNames(Collections.singletonList(collectionName))
                .build());
    }

    /**
     * 根据表达式删除数据
     * @param expr 删除表达式
     */
    public void deleteByExpr(String expr) {
        // The expression is passed to Milvus unchanged, and matching rows are flushed away after a
        // successful delete.
        DeleteParam deleteParam = DeleteParam.newBuilder()
                .withCollectionName(collectionName)
                .withExpr(expr)
                .build();

        R<MutationResult> response = milvusClient.delete(deleteParam);
        if (response.getStatus() != R.Status.Success.getCode()) {
            throw new RuntimeException("Failed to delete data: " + response.getMessage());
        }
        milvusClient.flush(FlushParam.newBuilder()
                .withCollectionNames(Collections.singletonList(collectionName))
                .build());
    }

    /**
     * 搜索向量
     * @param queryVector 查询向量
     * @param topK 返回结果数量
     * @param labelsFilter 标签过滤条件
     * @return 搜索结果列表，包含ID和相似度分数
     */
    public List<SearchResult> search(List<Float> queryVector, int topK, String... labelsFilter) {
        // Applies a default distance cap of 0.8.
        return this.search(queryVector, topK, labelsFilter, 0.8f);
    }

    /**
     * 搜索向量
     * @param queryVector 查询向量
     * @param topK 返回结果数量
     * @return 搜索结果列表，包含ID和相似度分数
     */
    public List<SearchResult> search(List<Float> queryVector, int topK, String[] labelsFilter, Float maxDistance) {
        // A query vector of the wrong length throws before any expression or RPC is built.
        if (queryVector.size() != dimension) {
            throw new IllegalArgumentException("Query vector dimension must be " + dimension);
        }

        // An empty expression means no label filter.
        String expr = "";
        if (labelsFilter != null && labelsFilter.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String lbl : labelsFilter) {
                // Null labels are skipped; if every label is null the expression stays empty and
                // nothing is filtered.
                if (lbl == null) continue;
                if (sb.length() > 0) {
                    sb.append(" || ");
                }
                // escape backslash and double quote
                String safe = lbl.replace("\\", "\\\\").replace("\"", "\\\"");
                // For labels "a" and "b" this yields: label == "a" || label == "b".
                sb.append(labelFieldName).append(" == ").append("\"").append(safe).append("\"");
            }
            expr = sb.toString();
        }

        // The vector is requested in the output so that each hit's distance can be recomputed
        // here.
        List<String> outputFields = Arrays.asList(idFieldName, textFieldName, labelFieldName, vectorFieldName);

        // 构建SearchParam
        SearchParam searchParam = SearchParam.newBuilder()
                .withCollectionName(collectionName)
                .withMetricType(metricType)
                .withOutFields(outputFields)
                .withTopK(topK*2)
                .withVectors(Collections.singletonList(queryVector))
                .withVectorFieldName(vectorFieldName)
                .withExpr(expr)
                .withConsistencyLevel(ConsistencyLevelEnum.STRONG)
                .build();

        // 执行搜索
        R<SearchResults> response = milvusClient.search(searchParam);
        // Checked before the results are read, so a failed search never reaches the wrapper.
        if (response.getStatus() != R.Status.Success.getCode()) {
            throw new RuntimeException("Failed to search: " + response.getMessage());
        }

        // 解析结果
        SearchResultsWrapper wrapper = new SearchResultsWrapper(response.getData().getResults());
        List<SearchResult> results = new ArrayList<>();
        // Both the query and every stored vector pass through VectorUtils.normalize before the
        // distance, so each hit is scored the same way.
        queryVector = VectorUtils.normalize(queryVector);
        // Only one query vector was sent, so index 0 holds all of its hits; N can be below topK*2
        // when the collection has fewer matches.
        int N = wrapper.getIDScore(0).size();
        for (int i=0;i<N;i++) {
            SearchResultsWrapper.IDScore idScore = wrapper.getIDScore(0).get(i);
            if(idScore != null) {
                // compute distance
                List<Float> dbVector = (List<Float>) wrapper.getFieldData(vectorFieldName, 0).get(i);
                dbVector = VectorUtils.normalize(dbVector);
                // This recomputed distance, not the Milvus score, is the one stored in the result
                // and used for the cut and sort.
                float distance = VectorUtils.l2Distance(queryVector, dbVector);
                // A null maxDistance keeps every hit; otherwise hits past the cap are dropped.
                if(maxDistance != null && distance > maxDistance) {
                    continue;
                }
                // The id, text and label come from the same index i as the vector, so each result
                // stays one row.
                long id = idScore.getLongID();
                String text = (String) wrapper.getFieldData(textFieldName, 0).get(i);
                String label = (String) wrapper.getFieldData(labelFieldName, 0).get(i);
                results.add(new SearchResult(
                        id,
                        text,
                        label,
                        distance));
            }
        }
        
        // do sort
        results.sort((a, b) -> Float.compare(a.getScore(), b.getScore()));
        // For example, topK 5 asks Milvus for 10 hits; if 7 survive the cap, they are sorted and
        // the first 5 are returned as a subList view.
        if(results.size() > topK) {
            return results.subList(0, topK);
        }
        return results;
    }

    /**
     * 根据ID查询数据
     * @param id 实体ID
     * @return 查询结果
     */
    public Record getById(long id) {
        // The query reads text, label and vector for the row whose id equals the given id.
        String queryExpr = idFieldName + " == " + id;
        List<String> outputFields = Arrays.asList(textFieldName, labelFieldName, vectorFieldName);
        QueryParam queryParam = QueryParam.newBuilder()
                .withCollectionName(collectionName)
                .withExpr(queryExpr)
                .withOutFields(outputFields)
                .build();

        R<QueryResults> response = milvusClient.query(queryParam);
        if (response.getStatus() != R.Status.Success.getCode()) {
            throw new RuntimeException("Failed to query data: " + response.getMessage());
        }
        // No field data means no matching row, so null is returned.
        if(response.getData().getFieldsDataCount() == 0) {
            return null;
        }
        // Field data is read by position in the order the output fields were listed: text, label,
        // then vector at index 2.
        List<Float> vector = response.getData().getFieldsData(2).getVectors().getFloatVector().getDataList();
        // An empty vector list also counts as not found.
        if(vector.isEmpty()) {
            return null;
        }
        // Get text and label fields from FieldData list
        String text = response.getData().getFieldsData(0).getScalars().getStringData().getData(0);
        String label = response.getData().getFieldsData(1).getScalars().getStringData().getData(0);
        // The Record keeps the requested id with the first text, label and vector of the result.
        return new Record(id, text, label, vector);
    }

    /**
     * 删除Collection
     */
    public void dropCollection() {
        // Drops the whole collection; a failed status throws.
        DropCollectionParam dropCollectionParam = DropCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .build();
        R<RpcStatus> response = milvusClient.dropCollection(dropCollectionParam);
        if (response.getStatus() != R.Status.Success.getCode()) {
            throw new RuntimeException("Failed to drop collection: " + response.getMessage());
        }
        logger.info("Collection dropped successfully: " + collectionName);
    }

    /**
     * 关闭客户端连接
     */
    public void close() {
        // Releases the client; the store can no longer be used after this.
        milvusClient.close();
        logger.info("Milvus connection closed");
    }
}
