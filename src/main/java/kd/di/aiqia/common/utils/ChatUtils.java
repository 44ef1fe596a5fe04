package kd.di.aiqia.common.utils;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.di.aiqia.business.client.CustomerService;
import kd.di.aiqia.common.entity.json.JsonObject;
import kd.di.aiqia.common.exception.BusinessException;

/**
 * Calls to the platform's language-model services: one prompt call, and one step of a workflow.
 */
public final class ChatUtils {

    private ChatUtils() {
    }

    /**
     * The model's raw reply to the input with the given prompt and variables. A failed call
     * throws BusinessException with the service's message.
     */
    public static String queryLLMOnce(String input, Map<String, String> params, Long promptId) {
        try {
            return new CustomerService().getPromptResult(input, promptId, params);
        } catch (KDBizException e) {
            throw new BusinessException(e.getMessage());
        }
    }

    /**
     * Runs the workflow with the input (text or a list of materials) and parameters in the given
     * session, and returns the session id the workflow answers with. A failed call throws
     * KDException with the service's message.
     */
    public static String executeWorkflowTask(String sessionId, Long processId, Object input, Map<String, Object> inputParams) {
        Object response = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiWorkflowService", "executeWorkflow",
                processId, sessionId, input, inputParams);
        JsonObject result = JsonObject.parse(JsonUtils.serializeObject(response));
        if (result == null || !"0".equals(result.getString("errCode")) || !result.getBooleanValue("status")) {
            throw new KDException(result == null ? "workflow returned no response" : result.getStringValue("errMsg"));
        }
        JsonObject data = result.getJsonObject("data");
        return data == null ? null : data.getString("sessionId");
    }
}
