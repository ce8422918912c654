package dk.daldelia.android.investment.ui;

/**
 * A label and its value to be shown as one field, optionally with a tinted icon.
 */
public class LabelValueConfiguration {

	private final String label;
	private final String value;
	private final int imageResourceId;
	private final int tintColor;

	public LabelValueConfiguration(String label, String value) {
		// Without a tint, 0 is stored, the same int as a fully transparent colour.
		this(label, value, 0);
	}

	public LabelValueConfiguration(String label, String value, int tintColor) {
		this.label = label;
		this.value = value;
		this.imageResourceId = 0;
		this.tintColor = tintColor;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public int getImageResourceId() {
		return imageResourceId;
	}

	public int getTintColor() {
		return tintColor;
	}
}
