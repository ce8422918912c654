package dk.daldelia.android.model;

/**
 * Outcome of a transaction call: a text for the user and, for some calls, the created object.
 */
public class StatusMessage implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * May be null or empty; QuickEpaymentActivity shows it only when it has text.
     */
    private String statusMsg;
    /**
     * Null for calls that create nothing, so check before reading its output object.
     */
    private ExecutionOutputObject executionOutputObject;

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public ExecutionOutputObject getExecutionOutputObject() {
        return executionOutputObject;
    }

    public void setExecutionOutputObject(ExecutionOutputObject executionOutputObject) {
        this.executionOutputObject = executionOutputObject;
    }
}
