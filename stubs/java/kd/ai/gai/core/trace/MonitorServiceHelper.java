// Stands in for the platform's monitor: saves a step log, opening a log session when it has none.
package kd.ai.gai.core.trace;

import kd.ai.gai.core.service.agent.TraceLogService;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.entity.StepLogResult;
import kd.bos.id.ID;

public final class MonitorServiceHelper {

    public static StepLogResult saveStepLog(StepLog stepLog) {
        if (stepLog.getSessionId() == 0L) {
            stepLog.setSessionId(ID.genLongId());
        }
        TraceLogService.saveStepLog(stepLog);
        return new StepLogResult(stepLog.getTraceId(), stepLog.getSessionId());
    }
}
