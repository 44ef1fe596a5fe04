// Stand-in for the host platform's URL service (not the real platform): builds the attachment preview address.
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    public static String getAttachmentPreviewUrl(String path) {
        return path == null ? null : "/attachment/preview.do?path=" + path;
    }
}
