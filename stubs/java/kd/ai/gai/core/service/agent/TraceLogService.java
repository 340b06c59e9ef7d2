// Stands in for the platform's trace log service, keeping the step logs in memory.
package kd.ai.gai.core.service.agent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.ai.gai.core.trace.entity.StepLog;

public final class TraceLogService {
    private static final List<StepLog> LOGS = new CopyOnWriteArrayList<>();

    public static void saveStepLog(StepLog stepLog) {
        LOGS.add(stepLog);
    }
}
