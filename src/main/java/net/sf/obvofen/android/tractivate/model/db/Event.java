/*
 * Maps one row of the events table to an object and back: getCreateStatement builds the table from
 * the column-name constants, the Cursor constructor reads a row, getValues produces the values to
 * write, and copyToClipboard hands the note settings to a ClipboardEvent. A row is either a part
 * marker or a played note. A part marker is made by the three-argument constructor with type
 * TYPE_PART and a locked flag. A played note sits at a step and channel and is made with type
 * TYPE_PLAY and the default pan. Booleans are stored as integer 1 or 0 and read back as true for
 * any nonzero value.
 */
package net.sf.obvofen.android.tractivate.model.db;

import android.content.ContentValues;
import android.database.Cursor;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.model.ClipboardEvent;

public class Event {
	/**
	 * Values of the type column; isPart tests for TYPE_PART, and the type can only be set from
	 * inside the class.
	 */
	private static final int TYPE_PART = 0;
	private static final int TYPE_PLAY = 1;
	
	public static final String TABLE_NAME = "events";
	public static final String _ID = "_id";
	public static final String TRACK = "track";
	public static final String PART = "part";
	public static final String STEP = "step";
	public static final String CHANNEL = "channel";
	public static final String TYPE = "type";
	public static final String PAN = "pan";
	public static final String PAN_OVERRIDE = "pan_override";
	public static final String PITCH = "pitch";
	public static final String PITCH_OVERRIDE = "pitch_override";
	public static final String ACCENT = "loop";
	public static final String LOCKED = "locked";
	
	/**
	 * Column order and types follow the format arguments one to one: pan is the only float column,
	 * and _ID is the autoincrementing key that getValues leaves out.
	 */
	public static String getCreateStatement() {
		return String.format(
				"create table %s ("+
				"%s integer primary key autoincrement, "+
				"%s integer, "+
				"%s integer, "+
				"%s integer, "+
				"%s integer, "+
				"%s integer,"+
				"%s float, "+
				"%s integer, "+
				"%s integer, "+
				"%s integer, "+
				"%s integer, "+
				"%s integer"+
				");",
				TABLE_NAME,
				_ID,TRACK,PART,STEP,CHANNEL,TYPE,PAN,PAN_OVERRIDE,PITCH,PITCH_OVERRIDE,ACCENT,LOCKED
		);
	}
	
	private long mId;
	private long mTrackId;
	private int mPartId;
	private int mStep;
	private int mChannel;
	private int mType;
	private float mPan;
	private boolean mPanOverride;
	private int mPitch;
	private boolean mPitchOverride;
	private boolean mAccent;
	private boolean mLocked;
	
	/**
	 * Part marker: step, channel, pan and pitch stay at their field defaults of 0, 0, 0.0 and 0.
	 */
	public Event(long trackId, int partId, boolean locked) {
		setTrackId(trackId);
		setPartId(partId);
		setType(TYPE_PART);
		setLocked(locked);
	}
	
	/**
	 * Play event with no overrides and no accent; pan starts at Constants.DEFAULT_PAN, the same
	 * value that clearing a pan override sets.
	 */
	public Event(long trackId, int partId, int step, int channel) {
		setTrackId(trackId);
		setPartId(partId);
		setStep(step);
		setChannel(channel);
		setType(TYPE_PLAY);
		setPan(Constants.DEFAULT_PAN);
	}
	
