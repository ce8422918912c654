package dk.daldelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A label with a value, or (built with the label only) a group header.
 */
public class LabelValuePair implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * View types of the label/value adapters.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    private String label;
    private String value;
    /**
     * A row unless the one-argument constructor made a header; no setter changes it afterwards.
     */
    private int type = TYPE_ROW;

    public LabelValuePair() {
    }

    public LabelValuePair(String label) {
        this.label = label;
        this.type = TYPE_HEADER;
    }

    public LabelValuePair(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Ignored by Jackson, so the view type is never sent or read, and a deserialized pair is
     * always a row.
     */
    @JsonIgnore
    public int getType() {
        return type;
    }
}
