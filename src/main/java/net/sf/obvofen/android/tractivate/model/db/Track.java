/*
 * Maps one row of the tracks table, a name and an integer tempo, to an object. The Cursor
 * constructor reads a row, and getValues builds the columns to write without the id. save writes
 * those columns back through DataStore.update to the row whose _ID equals this track's id.
 */
package net.sf.obvofen.android.tractivate.model.db;

import android.content.ContentValues;
import android.database.Cursor;

public class Track {
	public static final String TABLE_NAME = "tracks";
	public static final String _ID = "_id";
	public static final String NAME = "name";
	public static final String TEMPO = "tempo";
	
	public static String getCreateStatement() {
		return String.format(
				"create table %s (%s integer primary key autoincrement, %s text, %s integer);",
				TABLE_NAME,
				_ID,NAME,TEMPO
		);
	}
	
	private long mId;
	private String mName;
	private int mTempo;
	
	/**
	 * The id is set only by the Cursor constructor, so a track built here keeps id 0.
	 */
	public Track(String aName, int aTempo) {
		setName(aName);
		setTempo(aTempo);
	}
	
	public Track(Cursor aCursor) {
		mId = aCursor.getLong(aCursor.getColumnIndex(_ID));
		setName(aCursor.getString(aCursor.getColumnIndex(NAME)));
		setTempo(aCursor.getInt(aCursor.getColumnIndex(TEMPO)));
	}
	
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		
		values.put(NAME, getName());
		values.put(TEMPO, getTempo());
	
		return values;
	}
	
	public long getId() {
		return mId;
	}
	
	public String getName() {
		return mName;
	}
	public void setName(String value) {
		mName = value;
	}
	
	public int getTempo() {
		return mTempo;
	}
	public void setTempo(int value) {
		mTempo = value;
	}
	
	public void save(DataStore aDataStore) {
		aDataStore.update(TABLE_NAME,getValues(),_ID+" = ?",new String[]{String.valueOf(mId)});
	}
}
