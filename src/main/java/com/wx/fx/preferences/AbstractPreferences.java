package com.wx.fx.preferences;

import com.sun.javafx.binding.BidirectionalBinding;
import com.sun.javafx.binding.ExpressionHelper;
import com.wx.fx.preferences.properties.UserProperty;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.util.converter.BooleanStringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;
import javafx.util.converter.IntegerStringConverter;
import javafx.util.converter.LongStringConverter;

/**
 * Base for preference stores keyed by UserProperty. Subclasses supply storage; this class keeps
 * one observable string property per requested key and a flag for changes made since the last load
 * or save.
 */
public abstract class AbstractPreferences<E extends UserProperty> {
	final Map<E, PreferenceProperty> properties = new HashMap<>();
	boolean propertiesChanged = false;

	/**
	 * Removes all preferences
	 */
	public void clearPreferences() {
		// Storage is cleared first, so properties invalidated next read the emptied store.
		// fireChanged(null) only sets the dirty flag, because no single key applies.
		clear0();
		properties.values().forEach(PreferenceProperty::markInvalid);
		fireChanged(null);
	}

	abstract void clear0();

	/**
	 * Removes a preference at the specified property
	 *
	 * @param prop
	 *            preference key
	 */
	public void remove(E prop) {
		// Listeners and the dirty flag are touched only when a value actually existed.
		if (remove0(prop.key()))
			fireChanged(prop);

	}

	abstract boolean remove0(String property);

	/**
	 * Returns true if a property with the specified name exists
	 *
	 * @param prop
	 *            the preference key to check
	 * @return {@code true} if a value exists at the specified property
	 */
	public boolean hasKey(E prop) {
		return hasKey0(prop.key());
	}

	abstract boolean hasKey0(String property);

	// -----------------------------------------------------------------------------------------------------------------------
	public StringProperty stringProperty(E key) {
		// The same key always yields the same instance. setProperty can then notify it through
		// fireChanged, and every typed property bound to it shares one source.
		return properties.computeIfAbsent(key, this::createProperty);
	}

	/**
	 * Reads through getString, so defaults and ${i} substitution apply, and writes through
	 * setProperty, which rejects null and fires change only on a real change.
	 */
	private PreferenceProperty createProperty(E key) {
		return new PreferenceProperty() {
			@Override
			String get0() {
				return getString(key);
			}

			@Override
			void set0(String value) {
				setProperty(key, value);
			}
		};
	}

	public BooleanProperty booleanProperty(E key) {
		// Each call returns a new property. It is seeded from the stored value before binding, so
		// both sides start equal, and it is kept in step with the shared string property through
		// the converter.
		BooleanProperty prop = new SimpleBooleanProperty(getBoolean(key));
		BidirectionalBinding.bind(stringProperty(key), prop, new BooleanStringConverter());
		return prop;
	}

	public DoubleProperty doubleProperty(E key) {
		// The converters work on boxed values, so the binding goes through an object property. The
		// primitive-typed property returned is a wrapper over it.
		Property<Double> prop = new SimpleObjectProperty<>(getDouble(key));
		BidirectionalBinding.bind(stringProperty(key), prop, new DoubleStringConverter());
		return DoubleProperty.doubleProperty(prop);
	}

	public FloatProperty floatProperty(E key) {
		Property<Float> prop = new SimpleObjectProperty<>(getFloat(key));
		BidirectionalBinding.bind(stringProperty(key), prop, new FloatStringConverter());
		return FloatProperty.floatProperty(prop);
	}

	public IntegerProperty intProperty(E key) {
		Property<Integer> prop = new SimpleObjectProperty<>(getInt(key));
		BidirectionalBinding.bind(stringProperty(key), prop, new IntegerStringConverter());
		return IntegerProperty.integerProperty(prop);
	}

	public LongProperty longProperty(E key) {
		Property<Long> prop = new SimpleObjectProperty<>(getLong(key));
		BidirectionalBinding.bind(stringProperty(key), prop, new LongStringConverter());
		return LongProperty.longProperty(prop);
	}

	// -----------------------------------------------------------------------------------------------------------------------

