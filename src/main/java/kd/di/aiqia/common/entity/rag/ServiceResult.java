package kd.di.aiqia.common.entity.rag;

/**
 * The response envelope of the image service; only its data is read.
 */
public class ServiceResult<T> {
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
