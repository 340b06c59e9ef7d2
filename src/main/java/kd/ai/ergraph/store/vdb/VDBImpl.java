/*
 * Stores and searches schema texts in a Milvus collection named "ERGraph" plus the schema id,
 * turning the schema embedding model's double vectors into float lists for MilvusVectorStore. The
 * constructor creates and loads the collection up front, so a built instance is ready for add,
 * query and getById, while drop and close go straight to the store.
 */
package kd.ai.ergraph.store.vdb;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.ergraph.store.embedding.EmbeddingModel;
import kd.ai.ergraph.store.vdb.milvus.MilvusVectorStore;
import kd.ai.ergraph.store.vdb.milvus.Record;
import kd.ai.ergraph.store.vdb.milvus.SearchResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class VDBImpl implements VDB{

    private final MilvusVectorStore vectorStore;
    private final EmbeddingModel embeddingModel;
    private static final Log logger = LogFactory.getLog(VDBImpl.class);

    VDBImpl(long schemaId){
        final String collectionName = "ERGraph" + schemaId;
		embeddingModel = EmbeddingModel.getInstance(
				schemaId);
        vectorStore = new MilvusVectorStore("172.17.55.53", 29530, collectionName, embeddingModel.dimension());
		// If loading fails the store is closed before the exception is rethrown, so a failed
		// constructor leaves no open client.
		try {
			vectorStore.loadCollection();
		} catch (RuntimeException e) {
			vectorStore.close();
			throw e;
		}
    }

	@Override
	public void add(long id, final String text, final String label) {
        // 生成文本向量
        List<Float> vector = toFloatList(embeddingModel.embed(text));
        // 插入到Milvus
        vectorStore.insert(id, text, label, vector);
        
	}

	@Override
	public List<String> query(final int topK, final String textQuery, final String... labels) {
        // 归一化向量的L2距离上限
        float maxDistance = 1.0f;
        // The cap of 1.0 replaces the store's default of 0.8, so hits farther from the query are
        // still accepted.
        logger.info("topK={} maxDistance={} query={}", topK, maxDistance, textQuery);
        // 查询向量
        List<Float> queryVector = toFloatList(embeddingModel.embed(textQuery));
        List<SearchResult> list = vectorStore.search(queryVector, topK, labels, maxDistance);

        // distinct runs after the store has already cut to topK, so repeated texts can leave fewer
        // than topK results; the first, nearest copy is kept.
        List<String> ret = list.stream()
                .map(SearchResult::getText)
                .distinct() // 相同的文本只返回一次
                .collect(Collectors.toList());
        logger.info("return: " + ret);
        return ret;
	}

    @Override
    public Record getById(long id) {
        return vectorStore.getById(id);
    }
    
	@Override
	public void drop() {
        vectorStore.dropCollection();
	}
      
	@Override
	public void close() {
        vectorStore.close(); 
	}

    /**
     * Narrows each Double to float to match the float vectors the Milvus store expects.
     */
    private List<Float> toFloatList(List<Double> doubleVector) {
        return doubleVector.stream()
                .map(Double::floatValue)  // Double转换为Float
                .collect(Collectors.toList());
    }
}
