package kd.di.aiqia.common.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.di.aiqia.common.entity.json.JsonObject;

/**
 * Files: pictures sent in the chat, and attachments stored and bound to bills.
 */
public final class UploadUtil {

    private UploadUtil() {
    }

    /**
     * The picture sent with a chat turn, decoded from the data URL under "src"; null when no
     * picture was sent.
     */
    public static InputStream getImaFile(JsonObject file) {
        if (file == null || StringUtil.isBlank(file.getString("src"))) {
            return null;
        }
        String src = file.getString("src");
        String base64 = src.substring(src.indexOf(',') + 1);
        return new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64));
    }

    /**
     * Stores the file in the attachment file service and returns its stored path, which ends with
     * the file name.
     */
    public static String upload(String fileName, InputStream in) {
        return FileServiceFactory.getAttachmentFileService().upload(fileName, in);
    }

    /**
     * Binds the stored file to the bill's attachment panel under the file name (the last segment
     * of the path); extra, when given, adds further attachment properties.
     */
    public static void bindAttachment(String formId, String pkId, String path, String attachmentKey, Map<String, Object> extra) {
        Map<String, Object> attachment = new HashMap<>(4);
        attachment.put("name", path.substring(path.lastIndexOf('/') + 1));
        attachment.put("relativeUrl", path);
        if (extra != null) {
            attachment.putAll(extra);
        }
        List<Map<String, Object>> attachments = new ArrayList<>(1);
        attachments.add(attachment);
        AttachmentServiceHelper.upload(formId, pkId, attachmentKey, attachments);
    }
}
