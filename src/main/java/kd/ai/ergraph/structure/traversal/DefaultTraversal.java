/*
 * Builds one SQL string from an ordered list of query steps over the vertex, edge and property
 * tables. Each step that moves to neighbours, edges, endpoints or property rows becomes a new
 * outer SELECT, with the query built so far nested inside it as a subquery. A local flag tracks
 * whether the current rows are vertices or edges, and a move that needs the other kind throws
 * IllegalStateException. Filter steps append conditions to the current WHERE clause, LIMIT, DEDUP
 * and COUNT rewrite its head, and FETCH runs the query at once and swaps in an id lookup. With
 * permissions on, PermissionFilter checks entity and field access and appends a row filter.
 */
package kd.ai.ergraph.structure.traversal;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.schema.DataType;
import kd.ai.ergraph.store.GraphStore;
import kd.ai.ergraph.structure.AbstractERGraph;
import kd.ai.ergraph.structure.condition.Condition;
import kd.ai.ergraph.utils.SQLUtil;
import kd.ai.ergraph.utils.Tuple;
import kd.bos.dataentity.resource.ResManager;

/**
 * 默认实现的graph遍历
 *
 */
class DefaultTraversal<T> extends AbstractTraversal<T> {
    private static final String SELECT_ALL = "SELECT * ";
    /**
     * Vertex rows expose fid, and edge rows also expose foutvid and finvid. The nested subqueries
     * below read exactly these columns, so IN_V, OUT_V, BOTH_V and every fid IN (...) filter rely
     * on them staying in these lists.
     */
    private static final String SELECT_VERTEX_ALL = "SELECT fid,fschemaid,fdataid,flabel ";
    /**
     * Vertex and edge property rows share one column layout: felementid refers to the owning
     * element, fkey names the property, and the value sits in one of fstring, fnumber, fdate or
     * fbool.
     */
    private static final String SELECT_VERTEX_P_ALL = "SELECT fid,fschemaid,felementid,fkey,fstring,fnumber,fdate,fdatatype,fbool ";
    private static final String SELECT_EDGE_ALL = "SELECT fid,fschemaid,flabel,foutvid,finvid ";
    private static final String SELECT_EDGE_P_ALL = "SELECT fid,fschemaid,felementid,fkey,fstring,fnumber,fdate,fdatatype,fbool ";

    /**
     * Null when permissions are disabled; every use below is guarded by permissionEnabled.
     */
    private final PermissionFilter permissionFilter;
    private final boolean permissionEnabled;
    /**
     * Set by VALUES/VALUE_MAP, which append the permission filter before wrapping the query in the
     * property-table select. The final filter at the end of genStepSQL is then skipped, since the
     * outer query returns property rows.
     */
    private boolean lastStepIsPropertyTable = false; // 跟踪最后一步是否为属性表查询

    DefaultTraversal(ERGraph g, List<QueryStep> steps, QueryResultType queryResultType) {
        super(g, steps, queryResultType);
        this.permissionEnabled = g.option().isPermissionEnabled();
        // The ternary evaluates the AbstractERGraph cast only when permissions are enabled, so g
        // must be that subtype only in that case.
        this.permissionFilter = permissionEnabled ? new PermissionFilter(g.schema(), ((AbstractERGraph) g).getStore()) : null;
    }

    /**
     * Checks field permissions for the given properties.
     *
     * @param label         the label of the data entity
     * @param properties    the properties to check
     * @return the properties unchanged
     */
    @Override
    protected Map<String, Object> filterProperties(String label, Map<String, Object> properties) {
        // Null or empty maps and disabled permissions skip the check entirely.
        if (!permissionEnabled || null == properties || properties.isEmpty()) {
            return properties;
        }
        // Only the key set goes to the check, and the same map is returned as is; this method
        // removes no entries.
        permissionFilter.checkFieldPermission(label, properties.keySet().toArray());
        return properties;
    }