	/**
	 * Stores a String value.
	 *
	 * @param key
	 *            the preference key
	 * @param value
	 *            the value to store
	 * @throws NullPointerException
	 *             if either the {@code key} or {@code value} are null
	 */
	public void setProperty(E key, String value) {
		// A null value is rejected here, before it reaches storage.
		if (put(key.key(), Objects.requireNonNull(value)))
			fireChanged(key);
	}

	abstract boolean put(String key, String value);

	abstract boolean putBoolean(String key, boolean value);

	abstract boolean putByteArray(String key, byte[] value);

	abstract boolean putDouble(String key, double value);

	abstract boolean putFloat(String key, float value);

	abstract boolean putInt(String key, int value);

	abstract boolean putLong(String key, long value);

	/**
	 * Always sets the dirty flag, even for a null key. Only a property already cached by
	 * stringProperty is notified, so keys never observed cost nothing.
	 */
	protected void fireChanged(E key) {
		propertiesChanged = true;
		if (key != null) {
			PreferenceProperty p = properties.get(key);
			if (p != null)
				p.fireValueChangedEvent();
		}
	}

	/**
	 * Stores a boolean value.
	 *
	 * @param key
	 *            the preference key
	 * @param value
	 *            the value to store
	 * @throws NullPointerException
	 *             if the {@code key} is null
	 */
	public void setProperty(E key, boolean value) {
		if (putBoolean(key.key(), value))
			fireChanged(key);
	}

	/**
	 * Stores a byte array value.
	 *
	 * @param key
	 *            the preference key
	 * @param value
	 *            the value to store
	 * @throws NullPointerException
	 *             if either the {@code key} or {@code value} are null
	 */
	public void setProperty(E key, byte[] value) {
		if (putByteArray(key.key(), Objects.requireNonNull(value)))
			fireChanged(key);
	}

	/**
	 * Stores a double value.
	 *
	 * @param key
	 *            the preference key
	 * @param value
	 *            the value to store
	 * @throws NullPointerException
	 *             if the {@code key} is null
	 */
	public void setProperty(E key, double value) {
		if (putDouble(key.key(), value))
			fireChanged(key);
	}

	/**
	 * Stores a float value.
	 *
	 * @param key
	 *            the preference key
	 * @param value
	 *            the value to store
	 * @throws NullPointerException
	 *             if the {@code key} is null
	 */

	public void setProperty(E key, float value) {
		if (putFloat(key.key(), value))
			fireChanged(key);
	}

	/**
	 * Stores an int value.
	 *
	 * @param key
	 *            the preference key
	 * @param value
	 *            the value to store
	 * @throws NullPointerException
	 *             if the {@code key} is null
	 */
	public void setProperty(E key, int value) {
		if (putInt(key.key(), value))
			fireChanged(key);
	}

	/**
	 * Stores a long value.
	 *
	 * @param key
	 *            the preference key
	 * @param value
	 *            the value to store
	 * @throws NullPointerException
	 *             if the {@code key} is null
	 */
	public void setProperty(E key, long value) {
		if (putLong(key.key(), value))
			fireChanged(key);
	}

	/**
	 * Stores a file path value.
	 *
	 * @param key
	 *            the preference key
	 * @param value
	 *            the file to store; {@code null} removes the stored value
	 * @throws NullPointerException
	 *             if the {@code key} is null
	 */
	public void setProperty(E key, File value) {
		// Stored as an absolute path, so a relative file resolves against the working directory at
		// the time of storing.
		if (value == null)
			remove(key);
		else
			setProperty(key, value.getAbsolutePath());
	}

	/**
	 * Falls back to the property's default turned into a string. If no args are passed, the
	 * property's default args are used. Each "${i}" becomes args[i].toString(), so every element
	 * must be non-null. Example: "dir/${0}/${1}" with ("a", 2) gives "dir/a/2".
	 */
	public String getString(E prop, Object... args) {
		String value = get(prop.key(), Objects.toString(prop.core().getDefaultValue(), null));
		if (args.length == 0)
			args = prop.core().getDefaultArgs();
		if (value != null && args != null)
			for (int i = 0; i < args.length; i++)
				value = value.replace("${" + i + "}", args[i].toString());
		return value;
	}

	abstract String get(String key, String def);