	/**
	 * Columns are found by name, so their order in the query doesn't matter, but each one must be
	 * present. setPanOverride and setPitchOverride run after setPan and setPitch, so a row whose
	 * override column is 0 ends up with DEFAULT_PAN or pitch 0 whatever its pan or pitch column
	 * holds.
	 */
	public Event(Cursor cursor) {
		setId(cursor.getLong(cursor.getColumnIndex(_ID)));
		setTrackId(cursor.getLong(cursor.getColumnIndex(TRACK)));
		setPartId(cursor.getInt(cursor.getColumnIndex(PART)));
		setStep(cursor.getInt(cursor.getColumnIndex(STEP)));
		setChannel(cursor.getInt(cursor.getColumnIndex(CHANNEL)));
		setType(cursor.getInt(cursor.getColumnIndex(TYPE)));
		setPan(cursor.getFloat(cursor.getColumnIndex(PAN)));
		setPanOverride((cursor.getInt(cursor.getColumnIndex(PAN_OVERRIDE)) != 0));
		setPitch(cursor.getInt(cursor.getColumnIndex(PITCH)));
		setPitchOverride((cursor.getInt(cursor.getColumnIndex(PITCH_OVERRIDE)) != 0));
		setAccent((cursor.getInt(cursor.getColumnIndex(ACCENT)) != 0));
		setLocked((cursor.getInt(cursor.getColumnIndex(LOCKED)) != 0));
	}
	
	/**
	 * The id is left out so an insert lets the database assign it; booleans become 1 or 0 to suit
	 * the integer columns.
	 */
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		
		values.put(TRACK, getTrackId());
		values.put(PART, getPartId());
		values.put(STEP, getStep());
		values.put(CHANNEL, getChannel());
		values.put(TYPE, getType());
		values.put(PAN, getPan());
		values.put(PAN_OVERRIDE, (isPanOverride() ? 1 : 0));
		values.put(PITCH, getPitch());
		values.put(PITCH_OVERRIDE, (isPitchOverride() ? 1 : 0));
		values.put(ACCENT, (getAccent() ? 1 : 0));
		values.put(LOCKED, (isLocked() ? 1 : 0));
	
		return values;
	}
	
	/**
	 * Copies only the note settings; id, track, part, type and lock state are not carried over.
	 */
	public ClipboardEvent copyToClipboard() {
		return new ClipboardEvent(mStep,mChannel,mPan,mPanOverride,mPitch,mPitchOverride,mAccent);
	}
	
	public long getId() {
		return mId;
	}
	public void setId(long value) {
		mId = value;
	}
	
	public long getTrackId() {
		return mTrackId;
	}
	public void setTrackId(long value) {
		mTrackId = value;
	}
	
	public int getPartId() {
		return mPartId;
	}
	public void setPartId(int value) {
		mPartId = value;
	}
	
	public int getStep() {
		return mStep;
	}
	public void setStep(int value) {
		mStep = value;
	}
	
	public int getChannel() {
		return mChannel;
	}
	public void setChannel(int value) {
		mChannel = value;
	}
	
	private int getType() {
		return mType;
	}
	private void setType(int value) {
		mType = value;
	}
	
	public boolean isPart() {
		return (mType == TYPE_PART);
	}
	
	public float getPan() {
		return mPan;
	}
	public void setPan(float value) {
		mPan = value;
	}
	
	public boolean isPanOverride() {
		return mPanOverride;
	}
	/**
	 * Clearing the override also resets pan to Constants.DEFAULT_PAN; setPan alone does not touch
	 * the flag.
	 */
	public void setPanOverride(boolean value) {
		mPanOverride = value;
		if (!value) {
			mPan = Constants.DEFAULT_PAN;
		}
	}
	
	public int getPitch() {
		return mPitch;
	}
	public void setPitch(int value) {
		mPitch = value;
	}
	
	public boolean isPitchOverride() {
		return mPitchOverride;
	}
	/**
	 * Clearing the pitch override likewise resets pitch to 0.
	 */
	public void setPitchOverride(boolean value) {
		mPitchOverride = value;
		if (!value) {
			mPitch = 0;
		}
	}
	
	public boolean getAccent() {
		return mAccent;
	}
	public void setAccent(boolean value) {
		mAccent = value;
	}
	
	public boolean isLocked() {
		return mLocked;
	}
	public void setLocked(boolean value) {
		mLocked = value;
	}
}
