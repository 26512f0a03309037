/*
 * Stores preferences in a ResourcePage and implements the storage hooks of AbstractPreferences.
 * Each put method reports a change only when the key had no previous value or its old text
 * differs, so the base class fires events only on real changes. load and save hand off to the page
 * and then reset the changed flag.
 */
package com.wx.fx.preferences;

import com.wx.fx.preferences.properties.UserProperty;
import com.wx.properties.page.ResourcePage;
import com.wx.util.representables.string.EncodedBytesRepr;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Optional;

public class ResourcePagePreferences<E extends UserProperty> extends AbstractPreferences<E> {
	private final ResourcePage page;

	public ResourcePagePreferences(ResourcePage page) {
		this.page = page;
	}

	public ResourcePagePreferences(File file) {
		this(ResourcePage.builder().fromFile(file).get());
	}

	public void load() throws IOException {
		page.load();
		// Cached string properties are marked invalid so their listeners re-read values that
		// loading may have replaced; the flag is cleared afterwards so freshly loaded state counts
		// as unchanged.
		properties.values().forEach(PreferenceProperty::markInvalid);
		propertiesChanged = false;
	}

	public void save() throws IOException {
		page.save();
		propertiesChanged = false;
	}

	@Override
	void clear0() {
		page.clear();
	}

	@Override
	boolean remove0(String property) {
		return page.removeProperty(property).isPresent();
	}

	@Override
	boolean hasKey0(String property) {
		return page.containsKey(property);
	}

	@Override
	boolean put(String key, String value) {
		Optional<String> oldValue = page.setProperty(key, value);
		// A new key or different text counts as a change; for example, stored "a" set again to "a"
		// returns false and fires no event.
		return !oldValue.isPresent() || !oldValue.get().equals(value);
	}

	@Override
	boolean putBoolean(String key, boolean value) {
		Optional<String> oldValue = page.setProperty(key, value);
		// The old value comes back as text, so it is compared with the value's string form; stored
		// "true" with putBoolean true returns false.
		return !oldValue.isPresent() || !oldValue.get().equals(Boolean.toString(value));
	}

	@Override
	boolean putByteArray(String key, byte[] value) {
		// The bytes are encoded to a string and stored through put, so the change check compares
		// encoded text.
		return put(key, new EncodedBytesRepr().castIn(value));
	}

	@Override
	boolean putDouble(String key, double value) {
		Optional<String> oldValue = page.setProperty(key, value);
		return !oldValue.isPresent() || !oldValue.get().equals(Double.toString(value));
	}

	@Override
	boolean putFloat(String key, float value) {
		Optional<String> oldValue = page.setProperty(key, value);
		return !oldValue.isPresent() || !oldValue.get().equals(Float.toString(value));
	}

	@Override
	boolean putInt(String key, int value) {
		Optional<String> oldValue = page.setProperty(key, value);
		return !oldValue.isPresent() || !oldValue.get().equals(Integer.toString(value));
	}

	@Override
	boolean putLong(String key, long value) {
		Optional<String> oldValue = page.setProperty(key, value);
		return !oldValue.isPresent() || !oldValue.get().equals(Long.toString(value));
	}

	@Override
	String get(String key, String def) {
		return page.getString(key).orElse(def);
	}

	@Override
	boolean getBoolean(String key, boolean def) {
		return page.getBoolean(key).orElse(def);
	}

	@Override
	byte[] getByteArray(String key, byte[] def) {
		return page.getBytes(key).orElse(def);
	}

	@Override
	double getDouble(String key, double def) {
		return page.getDouble(key).orElse(def);
	}

	@Override
	float getFloat(String key, float def) {
		// The value is read as a double and narrowed to a float; def is used when the page has no
		// double for the key.
		return page.getDouble(key).map(Float::new).orElse(def);
	}

	@Override
	int getInt(String key, int def) {
		return page.getInt(key).orElse(def);
	}

	@Override
	long getLong(String key, long def) {
		return page.getLong(key).orElse(def);
	}

	@Override
	Collection<String> keys() {
		return page.keys();
	}
}
