package com.wx.fx.preferences.properties;

/**
 * A preference key. Callers implement it, typically with an enum of their keys.
 */
public interface UserProperty {

	/**
	 * @return the name the value is stored under
	 */
	String key();

	/**
	 * @return the default value and default {@code ${i}} arguments of this key
	 */
	PropertyCore core();
}
