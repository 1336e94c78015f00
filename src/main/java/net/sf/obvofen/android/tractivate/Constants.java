/*
 * Holds the app's fixed limits, defaults, export codes, format strings, file extensions, content
 * types and intent keys, plus one mutable preference that picks the theme color. setThemeColor
 * must read the shared preferences before getThemeColor reflects them. Until then, or when the
 * stored value is anything but "1", the orange theme is returned.
 */
package net.sf.obvofen.android.tractivate;

import android.content.SharedPreferences;

public class Constants {

	// Max file size
	public final static long MAX_FILE_SIZE = 1048576;
	
	// Stream count
	public final static int STREAM_COUNT = 24;

	// Steps and channel count
	public final static int STEP_COUNT = 16;
	public final static int CHANNEL_COUNT = 8;
	
	// Channel padding
	public final static int CHANNEL_PADDING = 4;

	// Default parameters
	public final static int DEFAULT_TEMPO = 120;
	public final static int MIN_TEMPO = 30;
	public final static int MAX_TEMPO = 300;
	public final static int DEFAULT_VELOCITY = 100;
	public final static float DEFAULT_LEVEL = 0.7f;
	public final static float DEFAULT_PAN = 0.5f;
	
	// Export
	public final static int EXPORT_NATIVE = 0;
	public final static int EXPORT_MIDI = 1;
	public final static int EXPORT_WAVE = 2;
	public final static int EXPORT_WAVE_NONE = 0;
	public final static int EXPORT_WAVE_MIX = 1;
	public final static int EXPORT_WAVE_STEMS = 2;
	public final static int EXPORT_WAVE_STEMS_AND_MIX = 3;
	
	// Messages
	public final static int WAVE_OK = 0;
	/**
	 * Zero means success; failures are negative codes.
	 */
	public final static int WAVE_EMPTY = -1;
	public final static int WAVE_FILE_MISSING = -2;
	
	// Colors
	public final static int COLOR_DISABLED = 0xFF888888;
	/**
	 * Has the same value as COLOR_DISABLED, so the two cannot be told apart by value alone.
	 */
	public final static int COLOR_NEUTRAL = 0xFF888888;
	public final static int COLOR_HIGHLIGHTED = 0xFFFFFFFF;
	
	public final static int COLOR_THEME_ORANGE = 0xFFFF7700;
	public final static int COLOR_THEME_BLUE = 0xFF0099CC;
	
	// File extensions
	public final static String FILE_EXT_NATIVE = ".tra";
	public final static String FILE_EXT_MIDI = ".mid";
	public final static String FILE_EXT_WAVE = ".wav";

	// Export formats
	public final static String EXPORT_NATIVE_TRK = "TRK|%s|%d";
	/**
	 * Pipe-separated record formats for String.format, each line led by a three-letter tag; the
	 * caller's arguments must match the placeholder order and types.
	 */
	public final static String EXPORT_NATIVE_CHN = "CHN|%d|%s|%s|%f|%f|%d|%d|%d";
	public final static String EXPORT_NATIVE_EVN = "EVN|%d|%d";
	public final static String EXPORT_NATIVE_EVE = "EVE|%d|%d|%d|%f|%d|%d";
	
	// Content types
	public final static String CONTENT_TYPE_NATIVE = "text/plain";
	public final static String CONTENT_TYPE_MIDI = "application/octet-stream";
	public final static String CONTENT_TYPE_WAVE = "audio/*";
	
	// File patterns
	public final static String EXPORT_PATTERN_NATIVE = "%s/%s" + FILE_EXT_NATIVE;
	public final static String EXPORT_PATTERN_MIDI = "%s/%s" + FILE_EXT_MIDI;
	public final static String EXPORT_PATTERN_WAVE = "%s/%s" + FILE_EXT_WAVE;
	
	// Intent keys
	public final static String KEY_SOUND_NAME = "KEY_SOUND_NAME";
	public final static String KEY_SOUND_PATH = "KEY_SOUND_PATH";
	public final static String KEY_EXPORT_TYPE = "KEY_EXPORT_TYPE";
	public final static String KEY_EXPORT_WAVE_TYPE = "KEY_EXPORT_WAVE_TYPE";
	public final static String KEY_CHANNEL_NUMBER = "KEY_CHANNEL_NUMBER";
	public final static String KEY_CHANNEL_NUMBER_ALT = "KEY_CHANNEL_NUMBER_ALT";
	public final static String KEY_TRACK_ID = "KEY_TRACK_ID";
	
	// Preferences
	private static String mThemeColor;

	/**
	 * Only the string "1" selects blue. Null (setThemeColor not yet called), "0" or any other
	 * value gives orange.
	 */
	public static int getThemeColor() {
		return (mThemeColor != null && mThemeColor.equals("1")) ? COLOR_THEME_BLUE : COLOR_THEME_ORANGE;
	}

	public static void setThemeColor(SharedPreferences prefs) {
		// Stores the raw string, or "0" when the key is absent; getThemeColor re-reads this field
		// on each call.
		mThemeColor = prefs.getString("prefsThemeColor", "0");
	}
}
