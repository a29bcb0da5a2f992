package jp.selmelor.onoffmodule.model;

/**
 * Pairs a stored value with the label shown in lists.
 */
public final class NamedValue {
	public NamedValue(String v, String l) {
		value = v;
		label = l;
	}

	public String	value;
	private String	label;

	/**
	 * Adapters display this label, not the value.
	 */
	@Override
	public final String toString() {
		return label;
	}
}
