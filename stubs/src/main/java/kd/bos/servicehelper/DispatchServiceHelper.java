// Stand-in for the host platform's cross-app service dispatcher (not the real platform): routes the language-model calls to the stand-ins in kd.bos.servicehelper.gai.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.servicehelper.gai.GaiKnowledge;
import kd.bos.servicehelper.gai.GaiPromptService;
import kd.bos.servicehelper.gai.GaiWorkflowService;

public final class DispatchServiceHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DispatchServiceHelper() {
    }

    /**
     * Answers an envelope {errCode, status, errMsg, data}: errCode "0" and status true on success.
     * "GaiPromptService"."syncCall"(Long promptId, String input, Map vars): data {llmValue}, or errCode "-1" when no reply matches;
     * "GaiRagService"."search"(String json {"input","repoIds":[..],"topK"}): data [{chunk, title, score}];
     * "GaiWorkflowService"."executeWorkflow"(Long processId, String sessionId, Object input, Map inputParams): data {sessionId}.
     */
    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        switch (service + "." + method) {
            case "GaiPromptService.syncCall": {
                String reply = GaiPromptService.syncCall((Long) params[0], (String) params[1], (Map<String, String>) params[2]);
                if (reply == null) {
                    return envelope("-1", false, "No reply supplied for prompt " + params[0] + " that matches the input", null);
                }
                Map<String, Object> data = new HashMap<>();
                data.put("llmValue", reply);
                return envelope("0", true, "", data);
            }
            case "GaiRagService.search": {
                JsonNode request;
                try {
                    request = MAPPER.readTree((String) params[0]);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                List<String> repoIds = new ArrayList<>();
                request.path("repoIds").forEach(repoId -> repoIds.add(repoId.asText()));
                return envelope("0", true, "", GaiKnowledge.search(repoIds, request.path("input").asText(), request.path("topK").asInt()));
            }
            case "GaiWorkflowService.executeWorkflow": {
                Map<String, Object> data = new HashMap<>();
                data.put("sessionId", GaiWorkflowService.executeWorkflow((Long) params[0], (String) params[1], params[2], (Map<String, Object>) params[3]));
                return envelope("0", true, "", data);
            }
            default:
                throw new IllegalArgumentException("No service " + cloud + "/" + app + "/" + service + "." + method);
        }
    }

    private static Map<String, Object> envelope(String errCode, boolean status, String errMsg, Object data) {
        Map<String, Object> response = new HashMap<>();
        response.put("errCode", errCode);
        response.put("status", status);
        response.put("errMsg", errMsg);
        response.put("data", data);
        return response;
    }
}