	/**
	 * Returns a boolean value. If no value has been previously stored with the given key, or there is an error converting
	 * the preference value to a boolean, the {@code defaultValue} will be returned.
	 *
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the boolean value
	 * @throws NullPointerException
	 *             if the {@code key} is null
	 */
	abstract boolean getBoolean(String key, boolean defaultValue);

	/**
	 * Returns a byte array value. If no value has been previously stored with the given key, or there is an error
	 * converting the preference value to a byte array, the {@code defaultValue} will be returned.
	 *
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the byte array value
	 * @throws NullPointerException
	 *             if the {@code key} is null
	 */
	abstract byte[] getByteArray(String key, byte[] defaultValue);

	/**
	 * Returns a double value. If no value has been previously stored with the given key, or there is an error converting
	 * the preference value to a double, the {@code defaultValue} will be returned.
	 *
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the double value
	 * @throws NullPointerException
	 *             if the {@code key} is null
	 */
	abstract double getDouble(String key, double defaultValue);

	/**
	 * Returns a float value. If no value has been previously stored with the given key, or there is an error converting
	 * the preference value to a float, the {@code defaultValue} will be returned.
	 *
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the float value
	 * @throws NullPointerException
	 *             if the {@code key} is null
	 */
	abstract float getFloat(String key, float defaultValue);

	/**
	 * Returns an int value. If no value has been previously stored with the given key, or there is an error converting the
	 * preference value to an int, the {@code defaultValue} will be returned.
	 *
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the int value
	 * @throws NullPointerException
	 *             if the {@code key} is null
	 */
	abstract int getInt(String key, int defaultValue);

	/**
	 * Returns a long value. If no value has been previously stored with the given key, or there is an error converting the
	 * preference value to a long, the {@code defaultValue} will be returned.
	 *
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the long value
	 * @throws NullPointerException
	 *             if the {@code key} is null
	 */
	abstract long getLong(String key, long defaultValue);

	/**
	 * Returns a boolean value. If no value has been previously stored with the given key, or there is an error converting
	 * the preference value to a boolean, the default value for the specified property will be returned.
	 *
	 * @param prop
	 *            the preference key
	 * @return the boolean value
	 */
	public boolean getBoolean(E prop) {
		return getBoolean(prop.key(), (boolean) prop.core().getDefaultValue());
	}

	/**
	 * Returns a byte array value. If no value has been previously stored with the given key, or there is an error
	 * converting the preference value to a byte array, the default value for the specified property will be returned.
	 *
	 * @param prop
	 *            the preference key
	 * @return the byte array value
	 */
	public byte[] getByteArray(E prop) {
		// The default may be null, in which case a missing key returns null.
		return getByteArray(prop.key(), (byte[]) prop.core().getDefaultValue());

	}

	/**
	 * Returns a double value. If no value has been previously stored with the given key, or there is an error converting
	 * the preference value to a double, the default value for the specified property will be returned.
	 *
	 * @param prop
	 *            the preference key
	 * @return the double value
	 */
	public double getDouble(E prop) {
		// The cast unboxes the default as an Object. The property's default must be a Double; an
		// Integer default throws ClassCastException. The other typed getters have the same rule.
		return getDouble(prop.key(), (double) prop.core().getDefaultValue());
	}

	/**
	 * Returns a float value. If no value has been previously stored with the given key, or there is an error converting
	 * the preference value to a float, the default value for the specified property will be returned.
	 *
	 * @param prop
	 *            the preference key
	 * @return the float value
	 */
	public float getFloat(E prop) {
		return getFloat(prop.key(), (float) prop.core().getDefaultValue());
	}

	/**
	 * Returns an int value. If no value has been previously stored with the given key, or there is an error converting the
	 * preference value to an int, the default value for the specified property will be returned.
	 *
	 * @param prop
	 *            the preference key
	 * @return the int value
	 */
	public int getInt(E prop) {
		return getInt(prop.key(), (int) prop.core().getDefaultValue());
	}

	/**
	 * Returns a long value. If no value has been previously stored with the given key, or there is an error converting the
	 * preference value to a long, the default value for the specified property will be returned.
	 *
	 * @param prop
	 *            the preference key
	 * @return the long value
	 */
	public long getLong(E prop) {
		return getLong(prop.key(), (long) prop.core().getDefaultValue());
	}

