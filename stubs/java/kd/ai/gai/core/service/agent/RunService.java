// Stands in for the platform's run service, keeping runs and run steps in memory.
package kd.ai.gai.core.service.agent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.engine.Context;

public final class RunService {
    private static final Map<Long, Run> RUNS = new ConcurrentHashMap<>();
    private static final List<RunStep> STEPS = new CopyOnWriteArrayList<>();

    public static void saveRun(Run run) {
        RUNS.put(run.getRunId(), run);
    }

    public static Run getRunById(Long runId) {
        return RUNS.get(runId);
    }

    public static void saveJavaRunStep(Context context, RunStep runStep) {
        STEPS.add(runStep);
    }
}
