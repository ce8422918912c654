package dk.daldelia.android.model;

/**
 * The object a signed transaction produced, left untyped; callers convert it to their own model.
 */
public class ExecutionOutputObject implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * Untyped, so any shape the server sends fits; null when the response carries none.
     */
    private Object outputObject;

    public Object getOutputObject() {
        return outputObject;
    }

    public void setOutputObject(Object outputObject) {
        this.outputObject = outputObject;
    }
}
