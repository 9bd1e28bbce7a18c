/*
 * Generic server answer whose fields have no setters and are filled reflectively.
 */
package core.common.base.api;

/** One answer of the API server: its outcome (status), a message and the data it carries. */
public class ApiResponse<T> {
    private String status;
    private String message;
    private T data;

    /**
     * Case-sensitive; a missing status gives false.
     */
    public boolean isSuccess() {
        return "SUCCESS".equals(status);
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