	/**
	 * Returns the string value of the property as a file, or {@code null} if that value is {@code null}.
	 *
	 * @param prop
	 *            the preference key
	 * @return the file
	 * @throws NullPointerException
	 *             if the {@code prop} is null
	 */
	public File getPath(E prop, Object... args) {
		String path = getString(prop, args);
		return path == null ? null : new File(path);
	}

	public boolean propertiesChanged() {
		return propertiesChanged;
	}

	// -----------------------------------------------------------------------------------------------------------------------
	/**
	 * Returns a list of all the keys stored at this level of the preferences root
	 *
	 * @return the keys
	 */
	abstract Collection<String> keys();

	/**
	 * Returns a textual representation of these preferences
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (String key : keys())
			result.append(key).append(" = ").append(get(key, null)).append("\n");
		return result.toString();
	}

	// -----------------------------------------------------------------------------------------------------------------------

	/**
	 * Scaled-down string property whose value is read from and written to the preferences through {@link #get0()} and
	 * {@link #set0(String)}.
	 */
	static abstract class PreferenceProperty extends StringProperty {
		private ObservableValue<? extends String> observable = null;
		private Listener listener = null;
		private ExpressionHelper<String> helper = null;
		private boolean valid = true;

		@Override
		public void bind(final ObservableValue<? extends String> newObservable) {
			if (newObservable == null) {
				throw new NullPointerException("Cannot bind to null");
			}

			// Binding again to the same observable does nothing. A different observable first
			// detaches the previous one.
			if (!newObservable.equals(observable)) {
				unbind();
				observable = newObservable;
				if (listener == null) {
					// One listener is created and reused across rebinds. It holds this property
					// weakly, so the bound source does not keep the property alive.
					listener = new Listener(this);
				}
				observable.addListener(listener);
				markInvalid();
			}
		}

		/**
		 * Fires only on the valid to invalid transition. Several writes between two reads raise a
		 * single invalidation, and get() re-arms it.
		 */
		void markInvalid() {
			if (valid) {
				valid = false;
				fireValueChangedEvent();
			}
		}

		protected void fireValueChangedEvent() {
			// helper stays null until the first listener is added.
			ExpressionHelper.fireValueChangedEvent(helper);
		}

		@Override
		public void unbind() {
			if (observable != null) {
				observable.removeListener(listener);
				observable = null;
			}
		}

		@Override
		public boolean isBound() {
			return observable != null;
		}

		@Override
		public Object getBean() {
			return null;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public String get() {
			// Reading re-arms invalidation, so the next change fires again. The value is never
			// cached; each call reads storage through get0.
			valid = true;
			return get0();
		}

		abstract String get0();

		@Override
		public void set(String newValue) {
			// While bound, the bound source is the only writer.
			if (isBound()) {
				throw new RuntimeException(((getBean() != null) && (getName() != null)
						? getBean().getClass().getSimpleName() + "." + getName() + " : " : "") + "A bound value cannot be set.");
			}

			// Writes before invalidating, so listeners that read in response see the new value.
			set0(newValue);
			markInvalid();
		}

		abstract void set0(String value);

		@Override
		public void addListener(InvalidationListener listener) {
			helper = ExpressionHelper.addListener(helper, this, listener);
		}

		@Override
		public void removeListener(InvalidationListener listener) {
			helper = ExpressionHelper.removeListener(helper, listener);
		}

		@Override
		public void addListener(ChangeListener<? super String> listener) {
			helper = ExpressionHelper.addListener(helper, this, listener);
		}

		@Override
		public void removeListener(ChangeListener<? super String> listener) {
			helper = ExpressionHelper.removeListener(helper, listener);
		}
	}

	/**
	 * Stores changes from the bound {@code ObservableValue<String>} into the preference property as they happen.
	 */
	private static class Listener implements ChangeListener<String> {
		private final WeakReference<PreferenceProperty> wref;

		public Listener(PreferenceProperty ref) {
			this.wref = new WeakReference<>(ref);
		}

		@Override
		public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
			PreferenceProperty ref = wref.get();
			if (ref == null) {
				observable.removeListener(this);
			} else {
				// Writes through set0 because set() refuses any write while bound. The storage
				// write itself fires the change event on the cached property.
				ref.set0(newValue);
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------

}
