/*
 * Picks the embedding model and vector dimension for a graph schema in three layers, each later
 * one overriding the earlier: a built-in default, then a JSON global parameter, then the embedding
 * config linked to the schema's model record.
 */
package kd.ai.ergraph.conf;

import com.alibaba.fastjson.JSONObject;

import kd.ai.ergraph.store.embedding.EmbeddingModel;
import kd.ai.ergraph.store.embedding.bos.ai.BOSAIEmbeddingModel;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class Configuration {
    private static final Log logger = LogFactory.getLog(Configuration.class);
    public static EmbeddingModel getEmbeddingModel(long schemaId) {
        // This fallback is used when neither the parameter nor the schema link supplies a model.
        BOSAIEmbeddingModel embeddingModel = new BOSAIEmbeddingModel("AZURE_EMBEDDING_ADA_002",1536);
        String embeddingConfig = GaiParamConfigService.getConfigValue("embading");
        // An empty parameter keeps the fallback; otherwise its model_number and dims fields
        // replace it.
        if(StringUtils.isNotEmpty(embeddingConfig)){
            JSONObject embeddingConfigJo = JSONObject.parseObject(embeddingConfig);
            embeddingModel = new BOSAIEmbeddingModel(
                    embeddingConfigJo.getString("model_number"),
                    embeddingConfigJo.getInteger("dims")
            );
        }

        // A missing schema record gives null, which skips the override below and keeps the earlier
        // choice.
        DynamicObject schemaDo = BusinessDataServiceHelper.loadSingle(schemaId,
                GaiFormIdEnum.GAI_ERGRAPH_ENTITY_SCHEMA.getId(),
                "id,model");
        DynamicObject modelDo = schemaDo == null ? null : schemaDo.getDynamicObject("model");
        // 若计算向量的模型不为空，则读取该模型的向量维度
        if (modelDo != null) {
            DynamicObject embeddingConfigDo = modelDo.getDynamicObject("embeddingconfig");
            // The linked reference is reloaded by primary key so that its dimension field can be
            // read.
            embeddingConfigDo = embeddingConfigDo == null ? null : BusinessDataServiceHelper.loadSingle(embeddingConfigDo.getPkValue(),
                    GaiFormIdEnum.AICC_EMBEDDING_CONFIG.getId(),
                    "id,number,name,dimension");
            // If the link is empty or that config does not load, the parameter or fallback model stays in effect.
            if (embeddingConfigDo != null) {
                int dimension = embeddingConfigDo.getInt("dimension");
                // The model name comes from the model record's number but the size comes from the
                // config, so a config of dimension 3072 replaces the fallback's 1536 under that
                // model's number.
                embeddingModel = new BOSAIEmbeddingModel(modelDo.getString("number"), dimension);
            }
        }
        logger.info("schemaId: {} ergraph embeddingModel:{}", schemaId, embeddingModel.toString());
        return embeddingModel;
    }
}
