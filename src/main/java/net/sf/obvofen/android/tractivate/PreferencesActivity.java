/*
 * Shows the app's settings from the preferences XML and keeps the summary text of four entries in
 * step with their stored values. The public key and default constants name the SharedPreferences
 * entries and the default used when each is read. Summaries are set once in onResume. After that,
 * onSharedPreferenceChanged updates them; it is registered in onResume and unregistered in
 * onPause, so it only reacts while the screen is in the foreground. The buffer-size summary
 * combines the label of the chosen entry with a size and latency worked out from SoundPlayer's
 * minimum buffer size.
 */
package net.sf.obvofen.android.tractivate;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import net.sf.obvofen.android.tractivate.model.SoundPlayer;

public class PreferencesActivity extends PreferenceActivity
                                 implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public final static String THEME_COLOR           = "prefsThemeColor";
    public final static String THEME_COLOR_DEFAULT   = "0";
    
    public final static String RESAMPLING_QUALITY         = "prefsResamplingQuality";
    public final static boolean RESAMPLING_QUALITY_DEFAULT = false;
    
    public final static String PREVIEW_SOUNDS      = "prefsPreviewSounds";
    public final static boolean PREVIEW_SOUNDS_DEFAULT = true;

    public final static String STEM_EXPORT         = "prefsStemExport";
    public final static boolean STEM_EXPORT_DEFAULT    = true;
    
    public final static String PLAYBACK_BUFFER_SIZE         = "prefsPlaybackBufferSize";
    /**
     * Kept as a string because a list preference stores its chosen value as a string;
     * updatePlaybackBufferSize parses it.
     */
    public final static String PLAYBACK_BUFFER_SIZE_DEFAULT = "1";
    
    private SharedPreferences mSharedPreferences;
    
    private CheckBoxPreference mPreviewSounds;
    private CheckBoxPreference mStemExport;
    private ListPreference mPlaybackBufferSize;
    private CheckBoxPreference mResamplingQuality;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setTitle (R.string.mainMenuPrefs);
        addPreferencesFromResource (R.xml.preferences);
        // Uses the screen's own preferences object, so the listener and the getBoolean reads use
        // the same store the widgets write to.
        mSharedPreferences = getPreferenceScreen ().getSharedPreferences ();

        // Each key must match a preference declared in the XML, and the casts assume the XML
        // declares these exact preference types.
        mPlaybackBufferSize = (ListPreference) findPreference (PLAYBACK_BUFFER_SIZE);
        mPreviewSounds = (CheckBoxPreference) findPreference (PREVIEW_SOUNDS);
        mResamplingQuality = (CheckBoxPreference) findPreference (RESAMPLING_QUALITY);
        mStemExport = (CheckBoxPreference) findPreference (STEM_EXPORT);
    }
    
    @Override
    protected void onResume ()
    {
        super.onResume ();
        updatePlaybackBufferSize ();
        updatePreviewSounds ();
        updateResamplingQuality ();
        updateStemExport ();
        // Registered after the first refresh and paired with the unregister call in onPause.
        mSharedPreferences.registerOnSharedPreferenceChangeListener (this);
    }
    
    @Override
    protected void onPause ()
    {
        super.onPause ();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener (this);
    }
    
    @Override
    public void onSharedPreferenceChanged (SharedPreferences prefs, String key)
    {
        // Changes to the theme colour or to any other key fall through without a summary update.
        if (key.equals (PLAYBACK_BUFFER_SIZE))
        {
            updatePlaybackBufferSize ();
        }
        else if (key.equals (PREVIEW_SOUNDS))
        {
            updatePreviewSounds ();
        }
        else if (key.equals (RESAMPLING_QUALITY))
        {
            updateResamplingQuality ();
        }
        else if (key.equals (STEM_EXPORT))
        {
            updateStemExport ();
        }
    }
    
    /**
     * The stored value is a multiplier of SoundPlayer's minimum buffer size. For example, with
     * value "2" and a minimum of 4096 bytes: 8192 bytes, latency (int)(8192 / 176.4) = 46 ms, size
     * 8192 / 1024 = 8 KB. If parsing throws, the info part stays empty and the summary shows only
     * the entry name.
     */
    @SuppressLint("DefaultLocale")
    private void updatePlaybackBufferSize ()
    {
        String bufferSizeName = mPlaybackBufferSize.getEntry ().toString ().toLowerCase ();
        String bufferSizeValue = mPlaybackBufferSize.getValue ();
        String bufferSizeInfo = "";
        try
        {
            int bufferSize = Integer.parseInt (bufferSizeValue);
            bufferSize *= SoundPlayer.getMinimumBufferSize ();      // in bytes
            // The cast truncates the fractional milliseconds.
            int bufferLatency = (int) (bufferSize / 176.4);   // bytes per millisecond
            // Integer division rounds the kilobyte figure down.
            bufferSize /= 1024;
            bufferSizeInfo = getString (R.string.prefsPlaybackBufferSizeInfo, bufferSize, bufferLatency);
        }
        catch (Exception e)
        {
            // ignore
        }
        mPlaybackBufferSize.setSummary (
                getString (R.string.prefsPlaybackBufferSizeSummary, bufferSizeName, bufferSizeInfo));
    }
    
    /**
     * Reading with the declared default lets the summary show the default state before the box has
     * ever been toggled.
     */
    private void updatePreviewSounds ()
    {
        boolean preview = mSharedPreferences.getBoolean (PREVIEW_SOUNDS, PREVIEW_SOUNDS_DEFAULT);
        mPreviewSounds.setSummary (
                preview ? R.string.prefsPreviewSoundsSummaryTrue
                        : R.string.prefsPreviewSoundsSummaryFalse);
    }
    
    private void updateResamplingQuality ()
    {
        boolean highQuality = mSharedPreferences.getBoolean (RESAMPLING_QUALITY, RESAMPLING_QUALITY_DEFAULT);
        mResamplingQuality.setSummary (
                highQuality ? R.string.prefsResamplingQualitySummaryTrue
                            : R.string.prefsResamplingQualitySummaryFalse);
    }
    
    private void updateStemExport ()
    {
        boolean stemExport = mSharedPreferences.getBoolean (STEM_EXPORT, STEM_EXPORT_DEFAULT);
        mStemExport.setSummary (
                stemExport ? R.string.prefsStemExportSummaryTrue
                           : R.string.prefsStemExportSummaryFalse);
    }
}
