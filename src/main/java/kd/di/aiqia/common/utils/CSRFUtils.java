package kd.di.aiqia.common.utils;

import kd.bos.context.RequestContext;

/**
 * Adds the session's CSRF token to URLs the page opens.
 */
public final class CSRFUtils {

    private CSRFUtils() {
    }

    /**
     * The url with kdcsrf_token appended as a query parameter; null or "" is returned as given.
     */
    public static String appendCsrfToken(String url) {
        if (StringUtil.isEmpty(url)) {
            return url;
        }
        String separator = url.contains("?") ? "&" : "?";
        return url + separator + "kdcsrf_token=" + RequestContext.get().getGlobalSessionId();
    }
}
