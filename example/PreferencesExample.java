/*
 * Loads preferences from the properties file named by the first argument, if that file exists, and
 * prints the values it reads, with defaults standing in for absent keys. It then adds one to the
 * run count through its bound property, raises the volume by 0.25, records the file's parent
 * directory and saves. Last, it copies the run count into per-user preferences for this class and
 * exports them to an XML file next to the properties file.
 */
import com.wx.fx.preferences.ResourcePagePreferences;
import com.wx.fx.preferences.UserPreferences;
import com.wx.fx.preferences.properties.PropertyCore;
import com.wx.fx.preferences.properties.UserProperty;

import java.io.File;

import javafx.beans.property.IntegerProperty;

/**
 * Keeps a few preferences in the properties file named on the command line and counts its own runs there. Run it
 * twice on the same file to see the values kept.
 */
public class PreferencesExample {

	enum Key implements UserProperty {
		RUNS(0), VOLUME(0.5), GREETING("Hello ${0}", "world"), LAST_DIR(null);

		private final PropertyCore core;

		Key(Object defaultValue, Object... defaultArgs) {
			this.core = new PropertyCore(defaultValue, defaultArgs);
		}

		@Override
		public String key() {
			// Values are stored under the lowercase enum name, so LAST_DIR is written as last_dir.
			return name().toLowerCase();
		}

		@Override
		public PropertyCore core() {
			return core;
		}
	}

	public static void main(String[] args) throws Exception {
		// The first argument is required; with none, args[0] throws
		// ArrayIndexOutOfBoundsException.
		File file = new File(args[0]);
		ResourcePagePreferences<Key> prefs = new ResourcePagePreferences<>(file);
		// A first run has no file to read, so every key prints its default.
		if (file.exists())
			prefs.load();
		System.out.println("read: runs = " + prefs.getInt(Key.RUNS) + ", volume = " + prefs.getDouble(Key.VOLUME)
				+ ", last dir = " + prefs.getPath(Key.LAST_DIR));
		// GREETING defaults to "Hello ${0}" with "world" as its argument; the second call passes
		// "user" for ${0} instead.
		System.out.println(prefs.getString(Key.GREETING) + ", " + prefs.getString(Key.GREETING, "user"));

		IntegerProperty runs = prefs.intProperty(Key.RUNS);
		runs.set(runs.get() + 1);
		prefs.setProperty(Key.VOLUME, prefs.getDouble(Key.VOLUME) + 0.25);
		prefs.setProperty(Key.LAST_DIR, file.getAbsoluteFile().getParentFile());
		prefs.save();
		System.out.print("saved to " + file + ":\n" + prefs);

		UserPreferences<Key> user = new UserPreferences<>(PreferencesExample.class);
		user.setProperty(Key.RUNS, runs.get());
		File xml = new File(file + ".xml");
		user.saveToFile(xml);
		System.out.print("user preferences, exported to " + xml + ":\n" + user);
	}
}
