/*
 * A plain holder for the result of a local save, with the state and the message kept as strings
 * and read through getters.
 */
package talrovik.drug.entity.response;

/**
 * 本地保存结果：state为"1"成功，"0"失败(message为原因)
 */
public class ResponseUpResult {
    private String state;
    private String message;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
