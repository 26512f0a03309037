package com.wx.fx.preferences.properties;

/**
 * Holds the default value of a key, of any type, and the arguments substituted for {@code ${i}} when the caller passes
 * none.
 */
public class PropertyCore {
	private final Object defaultValue;
	/**
	 * The array is kept as passed, not copied.
	 */
	private final Object[] defaultArgs;

	public PropertyCore(Object defaultValue, Object... defaultArgs) {
		this.defaultValue = defaultValue;
		this.defaultArgs = defaultArgs;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public Object[] getDefaultArgs() {
		return defaultArgs;
	}
}
