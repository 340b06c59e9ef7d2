/*
 * Shared core of the graph API: it forwards element reads and writes to a GraphStore and records
 * every added vertex and edge in one graph-wide ElementOperationCollector. Deletes remove the
 * element from that collector too, while updates reach only the store. Scripts run on
 * ERGraphScriptEngine instances and their results come back as JSON text. Dictionary lookups use
 * the vector store first and then filter with SimilarityFilter. Subclasses supply
 * graphize(Entity), which getSchemaDot uses to build schema vertices on demand before rendering
 * them as DOT.
 */
package kd.ai.ergraph.structure;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.ERGraphOption;
import kd.ai.ergraph.query.QueryAgent;
import kd.ai.ergraph.query.impl.QueryAgentImpl;
import kd.ai.ergraph.schema.Entity;
import kd.ai.ergraph.schema.Schema;
import kd.ai.ergraph.script.ERGraphScriptEngine;
import kd.ai.ergraph.script.ERGraphScriptEngineImpl;
import kd.ai.ergraph.script.transform.BabelTransformPool;
import kd.ai.ergraph.store.GraphStore;
import kd.ai.ergraph.structure.traversal.EdgeTraversal;
import kd.ai.ergraph.structure.traversal.EdgeTraversalImpl;
import kd.ai.ergraph.structure.traversal.VertexTraversal;
import kd.ai.ergraph.structure.traversal.VertexTraversalImpl;
import kd.ai.ergraph.utils.IDUtil;
import kd.ai.ergraph.utils.JsonUtil;
import kd.ai.ergraph.utils.StringUtil;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

/**
 * 核心API实现
 */
public abstract class AbstractERGraph implements ERGraph, ERGraphConst {
    /**
     * 配置项
     */
    protected final ERGraphOption option;

    /**
     * 图存储
     */
    protected final GraphStore store;

    /**
     * 数据变化采集器
     */
    private final ElementOperationCollector elementOperationCollector = new ElementOperationCollector();

    static {
        //预热 BabelTransformPool
        Thread preheatThread = new Thread(()-> BabelTransformPool.INSTANCE.preheat(6));
        // The preheat thread is a daemon, so it never keeps the JVM alive. Class loading returns
        // without waiting for BabelTransformPool.preheat(6) to finish.
        preheatThread.setDaemon(true);
        preheatThread.start();
    }

    private static final Log logger = LogFactory.getLog(AbstractERGraph.class);

    private final Schema schema;

    /**
     * 脚本引擎
     */
    private WeakReference<ERGraphScriptEngine> sharedEngine;

    /**
     * The store is created first because the schema is loaded through it. The store also receives
     * this graph before the constructor has finished.
     */
    AbstractERGraph(long schemaId, ERGraphOption option) {
        this.option = option;
        store = new GraphStore(schemaId, this, option);
        schema = store.loadSchema();
    }

    /**
     * The store is bound to the given schema's id, and the schema is used as passed, with no load
     * from the store.
     */
    AbstractERGraph(Schema schema, ERGraphOption option) {
        this.option = option;
        store = new GraphStore(schema.getId(), this, option);
        this.schema = schema;
    }

    /**
     * Uses a collector of its own, so the graph-wide one keeps its state. Schema vertices and
     * edges are added with flag true and rendered as DOT. The collector is then reset.
     */
    private String logMeta() {
        // A local collector with the same name shadows the field, so schema rendering never mixes
        // with the vertices and edges recorded by addV and addE.
        ElementOperationCollector elementOperationCollector = new ElementOperationCollector();
        elementOperationCollector.start();
        List<Vertex> vertexList = store.getMetaV();

        for (Vertex vertex : vertexList) {
            elementOperationCollector.addVertex(vertex, true);
        }

        for (Edge edge : store.getMetaE(vertexList)) {
            elementOperationCollector.addEdge(edge, true);
        }

        elementOperationCollector.stop();
        // The DOT graph is named after the store's schema id, for example "Schema_42" for schema
        // 42. The same text is logged and returned.
        String schemaDot = elementOperationCollector.toDot("Schema_" + store.getSchemaId());
        logger.info(schemaDot);

        elementOperationCollector.reset();
        return schemaDot;
    }

    @Override
    public Schema schema() {
        return schema;
    }

    @Override
    public String getSchemaDot() {
        // Graphizing first makes sure the schema's entity vertices exist before logMeta reads the
        // meta vertices and edges from the store.
        graphize(schema);
        return logMeta();
    }

    public GraphStore getStore() {
        return store;
    }

    @Override
    public ERGraphOption option() {
        return option;
    }

    @Override
    @NotNull
    public Transaction tx() {
        return store.transaction();
    }

    @Override
    public ElementOperationCollector elementOperationCollector() {
        return elementOperationCollector;
    }

    @Override
    public VertexTraversal V(long... ids) {
        return VertexTraversalImpl.create(this, ids);
    }

    @Override
    public EdgeTraversal E(long... ids) {
        return EdgeTraversalImpl.create(this, ids);
    }

    @Override
    public Vertex addV(String label, Map<String, Object> properties, Set<String> vectorizePropertySet) {
        // A fresh id from IDUtil.longId becomes the vertex's data id, and the call goes through
        // the explicit-id overload so the collector still records it.
        return addV(IDUtil.longId(), label, properties, vectorizePropertySet);
    }

