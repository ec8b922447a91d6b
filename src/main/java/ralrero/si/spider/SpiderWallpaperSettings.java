/*
 * Shows the wallpaper's settings screen and stores every choice in the shared preferences file
 * that SpiderWallpaper names, where the running engine picks it up.
 */
package ralrero.si.spider;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SpiderWallpaperSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The engine reads and listens to these preferences.
		getPreferenceManager().setSharedPreferencesName(
				SpiderWallpaper.SHARED_PREFS_NAME);
		// Found by name: aapt can't give the xml type the id that R.java holds.
		addPreferencesFromResource(getResources().getIdentifier(
				"spider_settings", "xml", getPackageName()));
	}
}
