package kd.di.aiqia.common.exception;

/**
 * Errors of the quotation assistant, each with the text shown to the user.
 */
public enum AIAPErrorCode {
    ERROR_NULL_CONVERSATION("会话不存在。"),
    ERROR_NO_UNDERSTANDING("抱歉，我没有理解您的意思，请换一种说法。"),
    ERROR_NO_CUSTOMER_WITH_PICTURE("请先选择客户，再上传图片。"),
    ERROR_NULL_LAST_CONTENT("上一条消息不存在。");

    private final String message;

    AIAPErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
