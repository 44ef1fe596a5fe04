// Stand-in for the host platform's language-model workflow service (not the real platform): records each run and answers its session id.
package kd.bos.servicehelper.gai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GaiWorkflowService {

    private static final List<Map<String, Object>> RUNS = new CopyOnWriteArrayList<>();

    private GaiWorkflowService() {
    }

    /** Records the run (processId, sessionId, input, inputParams); answers the given session id, or a new one when blank. */
    public static String executeWorkflow(Long processId, String sessionId, Object input, Map<String, Object> inputParams) {
        String runSessionId = sessionId == null || sessionId.isBlank() ? UUID.randomUUID().toString() : sessionId;
        Map<String, Object> run = new HashMap<>();
        run.put("processId", processId);
        run.put("sessionId", runSessionId);
        run.put("input", input);
        run.put("inputParams", inputParams);
        RUNS.add(run);
        return runSessionId;
    }

    /** The runs recorded so far, in order. */
    public static List<Map<String, Object>> runs() {
        return new ArrayList<>(RUNS);
    }

    /** Forgets the recorded runs. */
    public static void clear() {
        RUNS.clear();
    }
}
