/*
 * Maps one channel of a track to a row of the channels table and back. Column names are constants
 * paired with fields: getCreateStatement builds the table, the Cursor constructor reads a row, and
 * getValues gives the columns to write, without _id, so the database assigns the row id. The
 * active flag and the sound load state are kept only in memory and are reset on load and on clear.
 * Playback and pan levels are worked out from the level, the active flag, the accent and the pan.
 */
package net.sf.obvofen.android.tractivate.model.db;

import android.content.ContentValues;
import android.database.Cursor;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.wave.WaveUtils;

public class Channel {

  // Database table name
  public static final String TABLE_NAME = "channels";

  // ID
  public static final String _ID = "_id";
  private long mId;

  // Track containing the channel
  public static final String TRACK = "track";
  private long mTrackId;

  // Channel number
  public static final String NUMBER = "number";
  private int mNumber;

  // Channel name
  public static final String NAME = "name";
  private String mName;

  // Sound path
  public static final String PATH = "path";
  private String mPath;

  // Channel level
  public static final String LEVEL = "level";
  private float mLevel;

  // Channel panorama
  public static final String PAN = "pan";
  private float mPan;

  // Channel pitch
  public static final String PITCH = "pitch";
  private int mPitch;

  // Mono/poly
  public static final String MONOPHONIC = "monophonic";
  private boolean mMonophonic;

  // Play state
  public static final String PLAY_STATE = "play_state";
  private int mPlayState;

  /**
   * shiftPlayState cycles these three states from play to mute to solo and back to play.
   */
  public static final int STATE_PLAY = 0;  // Normal play
  public static final int STATE_SOLO = 1;  // All other channels mute
  public static final int STATE_MUTE = 2;  // Own channel mute

  // Accent level (0 for no accent)
  public static final String ACCENT_LEVEL = "offset";
  private int mAccentLevel;

  // Active flag (inactive channels play at level 0)
  private boolean mActive;

  // Loading state
  private int mLoadState;

  /**
   * A column in the create statement that this class neither reads nor writes.
   */
  public static final String LENGTH = "length";

  // Priority
  public static final String PRIORITY = "priority";


  /**
   * Format fragments and arguments pair up by position, so a new column needs a fragment and an
   * argument at the same place. _id autoincrements, which is why getValues leaves it out.
   */
  public static String getCreateStatement() {
    return String.format("create table %s (" +                // Table name
                             "%s integer primary key autoincrement, " +  // ID
                             "%s integer, " +                // Track
                             "%s integer, " +                // Channel number
                             "%s text, " +                   // Channel name
                             "%s text, " +                   // Sound path
                             "%s float, " +                  // Level
                             "%s float, " +                  // Pan
                             "%s integer, " +                // Pitch
                             "%s integer, " +                // Monophonic
                             "%s integer, " +                // Play state
                             "%s integer, " +                // Accent level
                             "%s integer, " +                // Length
                             "%s integer" +                  // Priority
                         ");",
                         TABLE_NAME, _ID, TRACK, NUMBER, NAME, PATH,
                         LEVEL, PAN, PITCH, MONOPHONIC, PLAY_STATE, ACCENT_LEVEL, LENGTH, PRIORITY);
  }


  /**
   * Channel slot for a track. clear() supplies every default, and mId stays 0 until setId is
   * called.
   */
  public Channel(long trackId, int number) {
    setTrackId(trackId);
    setNumber(number);
    clear();
  }

  /**
   * The cursor must supply every column read here. A NULL accent level is read as 0. A loaded
   * channel always starts active, with its sound not loaded yet.
   */
  public Channel(Cursor dbCursor) {
    // Restore all fields
    setId(dbCursor.getLong(dbCursor.getColumnIndex(_ID)));
    setTrackId(dbCursor.getLong(dbCursor.getColumnIndex(TRACK)));
    setNumber(dbCursor.getInt(dbCursor.getColumnIndex(NUMBER)));
    setName(dbCursor.getString(dbCursor.getColumnIndex(NAME)));
    setPath(dbCursor.getString(dbCursor.getColumnIndex(PATH)));
    setLevel(dbCursor.getFloat(dbCursor.getColumnIndex(LEVEL)));
    setPan(dbCursor.getFloat(dbCursor.getColumnIndex(PAN)));
    setPitch(dbCursor.getInt(dbCursor.getColumnIndex(PITCH)));
    // Booleans are stored as integers, and any non-zero value reads as monophonic.
    setMonophonic(dbCursor.getInt(dbCursor.getColumnIndex(MONOPHONIC)) != 0);
    setPlayState(dbCursor.getInt(dbCursor.getColumnIndex(PLAY_STATE)));
    if (!dbCursor.isNull(dbCursor.getColumnIndex(ACCENT_LEVEL)))
      setAccentLevel(dbCursor.getInt(dbCursor.getColumnIndex(ACCENT_LEVEL)));
    else
      setAccentLevel(0);
    setActive(true);
    setLoadState(Constants.WAVE_EMPTY);
  }

