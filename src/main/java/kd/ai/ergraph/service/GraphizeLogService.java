/*
 * Declares the log operations a graphize run uses to record its progress, and create() supplies
 * GraphizeLogServiceImpl. In DBGraphizeServiceImpl a run calls initLog first and keys every later
 * update on the returned record's primary key, moving the status to EXECUTING and then to
 * COMPLETED or FAILED.
 */
package kd.ai.ergraph.service;

import kd.ai.ergraph.graphize.IncFieldInfo;
import kd.ai.ergraph.service.impl.GraphizeLogServiceImpl;
import kd.ai.gai.core.enuz.ergraph.ExecuteStatusEnum;
import kd.ai.gai.core.enuz.ergraph.TriggerTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;

public interface GraphizeLogService {

    static GraphizeLogService create() {
        return new GraphizeLogServiceImpl();
    }

    DynamicObject initLog(long graphizeSchemaId, TriggerTypeEnum triggerTypeEnum);

    void updateEntityDetailLog(long graphizeSchemaLogId, String entity, String incFieldDisplayName, String incValue, int totalCount, int handledCount);

    void updateLogExecuteStatus(long graphizeSchemaLogId, ExecuteStatusEnum status);

    void checkAndUpdateLogHeadStatus(long graphizeSchemaLogId);

    IncFieldInfo getLastCompletedIncValue(long graphizeSchemaId, boolean enableBreakPoint);

    void updateLog2CompletedWithNoIncRecord(long graphizeSchemaLogId);
}
