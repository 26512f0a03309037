/*
 * Runs each shared test twice, once against a per-user java.util.prefs store and once against a
 * properties file store, both through AbstractPreferences. Two further tests check each store's
 * round trip through its own file. The Key enum gives defaults of every type the stores read,
 * including a template with ${i} arguments and two null defaults. The user node is cleared before
 * each user store is built, so values from earlier tests or runs don't leak in.
 */
package com.wx.fx.preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wx.fx.preferences.properties.PropertyCore;
import com.wx.fx.preferences.properties.UserProperty;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Runs the shared jobs against both stores; the user store writes under target/prefs (see the pom).
 */
class PreferencesTest {
	/**
	 * Static, so one temporary directory is shared by every test in the class.
	 */
	@TempDir
	static Path dir;

	enum Key implements UserProperty {
		/**
		 * DIR reads as "home/a/2" until set, its arguments "a" and 2 filling ${0} and ${1}; DATA
		 * and PATH default to null.
		 */
		NAME("guest"), DIR("home/${0}/${1}", "a", 2), COUNT(5), RATIO(0.5), SIZE(1.5f), TIME(7L), ON(false), DATA(null),
		PATH(null);

		private final PropertyCore core;

		Key(Object defaultValue, Object... defaultArgs) {
			this.core = new PropertyCore(defaultValue, defaultArgs);
		}

		@Override
		public String key() {
			// The bare enum name is the stored key, which is why toString prints "NAME = guest".
			return name();
		}

		@Override
		public PropertyCore core() {
			return core;
		}
	}

	/**
	 * MethodSource calls this for each parameterized test, so each test gets newly built stores.
	 */
	static Stream<AbstractPreferences<Key>> stores() throws Exception {
		return Stream.of(userStore(), new ResourcePagePreferences<>(dir.resolve("page.properties").toFile()));
	}

	static UserPreferences<Key> userStore() throws Exception {
		Preferences.userNodeForPackage(PreferencesTest.class).clear();
		return new UserPreferences<>(PreferencesTest.class);
	}

	/**
	 * Seven keys get values that differ from their defaults; DIR and PATH are left alone, which
	 * the listener count of seven relies on.
	 */
	static void setAll(AbstractPreferences<Key> store) {
		store.setProperty(Key.NAME, "ann");
		store.setProperty(Key.COUNT, 9);
		store.setProperty(Key.RATIO, 2.5);
		store.setProperty(Key.SIZE, 3.5f);
		store.setProperty(Key.TIME, 1L << 40);
		store.setProperty(Key.ON, true);
		store.setProperty(Key.DATA, new byte[] { 0, -1, 127 });
	}

	static void assertTypedDefaults(AbstractPreferences<Key> store) {
		assertEquals(5, store.getInt(Key.COUNT));
		assertEquals(0.5, store.getDouble(Key.RATIO));
		assertEquals(1.5f, store.getFloat(Key.SIZE));
		assertEquals(7L, store.getLong(Key.TIME));
		assertFalse(store.getBoolean(Key.ON));
		assertNull(store.getByteArray(Key.DATA));
	}

	@ParameterizedTest
	@MethodSource("stores")
	void typedValuesReadDefaultsUntilSetAndFireOnlyOnChange(AbstractPreferences<Key> store) {
		assertEquals("guest", store.getString(Key.NAME));
		assertEquals("home/a/2", store.getString(Key.DIR));
		assertEquals("home/b/3", store.getString(Key.DIR, "b", 3));
		assertEquals(new File("home/a/2"), store.getPath(Key.DIR));
		assertTypedDefaults(store);

		// An array, so the lambda can increment it.
		int[] fired = { 0 };
		for (Key key : Key.values())
			store.stringProperty(key).addListener(o -> fired[0]++);
		setAll(store);
		assertEquals(7, fired[0]);
		setAll(store);
		assertEquals(7, fired[0], "setting the same values again fires nothing");

		assertEquals("ann", store.getString(Key.NAME));
		assertEquals(9, store.getInt(Key.COUNT));
		assertEquals(2.5, store.getDouble(Key.RATIO));
		assertEquals(3.5f, store.getFloat(Key.SIZE));
		assertEquals(1L << 40, store.getLong(Key.TIME));
		assertTrue(store.getBoolean(Key.ON));
		assertArrayEquals(new byte[] { 0, -1, 127 }, store.getByteArray(Key.DATA));
		// A stored value is itself a template: "x/${1}" still takes DIR's default arguments, so
		// ${1} becomes 2.
		store.setProperty(Key.DIR, "x/${1}");
		assertEquals("x/2", store.getString(Key.DIR));
	}

