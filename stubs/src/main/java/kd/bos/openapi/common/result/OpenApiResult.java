// Stand-in for the host platform's OpenAPI call result (not the real platform): status, message and data.
package kd.bos.openapi.common.result;

public class OpenApiResult {

    private final boolean status;
    private final String message;
    private final Object data;

    /** Stand-in only: the result of a call. */
    public OpenApiResult(boolean status, String message, Object data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public boolean isStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
