package kd.di.aiqia.common.entity.rag;

/**
 * Outcome of a vector-store operation: whether it succeeded and a message for the user.
 */
public class RagResult {
    private boolean status;
    private String message;

    public RagResult(boolean status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
