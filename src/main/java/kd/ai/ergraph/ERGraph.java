/*
 * Declares a schema-bound entity-relationship graph whose static open methods each build an
 * ERGraphImpl, from either a schema id or a Schema object. Its instance methods cover writing
 * vertices and edges, id-based traversals, turning entity rows into vertices and undoing that,
 * looking up similar properties, running scripts, and building a query agent.
 */
package kd.ai.ergraph;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.ai.ergraph.graphize.EntityConfig;
import kd.ai.ergraph.query.QueryAgent;
import kd.ai.ergraph.schema.RowData;
import kd.ai.ergraph.schema.Schema;
import kd.ai.ergraph.structure.ERGraphImpl;
import kd.ai.ergraph.structure.Edge;
import kd.ai.ergraph.structure.ElementOperationCollector;
import kd.ai.ergraph.structure.Transaction;
import kd.ai.ergraph.structure.Vertex;
import kd.ai.ergraph.structure.traversal.EdgeTraversal;
import kd.ai.ergraph.structure.traversal.VertexTraversal;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;

/**
 * Extending AutoCloseable lets an open graph be managed with try-with-resources.
 */
public interface ERGraph extends AutoCloseable {

    /**
     * Uses ERGraphOption.defaultOption(), which sets topK to 5, the whole-word rate to 0.2 and the
     * keyword rate to 0.75, allows 3 auto-fix retries and 10 history rounds, and leaves
     * permissions and ES6 off.
     */
    static ERGraph open(long schemaId) {
        return open(schemaId, ERGraphOption.defaultOption());
    }

    static ERGraph open(long schemaId, ERGraphOption options) {
        return new ERGraphImpl(schemaId, options);
    }

    /**
     * Applies the same defaults as the id overload; only the source of the schema differs.
     */
    static ERGraph open(Schema schema) {
        return open(schema, ERGraphOption.defaultOption());
    }

    static ERGraph open(Schema schema, ERGraphOption options) {
        return new ERGraphImpl(schema, options);
    }

    ERGraphOption option();

    Schema schema();

    String getSchemaDot();

    Transaction tx();

    ElementOperationCollector elementOperationCollector();

    VertexTraversal V(long... ids);

    EdgeTraversal E(long... ids);

    Vertex addV(String vertexLabel, Map<String, Object> properties, Set<String> vectorizePropertySet);

    Vertex addV(long dataId, final String vertexLabel, final Map<String, Object> properties, Set<String> vectorizePropertySet);

    Edge addE(String edgeLabel, Vertex outVertex, Vertex inVertex, Map<String, Object> properties, Set<String> vectorizePropertySet);

    boolean updateV(long vertexId, String vertexLabel, Map<String, Object> properties, Set<String> vectorizePropertySet);

    boolean updateE(long edgeId, String edgeLabel, Map<String, Object> properties, Set<String> vectorizePropertySet);

    void deleteV(long vertexId);

    void deleteE(long edgeId);

    Vertex graphize(RowData rowData, long schemaId, long graphizeSchemaLogId, EntityConfig entityConfig, int totalCount,
                    boolean isMainEntity, boolean isUpdate);

    void checkAndUnGraphizeDeleted(long schemaId, String entityName, EntityConfig entityConfig);

    void unGraphize(boolean force);

    List<String> getSimilarProperties(String value, String... labels);

    String executeScript(String script);

    QueryAgent agent(Consumer<AgentBuilder<LLM>> consumer);

    /**
     * Redeclared without a throws clause, so callers that close the graph, including through
     * try-with-resources, need not catch a checked Exception.
     */
    @Override
    void close();

    String executeScript(String script, String chatSessionId, Map<String, Object> context);

}
