/*
 * Declares the operations that turn schema data into an ERGraph and remove it again, plus
 * similarity queries over the graph and loading of per-entity configuration; create() returns
 * DBGraphizeServiceImpl.
 */
package kd.ai.ergraph.service;

import java.util.List;
import java.util.Map;

import kd.ai.ergraph.graphize.EntityConfig;
import kd.ai.ergraph.schema.Entity;
import kd.ai.ergraph.schema.RowData;
import kd.ai.ergraph.schema.Schema;
import kd.ai.ergraph.service.impl.DBGraphizeServiceImpl;
import kd.ai.gai.core.enuz.ergraph.TriggerTypeEnum;

public interface GraphizeService {
    static GraphizeService create() {
        return new DBGraphizeServiceImpl();
    }

    void graphize(long schemaId);

    void graphize(long schemaId, long graphizeSchemaId, TriggerTypeEnum triggerTypeEnum);

    void unGraphize(long schemaId, long graphizeSchemaId, boolean withDict);

    List<String> query(Schema schema, String query);

    List<RowData> loadEntityRowDataList(Entity entity, Long filterByFkId);

    Map<String, EntityConfig> assemblyEntityEntityConfigMap(long graphizeSchemaId);
}
