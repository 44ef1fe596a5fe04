// Stand-in for the host platform's user service (not the real platform): the current user from the request context, users from bos_user.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's "number" and "name"; an empty map for an unknown user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            info.put("number", user.getString("number"));
            info.put("name", user.getString("name"));
        }
        return info;
    }
}
