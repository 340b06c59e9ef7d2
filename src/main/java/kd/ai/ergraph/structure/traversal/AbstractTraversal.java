/*
 * Builds graph queries as a chain of steps and runs them as SQL against the graph store. Each
 * builder method copies the current step list, appends one step and asks the subclass's
 * createTraversal for a new traversal, leaving this traversal's list untouched. The terminal calls
 * toList, first and count go through executeQuery. It may insert extra FETCH steps, has the
 * subclass turn the steps into SQL via genStepSQL, and maps the rows to vertices, edges, values or
 * value maps by the result type fixed at construction. Loaded element properties pass through
 * filterProperties, which subclasses may override.
 */
package kd.ai.ergraph.structure.traversal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.schema.DataType;
import kd.ai.ergraph.store.GraphStore;
import kd.ai.ergraph.structure.AbstractERGraph;
import kd.ai.ergraph.structure.Edge;
import kd.ai.ergraph.structure.ElementImpl;
import kd.ai.ergraph.structure.Vertex;
import kd.ai.ergraph.utils.ObjectUtil;
import kd.bos.dataentity.resource.ResManager;

/**
 * 抽象遍历实现类
 * <p>提供遍历操作的基础实现，包括属性过滤、查询执行等功能</p>
 */
public abstract class AbstractTraversal<T> implements Traversal<T> {

    /** Schema ID */
    protected final long schemaId;
    /** 图实例 */
    protected final ERGraph g;
    /** 图存储 */
    protected final GraphStore store;
    /** 查询步骤列表 */
    protected final List<QueryStep> steps;
    /** 查询结果类型 */
    private final QueryResultType queryResultType;

    /**
     * 构造函数
     * @param g 图实例
     * @param steps 查询步骤列表
     * @param queryResultType 查询结果类型
     */
    AbstractTraversal(ERGraph g, List<QueryStep> steps, QueryResultType queryResultType) {
        this.g = g;
        // The store comes from casting g to AbstractERGraph, so any other ERGraph implementation
        // fails here with a ClassCastException; the schema id is read from that store once and
        // kept.
        this.store = ((AbstractERGraph) g).getStore();
        this.schemaId = store.getSchemaId();
        this.steps = steps;
        this.queryResultType = queryResultType;
    }

    public void unwrapJSObject() {
        // Forwards the call to every step in list order; the traversal itself does nothing else
        // here.
        for (QueryStep step : steps) {
            step.unwrapJSObject();
        }
    }

    @Override
    public Traversal<T> has(String key, Object value, Object... otherKeyValues) {
        // Copying the list means both this traversal and the returned one can be extended further
        // without affecting each other.
        List<QueryStep> newSteps = new ArrayList<>(this.steps);
        // The first key and value and any further key/value pairs are flattened into one argument
        // array for a single HAS_PROPERTY step.
        newSteps.add(new QueryStep(StepType.HAS_PROPERTY, ObjectUtil.toArray(key, value, otherKeyValues)));
        return createTraversal(this.store, newSteps, this.queryResultType);
    }

    @Override
    public Traversal<T> hasLabel(String label) {
        List<QueryStep> newSteps = new ArrayList<>(this.steps);
        newSteps.add(new QueryStep(StepType.HAS_LABEL, label));
        return createTraversal(this.store, newSteps, this.queryResultType);
    }

    @Override
    public Traversal<T> hasId(long id, long... otherIds) {
        List<QueryStep> newSteps = new ArrayList<>(this.steps);
        newSteps.add(new QueryStep(StepType.HAS_ID, ObjectUtil.toArray(id, otherIds)));
        return createTraversal(this.store, newSteps, this.queryResultType);
    }

    @Override
    public Traversal<Object> values(String... properties) {
        List<QueryStep> newSteps = new ArrayList<>(this.steps);
        newSteps.add(new QueryStep(StepType.VALUES, ObjectUtil.toArray(properties)));
        // Switches the result type to VALUES, so the new traversal's toList yields property values
        // instead of elements.
        return createTraversal(this.store, newSteps, QueryResultType.VALUES);
    }

    @Override
    public Traversal<Map<String, Object>> valueMap(String... properties) {
        List<QueryStep> newSteps = new ArrayList<>(this.steps);
        newSteps.add(new QueryStep(StepType.VALUE_MAP, ObjectUtil.toArray(properties)));
        return createTraversal(this.store, newSteps, QueryResultType.VALUE_MAP);
    }

    @Override
    public Traversal<T> fetch() {
        List<QueryStep> newSteps = new ArrayList<>(this.steps);
        newSteps.add(new QueryStep(StepType.FETCH));
        return createTraversal(this.store, newSteps, this.queryResultType);
    }

