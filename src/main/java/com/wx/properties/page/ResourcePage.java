package com.wx.properties.page;

import com.wx.util.representables.string.EncodedBytesRepr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

/**
 * A page of string properties held in memory and backed by one file in the java.util.Properties text format. Changes
 * stay in memory until {@link #save()}.
 */
public class ResourcePage {
	private final File file;
	/**
	 * Not final because load swaps in a freshly read instance.
	 */
	private Properties properties = new Properties();

	private ResourcePage(File file) {
		this.file = file;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Reads the file, replacing what is in memory. Memory is left as it was if reading fails.
	 */
	public void load() throws IOException {
		// Reading into a separate instance means a read that throws leaves the current values
		// untouched.
		Properties loaded = new Properties();
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			loaded.load(in);
		}
		properties = loaded;
	}

	public void save() throws IOException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			properties.store(out, null);
		}
	}

	public void clear() {
		properties.clear();
	}

	public Collection<String> keys() {
		// Returns a set that does not follow later changes to the page.
		return properties.stringPropertyNames();
	}

	public boolean containsKey(String key) {
		return properties.containsKey(key);
	}

	/**
	 * @return the removed value, if there was one
	 */
	public Optional<String> removeProperty(String key) {
		// The cast holds because values only enter through setProperty or load, both as strings.
		// An absent key gives empty.
		return Optional.ofNullable((String) properties.remove(key));
	}

	/**
	 * Stores the value as text.
	 *
	 * @return the previous text, if there was one
	 * @throws NullPointerException
	 *             if the {@code value} is null
	 */
	public Optional<String> setProperty(String key, Object value) {
		// Any value is kept as its toString text, e.g. 2.5 becomes "2.5".
		return Optional.ofNullable((String) properties.setProperty(key, value.toString()));
	}

	public Optional<String> getString(String key) {
		return Optional.ofNullable(properties.getProperty(key));
	}

	/**
	 * @return the value, empty when missing or neither "true" nor "false", case ignored
	 */
	public Optional<Boolean> getBoolean(String key) {
		// Boolean.valueOf turns any other text into false; filtering first makes text like "yes"
		// read as missing instead.
		return getString(key).filter(s -> s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
				.map(Boolean::valueOf);
	}

	/**
	 * @return the bytes written by {@link EncodedBytesRepr#castIn(byte[])}, empty when missing or not such text
	 */
	public Optional<byte[]> getBytes(String key) {
		return parse(key, new EncodedBytesRepr()::castOut);
	}

	public Optional<Double> getDouble(String key) {
		return parse(key, Double::valueOf);
	}

	public Optional<Integer> getInt(String key) {
		return parse(key, Integer::valueOf);
	}

	public Optional<Long> getLong(String key) {
		return parse(key, Long::valueOf);
	}

	/**
	 * A text that the parser refuses reads as missing, so the caller's default applies.
	 */
	private <T> Optional<T> parse(String key, Function<String, T> parser) {
		try {
			// NumberFormatException and the Base64 decoder's error are both
			// IllegalArgumentException, so one catch covers every parser here.
			return getString(key).map(parser);
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	public static class Builder {
		private File file;

		public Builder fromFile(File file) {
			this.file = file;
			return this;
		}

		/**
		 * Without fromFile the file is null, and load and save then throw.
		 */
		public ResourcePage get() {
			return new ResourcePage(file);
		}
	}
}
