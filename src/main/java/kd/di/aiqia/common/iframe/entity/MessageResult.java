package kd.di.aiqia.common.iframe.entity;

/**
 * What is pushed to the chat page: a success flag and the data, e.g.
 * {"success":true,"data":[messages]}.
 */
public class MessageResult<T> {
    private boolean success;
    private T data;

    public static <T> MessageResult<T> success(T data) {
        MessageResult<T> result = new MessageResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