	@ParameterizedTest
	@MethodSource("stores")
	void nullDefaultReadsAsNullUntilAFileIsStored(AbstractPreferences<Key> store) {
		assertNull(store.getString(Key.PATH));
		assertNull(store.getPath(Key.PATH));
		store.setProperty(Key.PATH, new File("some/file"));
		// A stored file reads back as an absolute path, resolved against the working directory.
		assertEquals(new File("some/file").getAbsoluteFile(), store.getPath(Key.PATH));
		store.setProperty(Key.PATH, (File) null);
		assertNull(store.getPath(Key.PATH), "a null file removes the stored one");
	}

	@ParameterizedTest
	@MethodSource("stores")
	void hasKeyRemoveClearAndTheDirtyFlag(AbstractPreferences<Key> store) {
		store.remove(Key.NAME);
		// The dirty flag stays false because nothing was there to remove.
		assertFalse(store.propertiesChanged(), "removing an absent key changes nothing");
		store.setProperty(Key.NAME, "guest");
		assertTrue(store.hasKey(Key.NAME));
		assertTrue(store.propertiesChanged());
		assertEquals("NAME = guest\n", store.toString());
		store.remove(Key.NAME);
		assertFalse(store.hasKey(Key.NAME));
		store.setProperty(Key.COUNT, 1);
		store.clearPreferences();
		assertFalse(store.hasKey(Key.COUNT));
		assertEquals(5, store.getInt(Key.COUNT));
		store.setProperty(Key.RATIO, 1e20);
		store.setProperty(Key.SIZE, Float.POSITIVE_INFINITY);
		assertTrue(store.hasKey(Key.RATIO) && store.hasKey(Key.SIZE), "a new key takes a value of any size");
	}

	@ParameterizedTest
	@MethodSource("stores")
	void textThatDoesNotParseFallsBackToTheDefault(AbstractPreferences<Key> store) {
		// Each typed key gets text that none of the parsers accept, so every read falls back to
		// its default, as assertTypedDefaults checks.
		for (Key key : List.of(Key.COUNT, Key.RATIO, Key.SIZE, Key.TIME, Key.ON, Key.DATA))
			store.setProperty(key, "not *a* value");
		assertTypedDefaults(store);
		// Boolean text is matched ignoring case, so "TRUE" reads as true.
		store.setProperty(Key.ON, "TRUE");
		assertTrue(store.getBoolean(Key.ON));
	}

	@ParameterizedTest
	@MethodSource("stores")
	void propertiesFollowTheStoreBothWays(AbstractPreferences<Key> store) {
		IntegerProperty count = store.intProperty(Key.COUNT);
		count.set(8);
		assertEquals(8, store.getInt(Key.COUNT));
		store.setProperty(Key.COUNT, 11);
		assertEquals(11, count.get());

		List<String> seen = new ArrayList<>();
		StringProperty name = store.stringProperty(Key.NAME);
		name.addListener((o, oldValue, newValue) -> seen.add(newValue));
		store.setProperty(Key.NAME, "ann");
		store.remove(Key.NAME);
		// Removing the key makes the bound property show the default again, so the listener sees
		// "guest" after "ann".
		assertEquals(List.of("ann", "guest"), seen);
	}

	@Test
	void userPreferencesRoundTripThroughAnXmlFile() throws Exception {
		UserPreferences<Key> prefs = userStore();
		setAll(prefs);
		File xml = dir.resolve("user.xml").toFile();
		prefs.saveToFile(xml);
		// Saving to the file clears the dirty flag, and loading from it leaves the flag clear.
		assertFalse(prefs.propertiesChanged());
		prefs.clearPreferences();
		prefs.loadFromFile(xml);
		assertFalse(prefs.propertiesChanged());
		assertEquals(1L << 40, prefs.getLong(Key.TIME));
		assertArrayEquals(new byte[] { 0, -1, 127 }, prefs.getByteArray(Key.DATA));
	}

	@Test
	void resourcePageRoundTripThroughItsFile() throws Exception {
		File file = dir.resolve("round.properties").toFile();
		ResourcePagePreferences<Key> prefs = new ResourcePagePreferences<>(file);
		prefs.setProperty(Key.DATA, new byte[] { 0, -1, 127 });
		prefs.setProperty(Key.NAME, "é = ${0}");
		prefs.save();
		assertFalse(prefs.propertiesChanged());

		ResourcePagePreferences<Key> again = new ResourcePagePreferences<>(file);
		// COUNT is set only in memory, so the load that follows must drop it rather than merge it.
		again.setProperty(Key.COUNT, 3);
		again.load();
		assertFalse(again.propertiesChanged());
		assertFalse(again.hasKey(Key.COUNT), "load replaces what was in memory");
		assertArrayEquals(new byte[] { 0, -1, 127 }, again.getByteArray(Key.DATA));
		// The stored text keeps ${0} as written; passing "x" fills it on read, giving "é = x".
		assertEquals("é = x", again.getString(Key.NAME, "x"));
		assertTrue(again.toString().contains("NAME = é = ${0}\n"));
	}
}
