/*
 * Checks the settings screen opened from the main menu. Each list and checkbox preference rewrites
 * its summary when its value changes. A theme colour picked there shows on the main title once the
 * main screen comes back. The summary helper rebuilds the buffer-size text from the same format
 * strings, so the expected text follows the player's minimum buffer size.
 */
package net.sf.obvofen.android.tractivate;

import static net.sf.obvofen.android.tractivate.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import net.sf.obvofen.android.tractivate.model.SoundPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    @Test
    public void summariesFollowTheValuesAndTheThemeColourShowsOnReturn() {
        TestSupport.mountStorage();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.mainMenuPrefs);
        // The main screen is paused and stopped before the settings screen starts, as when it is
        // covered on a device; restart and resume later replay its return.
        main.pause().stop();
        PreferencesActivity prefs = TestSupport.startNext(main.get());

        ListPreference bufferSize = (ListPreference) prefs.findPreference("prefsPlaybackBufferSize");
        // The starting value is the smallest size, one multiple of the minimum.
        assertEquals(summary(prefs, "small", 1), bufferSize.getSummary().toString());
        bufferSize.setValue("4");
        assertEquals(summary(prefs, "large", 4), bufferSize.getSummary().toString());

        CheckBoxPreference preview = (CheckBoxPreference) prefs.findPreference("prefsPreviewSounds");
        assertEquals(prefs.getString(R.string.prefsPreviewSoundsSummaryTrue), preview.getSummary());
        preview.setChecked(false);
        assertEquals(prefs.getString(R.string.prefsPreviewSoundsSummaryFalse), preview.getSummary());
        CheckBoxPreference quality = (CheckBoxPreference) prefs.findPreference("prefsResamplingQuality");
        quality.setChecked(true);
        assertEquals(prefs.getString(R.string.prefsResamplingQualitySummaryTrue), quality.getSummary());
        CheckBoxPreference stems = (CheckBoxPreference) prefs.findPreference("prefsStemExport");
        stems.setChecked(false);
        assertEquals(prefs.getString(R.string.prefsStemExportSummaryFalse), stems.getSummary());

        ((ListPreference) prefs.findPreference("prefsThemeColor")).setValue("1");
        // Returning runs the main screen's restart, start and resume, and idle then runs any
        // posted work before the title colour is read.
        main.restart().resume();
        idle();
        assertEquals(Constants.COLOR_THEME_BLUE,
                ((TextView) main.get().findViewById(R.id.mainTitle)).getCurrentTextColor());
    }

    private static String summary(PreferencesActivity prefs, String name, int multiple) {
        // bytes is the multiple times the player's minimum buffer. For a minimum of 4096 and
        // multiple 4 that is 16384 bytes, shown as 16 (whole kibibytes) and 92 (16384 / 176.4,
        // truncated).
        int bytes = multiple * SoundPlayer.getMinimumBufferSize();
        String info = prefs.getString(R.string.prefsPlaybackBufferSizeInfo, bytes / 1024, (int) (bytes / 176.4));
        return prefs.getString(R.string.prefsPlaybackBufferSizeSummary, name, info);
    }
}
