package com.wx.fx.preferences;

import com.wx.fx.preferences.properties.UserProperty;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

public class UserPreferences<E extends UserProperty> extends AbstractPreferences<E> {
	private final Preferences preferences;

	public UserPreferences(Class<?> cls) {
		// One node per package: every class in the same package shares the same keys.
		this(Preferences.userNodeForPackage(cls));
	}

	private UserPreferences(Preferences preferences) {
		super();
		this.preferences = preferences;
	}

	/**
	 * Imports the user preferences from a file
	 *
	 * @param file
	 *            The XML file containing the preferences to load
	 * @throws IOException
	 * @throws InvalidPreferencesFormatException
	 */
	public void loadFromFile(File file) throws IOException, InvalidPreferencesFormatException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			load(in);
		}
	}

	/**
	 * Imports user preferences from a stream
	 *
	 * @param in
	 *            The input stream to read from
	 * @throws IOException
	 * @throws InvalidPreferencesFormatException
	 */
	public void load(InputStream in) throws IOException, InvalidPreferencesFormatException {
		// importPreferences loads into whichever nodes the XML names, not necessarily this one.
		// Cached properties are then invalidated so they re-read.
		Preferences.importPreferences(in);
		properties.values().forEach(PreferenceProperty::markInvalid);
		propertiesChanged = false;
	}

	/**
	 * Exports the user preferences to an XML file
	 *
	 * @param file
	 *            the XML file to store the preferences
	 * @throws IOException
	 */
	public void saveToFile(File file) throws IOException {
		// false truncates an existing file instead of appending.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file, false))) {
			save(out);
		}
	}

	/**
	 * Exports the user preferences to an output stream
	 *
	 * @param out
	 *            The output stream to write to
	 * @throws IOException
	 */
	public void save(OutputStream out) throws IOException {
		try {
			// Exports only this node, not its children.
			preferences.exportNode(out);
			propertiesChanged = false;
		} catch (BackingStoreException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Removes all preferences stored in this node
	 */
	@Override
	void clear0() {
		try {
			preferences.clear();
		} catch (BackingStoreException e) {
			// Failures are only printed. The caller still invalidates the cached properties and
			// sets the dirty flag.
			e.printStackTrace();
		}
	}

	/**
	 * Removes a preference at the specified property
	 *
	 * @param property
	 *            preference key
	 */
	@Override
	boolean remove0(String property) {
		// Checking first lets remove report whether a value existed, so absent keys fire no event.
		if (hasKey0(property)) {
			preferences.remove(property);
			return true;
		}

		return false;
	}

	/**
	 * Returns true if a property with the specified name exists
	 *
	 * @param property
	 *            the property to check
	 * @return {@code true} if a value exists at the specified property
	 */
	@Override
	boolean hasKey0(String property) {
		// A null default marks an absent key; Preferences never stores null values.
		return preferences.get(property, null) != null;
	}

	@Override
	boolean put(String key, String value) {
		if (Objects.equals(get(key, null), value))
			return false;
		preferences.put(key, value);
		return true;
	}

	@Override
	boolean putBoolean(String key, boolean value) {
		// The default is the opposite of value, so a missing key never compares equal and the
		// value is written.
		if (Objects.equals(getBoolean(key, !value), value))
			return false;
		preferences.putBoolean(key, value);
		return true;
	}

	@Override
	boolean putByteArray(String key, byte[] value) {
		// A null default means a missing key never equals the non-null value, so it gets written.
		if (Arrays.equals(getByteArray(key, null), value))
			return false;
		preferences.putByteArray(key, value);
		return true;
	}

	@Override
	boolean putDouble(String key, double value) {
		// NaN differs from any other value, so a missing key always counts as a change; value - 1
		// would equal a large or infinite value.
		if (Objects.equals(getDouble(key, Double.isNaN(value) ? 0.0 : Double.NaN), value))
			return false;
		preferences.putDouble(key, value);
		return true;
	}

	@Override
	boolean putFloat(String key, float value) {
		if (Objects.equals(getFloat(key, Float.isNaN(value) ? 0.0f : Float.NaN), value))
			return false;
		preferences.putFloat(key, value);
		return true;
	}

	@Override
	boolean putInt(String key, int value) {
		// The default differs from value, so a missing key always counts as a change. Example:
		// value 5 reads back default 4. At Integer.MIN_VALUE the subtraction wraps to MAX_VALUE,
		// which still differs.
		if (Objects.equals(getInt(key, value - 1), value))
			return false;
		preferences.putInt(key, value);
		return true;
	}

	@Override
	boolean putLong(String key, long value) {
		if (Objects.equals(getLong(key, value - 1L), value))
			return false;
		preferences.putLong(key, value);
		return true;
	}

	@Override
	String get(String key, String def) {
		return preferences.get(key, def);
	}

	@Override
	boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	@Override
	byte[] getByteArray(String key, byte[] defaultValue) {

		return preferences.getByteArray(key, defaultValue);
	}

	@Override
	double getDouble(String key, double defaultValue) {
		return preferences.getDouble(key, defaultValue);
	}

	@Override
	float getFloat(String key, float defaultValue) {
		return preferences.getFloat(key, defaultValue);
	}

	@Override
	int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	@Override
	long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	@Override
	Collection<String> keys() {
		try {
			return Arrays.asList(preferences.keys());
		} catch (BackingStoreException e) {
			e.printStackTrace();
			// Failure yields no keys, so toString prints nothing.
			return Collections.emptyList();
		}
	}
}