    @Override
    public Traversal<T> limit(int limit) {
        // Zero or a negative limit is rejected before any step is added.
        if (limit <= 0) {
            throw new IllegalArgumentException("limit should large than 0");
        }
        List<QueryStep> newSteps = new ArrayList<>(this.steps);
        newSteps.add(new QueryStep(StepType.LIMIT, limit));
        return createTraversal(this.store, newSteps, this.queryResultType);
    }

    @Override
    public Traversal<T> dedup() {
        List<QueryStep> newSteps = new ArrayList<>(this.steps);
        newSteps.add(new QueryStep(StepType.DEDUP));
        return createTraversal(this.store, newSteps, this.queryResultType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> toList() {
        try {
            QueryResult result = executeQuery();
            // The result type chosen when the traversal was built decides which list of the
            // QueryResult is returned, through an unchecked cast to List<T>.
            if (queryResultType == QueryResultType.VERTEX) {
                return (List<T>) result.vertices;
            } else if (queryResultType == QueryResultType.EDGE) {
                return (List<T>) result.edges;
            } else if (queryResultType == QueryResultType.VALUES) {
                return (List<T>) result.values;
            } else if (queryResultType == QueryResultType.VALUE_MAP) {
                return (List<T>) result.valueMaps;
            } else {
                throw new UnsupportedOperationException("unimplemented query type @toList: " + queryResultType);
            }
        } catch (SQLException e) {
            // SQLException is wrapped in an unchecked exception whose localized message includes
            // the original message.
            throw new RuntimeException(ResManager.loadKDString("查询执行失败：%1$s",
                    "AbstractTraversal_0", "ai-gai-core", new Object[]{e.getMessage()}), e);
        }
    }

    @Override
    public T first() {
        List<T> results = toList();
        // The whole query runs without an added LIMIT step, so every matching row is loaded before
        // the first is taken; an empty result gives null.
        return results.isEmpty() ? null : results.get(0);
    }

    @Override
    public long count() {
        try {
            List<QueryStep> newSteps = new ArrayList<>(this.steps);
            newSteps.add(new QueryStep(StepType.COUNT));
            // A separate COUNT traversal is built from a copy of the steps; the cast assumes
            // createTraversal returns a DefaultTraversal, otherwise a ClassCastException is
            // thrown.
            DefaultTraversal<?> traversal = (DefaultTraversal<?>) createTraversal(this.store, newSteps, QueryResultType.COUNT);
            QueryResult result = traversal.executeQuery();
            return result.count;
        } catch (SQLException e) {
            throw new RuntimeException(ResManager.loadKDString("计数查询失败",
                    "AbstractTraversal_1", "ai-gai-core", new Object[0]), e);
        }
    }

    /**
     * 执行查询并处理结果
     */
    QueryResult executeQuery() throws SQLException {

        // 构建查询上下文
        QueryContext ctx = QueryContext.build(queryResultType.getElementType(), steps);

        // 注入必要的 fetch 步骤
        final int ALLOW_SUB_QUERY_MAX_COUNT = 3;
        // Example: five table-switching steps and no FETCH give subQueryCount 5, which exceeds 3,
        // so FETCH is injected. Any user FETCH stops the scan and disables injection, whatever
        // comes before it.
        boolean injectFetch = true;
        int subQueryCount = 0;
        for (QueryStep step : steps) {
            if (step.type == StepType.FETCH) {
                // 用户主动声明过fetch，不需要自动注入
                injectFetch = false;
                break;
            }
            if (step.switchQueryTable()) {
                subQueryCount++;
            }
        }
        if (injectFetch) {
            // With three or fewer table-switching steps the steps are used as given.
            injectFetch = subQueryCount > ALLOW_SUB_QUERY_MAX_COUNT;
        }
        List<QueryStep> queryStepList;
        if (injectFetch) {
            int c = 0;
            queryStepList = new ArrayList<>(10);
            for (QueryStep step : steps) {
                queryStepList.add(step);
                if (step.switchQueryTable()) {
                    c++;
                }
                // A FETCH goes right after each fourth table-switching step since the last reset;
                // with five such steps the list becomes s1, s2, s3, s4, FETCH, s5.
                if (c > ALLOW_SUB_QUERY_MAX_COUNT) {
                    queryStepList.add(new QueryStep(StepType.FETCH));
                    c = 0;
                }
            }
        } else {
            queryStepList = new ArrayList<>(this.steps);
        }

        // 解析查询步骤，生成SQL，并执行
        String sql = genStepSQL(queryStepList, ctx);
        // store.query hands the result set to this callback, and the QueryResult it returns
        // becomes executeQuery's result.
        return store.query(rs -> {
            QueryResult result = new QueryResult();
            if (queryResultType == QueryResultType.VERTEX) {
                // Vertices are indexed by id so properties loaded in one batch can be attached. If
                // an id repeats in the rows, the list keeps both objects but only the last one
                // receives properties.
                Map<Long, Vertex> map = new HashMap<>(10);
                while (rs.next()) {
                    Vertex vertex = Vertex.builder()
                            .id(rs.getLong("fid"))
                            .label(rs.getString("flabel"))
                            .build(g);
                    map.put(vertex.id(), vertex);
                    result.vertices.add(vertex);
                }
                // 加载属性
                Map<Long, Map<String, Object>> pmap = store.batchLoadProperties(map.keySet(), true);
                for (Map.Entry<Long, Map<String, Object>> entry : pmap.entrySet()) {
                    Vertex v = map.get(entry.getKey());
                    Map<String, Object> props = filterProperties(v.label(), entry.getValue());
                    ((ElementImpl) v).properties(props);
                }
                // For element queries count is simply the number of rows read.
                result.count = result.vertices.size();
            } else if (queryResultType == QueryResultType.EDGE) {
                Map<Long, Edge> map = new HashMap<>(10);
                while (rs.next()) {
                    Edge edge = Edge.builder()
                            .id(rs.getLong("fid"))
                            .label(rs.getString("flabel"))
                            .build(g);
                    map.put(edge.id(), edge);
                    result.edges.add(edge);
                }
                // 加载属性
                Map<Long, Map<String, Object>> pmap = store.batchLoadProperties(map.keySet(), false);
                for (Map.Entry<Long, Map<String, Object>> entry : pmap.entrySet()) {
                    Edge e = map.get(entry.getKey());
                    Map<String, Object> props = filterProperties(e.label(), entry.getValue());
                    ((ElementImpl) e).properties(props);
                }
                result.count = result.edges.size();
            } else if (queryResultType == QueryResultType.COUNT) {
                // Assumes the SQL returns one row whose first column holds the count.
                rs.next();
                result.count = rs.getLong(1);
            } else if (queryResultType == QueryResultType.VALUES || queryResultType == QueryResultType.VALUE_MAP) {
                Map<Long, Map<String, Object>> elementPropertiesMap = new HashMap<>();
                while (rs.next()) {
                    // fdatatype is used as an ordinal into DataType.values(), and getFieldName
                    // gives the column holding the value for that type; a row with fdatatype 2
                    // reads the column named for DataType.values()[2].
                    DataType dataType = DataType.values()[rs.getInt("fdatatype")];
                    String fieldName = store.getFieldName(dataType);
                    Object value = rs.getObject(fieldName);
                    // Rows are grouped by felementId and then by fkey; a repeated key for the same
                    // element keeps the last value read.
                    elementPropertiesMap
                            .computeIfAbsent(rs.getLong("felementId"), k -> new HashMap<>())
                            .put(rs.getString("fkey"), value);
                }
                if (queryResultType == QueryResultType.VALUES) {
                    // Values are flattened across elements; both element order and key order
                    // follow HashMap iteration, not row order.
                    for (Map<String, Object> properties : elementPropertiesMap.values()) {
                        result.values.addAll(properties.values());
                    }
                    result.count = result.values.size();
                } else {
                    // VALUE_MAP yields one map per element, so count is the number of elements
                    // that had properties.
                    result.valueMaps.addAll(elementPropertiesMap.values());
                    result.count = result.valueMaps.size();
                }
            } else {
                // Any other result type fails inside the callback, after the SQL has already been
                // run.
                throw new UnsupportedOperationException("unimplement query type: " + queryResultType);
            }

            return result;
        }, sql);
    }

    /**
     * 创建新的遍历实例
     * @param store 图存储
     * @param steps 查询步骤列表
     * @param queryResultType 查询结果类型
     * @return 新的遍历实例
     */
    protected abstract <E> Traversal<E> createTraversal(GraphStore store, List<QueryStep> steps, QueryResultType queryResultType);

    /**
     * 生成SQL语句
     * @param steps 查询步骤列表
     * @param ctx 查询上下文
     * @return 生成的SQL语句
     */
    protected abstract String genStepSQL(List<QueryStep> steps, QueryContext ctx);

    /**
     * 过滤属性值
     * @param label 元素标签
     * @param properties 原始属性键值对
     * @return 过滤后的属性集合
     */
    protected Map<String, Object> filterProperties(String label, Map<String, Object> properties) {
        // By default every property is kept and the given map is returned as is; subclasses
        // override this to drop properties per label.
        return properties;
    }

}