    @Override
    public Vertex addV(long dataId, String label, Map<String, Object> properties, Set<String> vectorizePropertySet) {
        Vertex vertex = store.addV(dataId, label, properties, vectorizePropertySet);
        // Vertices created through the API are recorded with flag false, unlike schema rendering
        // in logMeta, which passes true.
        elementOperationCollector.addVertex(vertex, false);
        return vertex;
    }

    @Override
    public Edge addE(String label, Vertex outV, Vertex inV, Map<String, Object> properties, Set<String> vectorizePropertySet) {
        Edge edge = store.addE(label, outV, inV, properties, vectorizePropertySet);
        elementOperationCollector.addEdge(edge, false);
        return edge;
    }

    @Override
    public boolean updateV(long vid, String label, Map<String, Object> properties, Set<String> vectorizePropertySet) {
        // Updates go only to the store, so the collector keeps whatever it recorded when the
        // element was added.
        return store.updateV(vid, label, properties, vectorizePropertySet);
    }

    @Override
    public boolean updateE(long eid, String label, Map<String, Object> properties, Set<String> vectorizePropertySet) {
        return store.updateE(eid, label, properties, vectorizePropertySet);
    }

    @Override
    public void deleteV(long id) {
        store.deleteV(id);
        // The store deletes first, then the id is dropped from the collector. If the store throws,
        // the collector keeps the element.
        elementOperationCollector.removeElement(id);
    }

    @Override
    public void deleteE(long id) {
        store.deleteE(id);
        elementOperationCollector.removeElement(id);
    }

    private void graphize(Schema schema) {
        // The aggregate root is graphized only when no vertex has the root's id under ENTITY_ID,
        // so repeated getSchemaDot calls don't build the schema twice.
        if (V().has(ENTITY_ID, schema.getAggregateRoot().getId()).count() == 0) {
            graphize(schema.getAggregateRoot());
        }
    }

    protected abstract Vertex graphize(Entity entity);

    @Override
    public void unGraphize(boolean withDict) {
        store.clearData(withDict);
    }

    @Override
    public String executeScript(String script) {
        Object data = ERGraphScriptEngine.create(this).execute(script);
        // String results are returned unchanged, and anything else is serialized with JsonUtil. A
        // new engine is created for every call.
        String jsonData = data instanceof String ? (String) data : JsonUtil.toJSONString(data);
        return jsonData;
    }

    @Override
    public String executeScript(String script, String chatSessionId, Map<String, Object> context) {
        Object data = ERGraphScriptEngine.create(this, chatSessionId, context).execute(script);
        String jsonData = data instanceof String ? (String) data : JsonUtil.toJSONString(data);
        return jsonData;
    }

    /**
     * The method is synchronized because every caller shares one engine. Calls run one at a time,
     * and each passes its own context to executeByTempContext.
     */
    public synchronized String executeScriptBySharedEngine(String script, Map<String, Object> context) {
        // The engine is held only weakly, so the garbage collector may reclaim it between calls.
        // In that case get() returns null and a new engine is created and cached.
        ERGraphScriptEngine engine = sharedEngine == null? null : sharedEngine.get();
        if (engine == null) {
            engine = ERGraphScriptEngine.create(this);
            sharedEngine = new WeakReference<>(engine);
        }
        // The cast is needed because executeByTempContext is declared on ERGraphScriptEngineImpl,
        // not on the ERGraphScriptEngine interface.
        Object data = ((ERGraphScriptEngineImpl) engine).executeByTempContext(script, context);
        String jsonData = data instanceof String ? (String) data : JsonUtil.toJSONString(data);
        return jsonData;
    }

    @Override
    public List<String> getSimilarProperties(String value, String... labels) {
        List<String> ret = new ArrayList<>();
        // A null or blank value returns an empty list without querying the store.
        if (StringUtil.isNullOrBlank(value)) {
            return ret;
        }
        // The store's result is copied into a new ArrayList, and SimilarityFilter.orderBy receives
        // that copy, not the store's collection.
        List<String> list = new ArrayList<>(store.queryDict(option.getTopK(), value, labels));

        // 对结果进行排序
        SimilarityFilter.orderBy(value, list);
        logger.info("[DICT] vdb match (topK={}): {}", option.getTopK(), list);

        // 优先使用文本包含匹配
        for(String item: list){
            // Plain substring matches take priority and keep the sorted order. For value "road"
            // and list ["main road", "street"], the result is ["main road"] and no rate filtering
            // happens.
            if(item.contains(value)){
                ret.add(item);
            }
        }
        if(!ret.isEmpty()){
            logger.info("[DICT] full match: {}", ret);
            return ret;
        }
        // 如果没有文本包含匹配, 则进行匹配度过滤
        float overallRate = option.getOverallRate();
        float keywordRate = option.getKeywordRate();
        // This step is reached only when no entry contains value. The entries are then kept or
        // dropped by SimilarityFilter using the overall and keyword rates from the options.
        ret = SimilarityFilter.filterBy(value, list, overallRate, keywordRate);
        logger.info("[DICT] match overallRate={}, keywordRate={}: {}", overallRate, keywordRate, ret);
        return ret;
    }

    @Override
    public QueryAgent agent(Consumer<AgentBuilder<LLM>> builderConsumer) {
        return new QueryAgentImpl(schema, builderConsumer, this);
    }

    @Override
    public void close() {
        try {
            store.close();
        } catch (Exception e) {
            // Any exception from closing the store, checked ones included, is rethrown unchecked
            // with the original as its cause.
            throw new RuntimeException(e);
        }
    }
}
