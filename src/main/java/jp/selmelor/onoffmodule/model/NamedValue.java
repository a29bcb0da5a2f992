/*
 * Pairs a stored value with a display label; toString returns the label, so widgets show it.
 */
package jp.selmelor.onoffmodule.model;

public final class NamedValue {
	public NamedValue(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String	value;
	private String	label;

	@Override
	public final String toString() {
		return label;
	}
}