    /**
     * 根据结果类型创建遍历器
     *
     * @param store          图数据库dbclient
     * @param steps          遍历步骤
     * @param queryResultType 查询结果类型
     * @return 返回遍历器
     */
    @Override
    @SuppressWarnings("unchecked")
    protected <E> Traversal<E> createTraversal(GraphStore store, List<QueryStep> steps, QueryResultType queryResultType) {
        // VERTEX and EDGE results get the typed subclasses so callers can keep chaining vertex or
        // edge steps. Any other result type falls back to a plain DefaultTraversal of that type.
        if (queryResultType == QueryResultType.VERTEX) {
            return (Traversal<E>) new VertexTraversalImpl(g, steps);
        } else if (queryResultType == QueryResultType.EDGE) {
            return (Traversal<E>) new EdgeTraversalImpl(g, steps);
        }
        return (Traversal<E>) new DefaultTraversal<>(g, steps, queryResultType);
    }

    /**
     * 生成查询步骤的SQL语句，支持点和边的遍历
     *
     * @param queryStepList 查询步骤列表
     * @param ctx           查询上下文
     * @return 生成的SQL语句
     */
    @Override
    protected String genStepSQL(List<QueryStep> queryStepList, QueryContext ctx) {
        // 初始化上下文元素类型和对应的表名和字段
        boolean isVertexContext = ctx.startElementType == QueryResultType.VERTEX.getElementType();
        // Table and select list for the start step come from the starting element type. Edge and
        // endpoint moves change currentTable and VALUES changes currentSelectFields, so FETCH
        // rebuilds its query from whatever these hold at that point.
        String currentTable = isVertexContext ? store.TABLE_VERTEX : store.TABLE_EDGE;
        String currentSelectFields = isVertexContext ? SELECT_VERTEX_ALL : SELECT_EDGE_ALL;

        StringBuilder sql = new StringBuilder(1024);
        QueryStep lastStep = null;
        // True when the step before the current one reported isEmptyStart. Move steps then drop
        // the subquery that ties them to the previous rows, so the move ranges over all elements
        // of the schema.
        boolean lastIsEmptyStart = false;

        // Label in effect for permission checks and property type lookups. It starts at the
        // aggregate root and is carried forward after each step.
        String lastLabel = g.schema().getAggregateRoot().getName();
        for (QueryStep step : queryStepList) {
            if (lastStep != null) {
                lastIsEmptyStart = lastStep.isEmptyStart();
            }

            switch (step.type) {
                case VERTEX_START:
                case EDGE_START:
                    // 检查权限
                    if (permissionEnabled) {
                        // Checked before any SQL for this start is produced, against the label in
                        // effect when the start step is reached.
                        permissionFilter.checkEntityPermission(lastLabel);
                    }
                    // 新的查询开始
                    sql.append(currentSelectFields)
                            .append("FROM ").append(currentTable)
                            .append(" WHERE fschemaId=").append(this.schemaId);

                    // Adds the start ids as an fid condition; later filter steps keep appending to
                    // this WHERE clause.
                    step.appendId(sql, " AND fid");
                    break;
                case IN:
                    if (isVertexContext) {
                        // The query so far is saved and the builder cleared, so the new outer
                        // query can embed the old one as a subquery; every move step uses this
                        // pattern.
                        String originalSql = sql.toString();
                        sql.setLength(0);
                        // Vertices that are the out end (foutvid) of edges whose in end (finvid)
                        // is a current vertex. For example, current vertex 5 and an edge 3→5 give
                        // vertex 3.
                        sql.append(SELECT_VERTEX_ALL)
                                .append("FROM ").append(store.TABLE_VERTEX)
                                .append(" WHERE fschemaId=").append(this.schemaId)
                                .append(" AND fid IN (")
                                .append("SELECT foutvid FROM ").append(store.TABLE_EDGE)
                                .append(" WHERE fschemaId=").append(this.schemaId);

                        // 上一步为空起点时不加finvid IN 条件
                        if (!lastIsEmptyStart) {
                            sql.append(" AND finvid IN (SELECT fid FROM(")
                                    .append(originalSql).append(") AS subQueryAlias)");
                        }
                        // These labels filter the edges, not the returned vertices, because they
                        // sit inside the edge subquery.
                        step.appendString(sql, " AND flabel");
                        // Closes the "fid IN (" edge subquery.
                        sql.append(')');
                    } else {
                        throw new IllegalStateException(ResManager.loadKDString("OUT步骤只能在顶点上下文中使用", "DefaultTraversal_0", "ai-gai-core"));
                    }
                    break;
                case OUT:
                    if (isVertexContext) {
                        String originalSql = sql.toString();
                        sql.setLength(0);
                        // Mirror of IN: vertices at the finvid end of edges leaving the current
                        // vertices, so edge 5→8 from vertex 5 yields 8.
                        sql.append(SELECT_VERTEX_ALL)
                                .append("FROM ").append(store.TABLE_VERTEX)
                                .append(" WHERE fschemaId=").append(this.schemaId)
                                .append(" AND fid IN (")
                                .append("SELECT finvid FROM ").append(store.TABLE_EDGE)
                                .append(" WHERE fschemaId=").append(this.schemaId);

                        // 上一步为空起点时不加foutvid IN 条件
                        if (!lastIsEmptyStart) {
                            sql.append(" AND foutvid IN (SELECT fid FROM(")
                                    .append(originalSql).append(") AS subQueryAlias)");
                        }
                        step.appendString(sql, " AND flabel");
                        sql.append(')');
                    } else {
                        throw new IllegalStateException(ResManager.loadKDString("IN步骤只能在顶点上下文中使用", "DefaultTraversal_1", "ai-gai-core"));

                    }
                    break;
                case BOTH:
                    if (isVertexContext) {
                        String originalSql = sql.toString();
                        sql.setLength(0);
                        // Combines the IN and OUT results in one query: two fid IN branches joined
                        // by OR, with the same labels filtering the edges on both sides.
                        sql.append(SELECT_VERTEX_ALL)
                                .append("FROM ").append(store.TABLE_VERTEX)
                                .append(" WHERE fschemaId=").append(this.schemaId);

                        // 分别查询出边和入边的另一端顶点
                        sql.append(" AND (fid IN (SELECT foutvid FROM ")
                                .append(store.TABLE_EDGE)
                                .append(" WHERE fschemaId=").append(this.schemaId);
                        // 上一步为空起点时不加finvid IN 条件
                        if (!lastIsEmptyStart) {
                            sql.append(" AND finvid IN (SELECT fid FROM(")
                                    .append(originalSql).append(") AS subQueryAlias)");
                        }
                        step.appendString(sql, " AND flabel");
                        sql.append(')');

                        // The second branch reuses originalSql, so the previous query appears
                        // twice in the final SQL.
                        sql.append(" OR fid IN (SELECT finvid FROM ").append(store.TABLE_EDGE)
                                .append(" WHERE fschemaId=").append(this.schemaId);
                        // 上一步为空起点时不加foutvid IN 条件
                        if (!lastIsEmptyStart) {
                            sql.append(" AND foutvid IN (SELECT fid FROM(")
                                    .append(originalSql).append(") AS subQueryAlias)");
                        }
                        step.appendString(sql, " AND flabel");
                        // One parenthesis closes this edge subquery; the other closes the "AND ("
                        // group opened before the first branch.
                        sql.append("))");
                    } else {
                        throw new IllegalStateException(ResManager.loadKDString("BOTH步骤只能在顶点上下文中使用", "DefaultTraversal_2", "ai-gai-core"));

                    }
                    break;
                case OUT_E:
                    if (isVertexContext) {
                        // The context becomes edges, so later property steps use the edge property
                        // table. Among move steps, only IN_V, OUT_V and BOTH_V are accepted from
                        // here.
                        isVertexContext = false;
                        currentTable = store.TABLE_EDGE;
                        String originalSql = sql.toString();
                        sql.setLength(0);
                        sql.append(SELECT_EDGE_ALL)
                                .append("FROM ").append(store.TABLE_EDGE)
                                .append(" WHERE fschemaId=").append(this.schemaId);

                        // 上一步为空起点时不加foutvid IN 条件
                        if (!lastIsEmptyStart) {
                            sql.append(" AND foutvid IN (SELECT fid FROM(")
                                    .append(originalSql).append(") AS subQueryAlias)");
                        }
                        // Here the labels filter the returned edges directly, unlike IN/OUT, where
                        // they filter edges inside the subquery.
                        step.appendString(sql, " AND flabel");
                    } else {
                        throw new IllegalStateException(ResManager.loadKDString("OUT_E步骤只能在顶点上下文中使用", "DefaultTraversal_3", "ai-gai-core"));

                    }
                    break;
                case IN_E:
                    if (isVertexContext) {
                        isVertexContext = false;
                        currentTable = store.TABLE_EDGE;
                        String originalSql = sql.toString();
                        sql.setLength(0);
                        sql.append(SELECT_EDGE_ALL)
                                .append("FROM ").append(store.TABLE_EDGE)
                                .append(" WHERE fschemaId=").append(this.schemaId);

                        // 上一步为空起点时不加finvid IN 条件
                        if (!lastIsEmptyStart) {
                            sql.append(" AND finvid IN (SELECT fid FROM(")
                                    .append(originalSql).append(") AS subQueryAlias)");
                        }
                        step.appendString(sql, " AND flabel");
                    } else {
                        throw new IllegalStateException(ResManager.loadKDString("IN_E步骤只能在顶点上下文中使用", "DefaultTraversal_4", "ai-gai-core"));

                    }
                    break;
                case BOTH_E:
                    if (isVertexContext) {
                        isVertexContext = false;
                        currentTable = store.TABLE_EDGE;
                        String originalSql = sql.toString();
                        sql.setLength(0);
                        sql.append(SELECT_EDGE_ALL)
                                .append("FROM ").append(store.TABLE_EDGE)
                                .append(" WHERE fschemaId=").append(this.schemaId);

                        // 上一步为空起点时不加foutvid/finvid IN 条件
                        if (!lastIsEmptyStart) {
                            // Edges touching the current vertices at either end. The two copies of
                            // the previous query need distinct aliases, subQueryAlias and
                            // subQueryAlias2.
                            sql.append(" AND  (foutvid IN (SELECT fid FROM(")
                                    .append(originalSql).append(") AS subQueryAlias)")
                                    .append(" OR finvid IN (SELECT fid FROM(")
                                    .append(originalSql).append(") AS subQueryAlias2))");
                        }
                        step.appendString(sql, " AND flabel");
                    } else {
                        throw new IllegalStateException(ResManager.loadKDString("BOTH_E步骤只能在顶点上下文中使用", "DefaultTraversal_5", "ai-gai-core"));

                    }
                    break;
                case IN_V:
                    if (!isVertexContext) {
                        isVertexContext = true;
                        currentTable = store.TABLE_VERTEX;
                        String originalSql = sql.toString();
                        sql.setLength(0);
                        sql.append(SELECT_VERTEX_ALL)
                                .append("FROM ").append(store.TABLE_VERTEX)
                                .append(" WHERE fschemaId=").append(this.schemaId);
                        if (!lastIsEmptyStart) {
                            // Vertices whose fid is the finvid of a current edge; the nested edge
                            // query must therefore carry finvid.
                            sql.append(" AND fid IN(SELECT finvid FROM(")
                                    .append(originalSql).append(") AS subQueryAlias)");
                        }
                        step.appendString(sql, " AND flabel");
                    } else {
                        throw new IllegalStateException(ResManager.loadKDString("IN_V步骤只能在边上下文中使用", "DefaultTraversal_6", "ai-gai-core"));

                    }
                    break;
                case OUT_V:
                    if (!isVertexContext) {
                        isVertexContext = true;
                        currentTable = store.TABLE_VERTEX;
                        String originalSql = sql.toString();
                        sql.setLength(0);
                        sql.append(SELECT_VERTEX_ALL)
                                .append("FROM ").append(store.TABLE_VERTEX)
                                .append(" WHERE fschemaId=").append(this.schemaId);
                        if (!lastIsEmptyStart) {
                            // Same as IN_V but follows foutvid, the start vertex of each edge.
                            sql.append(" AND fid IN(SELECT foutvid FROM(")
                                    .append(originalSql).append(") AS subQueryAlias)");
                        }
                        step.appendString(sql, " AND flabel");
                    } else {
                        throw new IllegalStateException(ResManager.loadKDString("OUT_V步骤只能在边上下文中使用", "DefaultTraversal_7", "ai-gai-core"));

                    }
                    break;
                case BOTH_V:
                    if (!isVertexContext) {
                        isVertexContext = true;
                        currentTable = store.TABLE_VERTEX;
                        String originalSql = sql.toString();
                        sql.setLength(0);
                        sql.append(SELECT_VERTEX_ALL)
                                .append("FROM ").append(store.TABLE_VERTEX)
                                .append(" WHERE fschemaId = ").append(this.schemaId);

                        // Both ends of the current edges, joined with OR. The outer query selects
                        // vertex rows rather than joining, so a vertex at both ends appears once.
                        if (!lastIsEmptyStart) {
                            sql.append(" AND ")
                                    .append("(")
                                    .append(" fid IN(SELECT finvid FROM(")
                                    .append(originalSql).append(") AS subQueryAlias)")
                                    .append(" OR fid IN(SELECT foutvid FROM(")
                                    .append(originalSql).append(") AS subQueryAlias2)")
                                    .append(')');
                        }
                        step.appendString(sql, " AND flabel");
                    } else {
                        throw new IllegalStateException(ResManager.loadKDString("BOTH_V步骤只能在边上下文中使用", "DefaultTraversal_8", "ai-gai-core"));

                    }
                    break;
                case HAS_PROPERTY:
                    // A has step without parameters adds no condition.
                    if (!step.isEmptyParameters()) {
                        String propertyTable = isVertexContext ? store.TABLE_VERTEX_P : store.TABLE_EDGE_P;
                        // Keeps current elements whose id appears as felementId of a matching
                        // property row of the same element kind.
                        sql.append(" AND fid IN (SELECT felementId FROM ")
                                .append(propertyTable)
                                .append(" WHERE fschemaId=").append(this.schemaId);
                        sql.append(" AND (");

                        //推断key对应的value类型
                        Tuple<DataType, String> fieldInfo = SQLUtil.getFieldInfoByExpression(lastLabel, (String) step.parameters[0], step.parameters[1], g);
                        // The value type is inferred once, from the first key and the label in
                        // effect, and that one type is used for every key/value pair in the step.
                        DataType dataType = fieldInfo.getKey();

                        // Parameters alternate key, value, so an even length is expected. Pairs
                        // are joined by OR, so an element matching any one pair passes.
                        for (int i = 0; i < step.parameters.length; i += 2) {
                            Object key = step.parameters[i];
                            Object value = step.parameters[i + 1];
                            if (i > 0) {
                                sql.append(" OR ");
                            }
                            // The key is passed through SQLUtil.maskQuotation before being placed
                            // inside the quoted literal.
                            sql.append("(fkey ='").append(SQLUtil.maskQuotation(key)).append("' AND ");
                            if (value instanceof Condition) {
                                sql.append(((Condition) value).toHasSQL(dataType, (String) key, lastLabel, g));
                                sql.append(')');
                                // A Condition value writes its own SQL for the inferred type. The
                                // continue skips the type switch and the closing parenthesis after
                                // it, so the pair is closed on the line above instead.
                                continue;
                            }
                            switch (dataType) {
                                case String:
                                    if (value == null) {
                                        sql.append("(fstring IS NULL)");
                                        break;
                                    }
                                    // Strings match by substring, so value ab becomes fstring LIKE
                                    // '%ab%'.
                                    sql.append("(").append("fstring").append(" LIKE '%")
                                            .append(SQLUtil.maskQuotation(value)).append("%'");

                                    //相似属性值
                                    List<String> similarValues = g.getSimilarProperties(String.valueOf(value), lastLabel);
                                    // Similar values from the graph are added as exact matches. An
                                    // entry equal to the value itself is skipped, since the LIKE
                                    // already covers it.
                                    if (!similarValues.isEmpty()) {
                                        for (String item : similarValues) {
                                            if (item.equals(value)) continue;
                                            sql.append(" OR fstring = '").append(SQLUtil.maskQuotation(item)).append('\'');
                                        }
                                    }
                                    sql.append(')');
                                    break;
                                case Number:
                                    // The number is normalised through BigDecimal, so 1E+3 is
                                    // written as 1000 and " 42 " as 42; text that is not a number
                                    // throws NumberFormatException.
                                    sql.append("fnumber").append(value == null ? " IS NULL" : " = " + toNumberLiteral(value));
                                    break;
                                case Boolean:
                                    // Only Boolean.TRUE maps to '1'; false, null and any other
                                    // object, including the string "true", map to '0'.
                                    value = Boolean.TRUE.equals(value) ? "1" : "0";
                                    sql.append("fbool").append(" = '").append(value).append('\'');
                                    break;
                                case Date:
                                    // Dates are written as quoted text with no type conversion.
                                    sql.append("fdate").append(" = '").append(SQLUtil.maskQuotation(value)).append('\'');
                                    break;
                                default:
                                    throw new UnsupportedOperationException("unsupported condition data type:" + dataType);
                            }
                            sql.append(')');
                        }
                        // Closes the "AND (" group of pairs and the felementId subquery.
                        sql.append("))");
                    }
                    break;
                case HAS_LABEL:
                    step.appendString(sql, " AND flabel");
                    break;
                case HAS_ID:
                    step.appendId(sql, " AND fid");
                    break;
                // indexOf finds the outermost SELECT, because nested queries always come later in
                // the string, and +7 skips "SELECT ". For SELECT DISTINCT fid,... with limit 10, p
                // moves past DISTINCT, so the query starts SELECT DISTINCT TOP 10 fid,...
                case LIMIT:
                    // 找到SELECT的位置
                    int p = sql.indexOf("SELECT ") + 7;
                    // 如果SELECT后跟着DISTINCT，则TOP插入的位置应该在DISTINCT之后
                    if (sql.substring(p).startsWith("DISTINCT ")) {
                        p += 9; // 跳过"DISTINCT "
                    }
                    // 插入TOP子句
                    sql.insert(p, "TOP " + step.parameters[0] + ' ');
                    break;
                case DEDUP:
                    // Like LIMIT, DISTINCT goes right after the outermost SELECT. If LIMIT already
                    // ran, SELECT TOP 10 becomes SELECT DISTINCT TOP 10.
                    sql.insert(sql.indexOf("SELECT ") + 7, "DISTINCT ");
                    break;
                case COUNT:
                    // A query that begins with SELECT * has its select list replaced by COUNT(1)
                    // in place; every other query is wrapped as a derived table.
                    if (sql.indexOf(SELECT_ALL) == 0) {
                        sql.delete(0, SELECT_ALL.length());
                        sql.insert(0, "SELECT COUNT(1) ");
                    } else {
                        // Before wrapping, the regex removes everything from the first ORDER BY to
                        // the end, since ordering does not change a count.
                        String originalSql = sql.toString();

                        // 使用正则表达式去除ORDER BY子句
                        // 这个正则表达式匹配"ORDER BY"（不区分大小写），后面跟着可以有空格，然后是任意字符，直到字符串结束
                        originalSql = originalSql.replaceAll("(?i)ORDER\\s+BY[\\s\\S]*$", "");

                        sql.setLength(0);
                        sql.append("SELECT COUNT(1) ")
                                .append("FROM (")
                                .append(originalSql).append(") subQueryAlias");
                    }
                    break;
                case FETCH:
                    // 添加权限过滤
                    if (permissionEnabled) {
                        // The permission filter is added before the ids are read, so only rows
                        // passing it are fetched.
                        permissionFilter.appendPermissionFilter(sql, lastLabel);
                    }
                    // 先查询出id，有参数时最多取参数指定的条数
                    if (!step.isEmptyParameters()) {
                        // A parameter caps the rows read. The test i++ < limit runs before
                        // rs.next(), so limit 3 reads at most 3 rows and limit 0 reads none.
                        int limit = (int) step.parameters[0];
                        // The step's parameters are replaced in place by the fetched ids, which
                        // appendId below turns into the new fid condition.
                        step.parameters = store.query(rs -> {
                            List<Long> ids = new LinkedList<>();
                            int i = 0;
                            while (i++ < limit && rs.next()) {
                                ids.add(rs.getLong("fid"));
                            }
                            return ids;
                        }, sql.toString()).toArray();
                    } else {
                        step.parameters = store.query(rs -> {
                            List<Long> ids = new LinkedList<>();
                            while (rs.next()) {
                                ids.add(rs.getLong("fid"));
                            }
                            return ids;
                        }, sql.toString()).toArray();
                    }

                    // The previous query is discarded and replaced by an id lookup on the current
                    // table, so later steps nest this shorter query.
                    sql.setLength(0);
                    sql.append(currentSelectFields)
                            .append("FROM ").append(currentTable)
                            .append(" WHERE fschemaId = ").append(this.schemaId);

                    step.appendId(sql, " AND fid");
                    break;
                case VALUES:
                case VALUE_MAP:
                    // 检查字段权限
                    if (permissionEnabled) {
                        Object[] fieldParameters = step.parameters;
                        // step.parameters holds the requested keys; the same array later filters
                        // fkey through appendString.
                        permissionFilter.checkFieldPermission(lastLabel, fieldParameters);
                    }
                    lastStepIsPropertyTable = true;  // 标记最后一步为属性表查询
                    // 切换到属性表
                    String propertyTable = isVertexContext ? store.TABLE_VERTEX_P : store.TABLE_EDGE_P;
                    // 修改SELECT语句
                    currentSelectFields = isVertexContext ? SELECT_VERTEX_P_ALL : SELECT_EDGE_P_ALL;
                    // 在切换到属性表查询前添加权限过滤
                    if (permissionEnabled) {
                        permissionFilter.appendPermissionFilter(sql, lastLabel);
                    }
                    // The element query, with its permission filter, becomes a subquery, and the
                    // result has one row per property of those elements.
                    String originalSql = sql.toString();
                    sql.setLength(0);
                    sql.append(currentSelectFields)
                            .append("FROM ").append(propertyTable)
                            .append(" WHERE fschemaId=").append(this.schemaId)
                            .append(" AND felementId IN (SELECT fid FROM(")
                            .append(originalSql).append(") AS subQueryAlias)");

                    // The requested keys restrict fkey. currentSelectFields now holds the property
                    // select list, which a later FETCH would reuse.
                    step.appendString(sql, " AND fkey");
                    break;
                default:
                    // 其他步骤不需要修改SQL
                    break;
            }
            // Runs after every step, including those that added no SQL, so later permission checks
            // and type lookups see the label in effect after this step.
            lastLabel = step.keepLabelFilter(lastLabel);
            lastStep = step;
        }
        // 仅在非属性表查询时添加权限过滤器
        if (permissionEnabled && !lastStepIsPropertyTable) {
            // Applied once to the outermost query. After VALUES or VALUE_MAP it was already added
            // inside the property subquery.
            permissionFilter.appendPermissionFilter(sql, lastLabel);
        }
        return sql.toString();
    }

    private static String toNumberLiteral(Object value) {
        if (value == null) {
            return "null";
        }
        // String.valueOf then trim accepts both numeric objects and numeric text, and
        // toPlainString keeps exponent notation out of the SQL.
        return new BigDecimal(String.valueOf(value).trim()).toPlainString();
    }

}
