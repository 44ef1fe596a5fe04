// Stand-in for the host platform's attachment panel service (not the real platform): attachments kept in memory by form, pk and panel.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AttachmentServiceHelper {

    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new ConcurrentHashMap<>();

    private AttachmentServiceHelper() {
    }

    /** Stand-in only: binds attachments (maps with "name", "relativeUrl", optional "size") to the form's pk and panel. */
    public static void upload(String formId, Object pk, String attachKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> bound = ATTACHMENTS.computeIfAbsent(key(formId, pk, attachKey), k -> new ArrayList<>());
        synchronized (bound) {
            for (Map<String, Object> attachment : attachments) {
                bound.add(new HashMap<>(attachment));
            }
        }
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        List<Map<String, Object>> copies = new ArrayList<>();
        List<Map<String, Object>> bound = ATTACHMENTS.get(key(formId, pk, attachKey));
        if (bound != null) {
            synchronized (bound) {
                for (Map<String, Object> attachment : bound) {
                    copies.add(new HashMap<>(attachment));
                }
            }
        }
        return copies;
    }

    private static String key(String formId, Object pk, String attachKey) {
        return formId + "|" + pk + "|" + attachKey;
    }
}