  /**
   * Leaving out _id lets the same values serve both an insert and an update keyed by _id. The
   * monophonic flag is written as 1 or 0; the active flag and the load state are not written.
   */
  public ContentValues getValues() {
    ContentValues values = new ContentValues();
    values.put(TRACK, getTrackId());
    values.put(NUMBER, getNumber());
    values.put(NAME, getName());
    values.put(PATH, getPath());
    values.put(LEVEL, getLevel());
    values.put(PAN, getPan());
    values.put(PITCH, getPitch());
    values.put(MONOPHONIC, isMonophonic() ? 1 : 0);
    values.put(PLAY_STATE, getPlayState());
    values.put(ACCENT_LEVEL, getAccentLevel());
    return values;
  }

  /**
   * Resets the settings to defaults but keeps the id, the track and the number, so the channel
   * stays tied to its row.
   */
  public void clear() {
    setName("");
    setPath("");
    setLevel(Constants.DEFAULT_LEVEL);
    setPan(Constants.DEFAULT_PAN);
    setPitch(0);
    setMonophonic(true);
    setPlayState(STATE_PLAY);
    setAccentLevel(0);
    setActive(true);
    setLoadState(Constants.WAVE_EMPTY);
  }


  public long getId() {
    return mId;
  }

  public void setId(long id) {
    mId = id;
  }

  public long getTrackId() {
    return mTrackId;
  }

  public void setTrackId(long trackId) {
    mTrackId = trackId;
  }

  public int getNumber() {
    return mNumber;
  }

  public void setNumber(int number) {
    mNumber = number;
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getPath() {
    return mPath;
  }

  public void setPath(String path) {
    mPath = path;
  }

  /**
   * True for a null or empty path, meaning no sound is assigned.
   */
  public boolean isPathEmpty() {
    return (mPath == null) || (mPath.length() == 0);
  }

  public float getLevel() {
    return mLevel;
  }

  public void setLevel(float level) {
    mLevel = level;
  }

  /**
   * An inactive channel plays silent whatever its level.
   */
  public float getPlaybackLevel() {
    return mActive ? mLevel : 0;
  }

  /**
   * The accent scales the level by 1 + accent/100: level 0.8 with accent 25 gives 0.8 * 1.25 =
   * 1.0. Accent 0 returns the plain level, and an inactive channel gives 0.
   */
  public float getPlaybackLevelAccented() {
    return !mActive ? 0 : ((mAccentLevel == 0) ? mLevel : (mLevel * (1+(float)mAccentLevel/100)));
  }

  public float getPan() {
    return mPan;
  }

  public void setPan(float pan) {
    mPan = pan;
  }

  public int getPitch() {
    return mPitch;
  }

  public void setPitch(int pitch) {
    mPitch = pitch;
  }

  public boolean isMonophonic() {
    return mMonophonic;
  }

  public void setMonophonic(boolean monophonic) {
    mMonophonic = monophonic;
  }

  public int getPlayState() {
    return mPlayState;
  }

  public void setPlayState(int state) {
    mPlayState = state;
  }

  /**
   * Cycles play, then mute, then solo, then play. Any value outside the three states falls back to
   * play.
   */
  public void shiftPlayState() {
    switch (mPlayState) {
    case STATE_PLAY:
      mPlayState = STATE_MUTE;
      break;
    case STATE_MUTE:
      mPlayState = STATE_SOLO;
      break;
    default:
      mPlayState = STATE_PLAY;
    }
  }

  public int getAccentLevel() {
    return mAccentLevel;
  }

  public void setAccentLevel(int accentLevel) {
    mAccentLevel = accentLevel;
  }

  public void setActive(boolean active) {
    mActive = active;
  }

  public int getLoadState() {
    return mLoadState;
  }

  public void setLoadState(int state) {
    mLoadState = state;
  }

  /**
   * Only WAVE_OK counts as loaded; WAVE_EMPTY and every other state do not.
   */
  public boolean isSoundLoaded() {
    return (mLoadState == Constants.WAVE_OK);
  }

  public boolean isSolo() {
    return (mPlayState == STATE_SOLO);
  }

  public boolean isMute() {
    return (mPlayState == STATE_MUTE);
  }

  /**
   * Scales the level by the left-side pan gain from WaveUtils. Unlike the playback levels, this
   * and getRightPanLevel ignore the active flag and the accent.
   */
  public float getLeftPanLevel() {
    return mLevel * WaveUtils.getLeftPanLevel(mPan);
  }

  public float getRightPanLevel() {
    return mLevel * WaveUtils.getRightPanLevel(mPan);
  }

}
