// Stands in for the platform's form ids of the host forms the plug-in reads and writes.
package kd.ai.gai.core.enuz.agent;

public enum GaiFormIdEnum {
    GAI_ERGRAPH_ENTITY_SCHEMA("gai_ergraph_entity_schema"),
    GAI_EG_GRAPHIZE_SCHEMA("gai_eg_graphize_schema"),
    GAI_EG_GRAPHIZE_LOG("gai_eg_graphize_log"),
    AICC_EMBEDDING_CONFIG("aicc_embedding_config");

    private final String id;

    GaiFormIdEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
