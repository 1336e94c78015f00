/*
 * SQLite storage for tracks, with their channels and events, in three tables linked by a track
 * column. On first creation it builds the tables and imports two bundled demo tracks. Creating,
 * importing, deleting and saving a track each run in one transaction, so returning before
 * setTransactionSuccessful drops every row written so far. Readers turn rows into Track, Channel
 * and Event objects, and getPartList regroups events under their parts. Each reader closes its
 * cursor in a finally block.
 */
package net.sf.obvofen.android.tractivate.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.InputStream;
import java.util.ArrayList;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.R;
import net.sf.obvofen.android.tractivate.impex.NativeImportReader;
import net.sf.obvofen.android.tractivate.model.ChannelList;
import net.sf.obvofen.android.tractivate.model.Part;
import net.sf.obvofen.android.tractivate.model.PartList;

public class DataStore extends SQLiteOpenHelper {
	
  private Resources mResources;

  public static final String DB_NAME = "appdb";

  /**
   * Passed to the helper. onUpgrade does nothing, so raising this number changes no table.
   */
  public static int DB_VERSION = 1;

	public DataStore(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mResources = context.getResources();
	}

  /**
   * Runs only when the database does not exist yet. The demo imports use the db passed in here
   * rather than calling getWritableDatabase, which the helper refuses during its own creation.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(Track.getCreateStatement());
    db.execSQL(Channel.getCreateStatement());
    db.execSQL(Event.getCreateStatement());
    // Pre-load demo tracks
    importTrackFromResource(db, R.raw.demohardbeat);
    importTrackFromResource(db, R.raw.demoallatc);
  }

  /**
   * Any exception, or an error reported by the reader, skips that demo track without stopping
   * table creation.
   */
  private void importTrackFromResource(SQLiteDatabase db, int resourceId) {
    try {
      // Read the track data
      NativeImportReader imp = new NativeImportReader(new ArrayList<String>());
      InputStream input = mResources.openRawResource(resourceId);
      imp.readFile(input);
      if (!imp.haveError()) {
        // Add the new track to the database
        importTrack(db, imp.getTrack(), imp.getChannels(), imp.getEvents());
      }
    } catch (Exception ex) {
      // Ignore exception
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Nothing to do
  }

  /**
   * Returns the new row id, or -1 when the insert fails.
   */
  public long create(String table, ContentValues data) {
    return getWritableDatabase().insert(table, null, data);
  }

  /**
   * Returns the number of rows changed.
   */
  public int update(String table, ContentValues data, String where, String[] whereValues) {
    SQLiteDatabase db = getWritableDatabase();
    return db.update(table, data, where, whereValues);
  }

  /**
   * Returns the number of rows removed.
   */
  public int delete(String table, String where, String[] whereValues) {
    SQLiteDatabase db = getWritableDatabase();
    return db.delete(table, where, whereValues);
  }

  /**
   * All tracks sorted by name. An empty table gives an empty list.
   */
  public ArrayList<Track> getTracks() {
    final String QUERY = "select * from %s order by %s";
    String query = String.format(QUERY, "tracks", "name");
    SQLiteDatabase db = getReadableDatabase();
    Cursor dbCursor = null;
    ArrayList<Track> tracks = new ArrayList<Track>();
    try {
      dbCursor = db.rawQuery(query, new String[0]);
      while (dbCursor.moveToNext()) {
        tracks.add(new Track(dbCursor));
      }
      return tracks;
    } finally {
      if (dbCursor!=null)
        dbCursor.close();
    }
  }

  /**
   * Names only, in no set order. Column 0 is the single selected column.
   */
  public ArrayList<String> getTrackNames() {
    final String QUERY = "select %s from %s";
    String query = String.format(QUERY, "name", "tracks");
    SQLiteDatabase db = getReadableDatabase();
    Cursor dbCursor = null;
    ArrayList<String> tracks = new ArrayList<String>();
    try {
      dbCursor = db.rawQuery(query, new String[0]);
      while (dbCursor.moveToNext()) {
        tracks.add(dbCursor.getString(0));
      }
    } finally {
      if (dbCursor!=null)
        dbCursor.close();
    }
    return tracks;
  }

  /**
   * Returns null when no track has this id.
   */
  public Track getTrack(long id) {
    final String QUERY = "select * from %s where %s = ?";
    String query = String.format(QUERY, "tracks", "_id");
    SQLiteDatabase db = getReadableDatabase();
    Cursor dbCursor = null;
    Track track = null;
    try {
      dbCursor = db.rawQuery(query, new String[]{String.valueOf(id)});
      if (dbCursor.moveToFirst()) {
        track = new Track(dbCursor);
      }
    } finally {
      if (dbCursor!=null)
        dbCursor.close();
    }
    return track;
  }

  /**
   * Inserts a track with the default tempo, CHANNEL_COUNT default channels numbered from 0, and
   * one unlocked event for part 0. The first insert that returns -1 makes the method return -1
   * without marking success, so endTransaction rolls back the earlier rows. For example, a failure
   * on channel 3 leaves no track and no channels 0 to 2.
   */
  public long createEmptyTrack(String name) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // Create track record
      Track track = new Track(name, Constants.DEFAULT_TEMPO);
      long result = db.insert("tracks", null, track.getValues());
      if (result==-1) return -1;
      long trackId = result;
      // Create channel records
      for (int channelNumber=0; channelNumber<Constants.CHANNEL_COUNT; channelNumber++) {
        Channel channel = new Channel(trackId, channelNumber);
        result = db.insert(Channel.TABLE_NAME, null, channel.getValues());
        if (result==-1) return -1;
      }
      // Create the first part event
      Event event = new Event(trackId, 0, false);
      result = db.insert("events", null, event.getValues());
      if (result==-1) return -1;
      db.setTransactionSuccessful();
      return trackId;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Public entry that discards the success result of the private overload.
   */
  public void importTrack(Track track,
                          ArrayList<Channel> channels,
                          ArrayList<Event> events) {
    SQLiteDatabase db = getWritableDatabase();
    importTrack(db, track, channels, events);
  }

  /**
   * Ids already held by the objects are ignored: the track gets a new id, and each channel and
   * event passed in is changed to point at it before its insert. The first failed insert returns
   * false and rolls back the whole import.
   */
  private boolean importTrack(SQLiteDatabase db,
                              Track track,
                              ArrayList<Channel> channels,
                              ArrayList<Event> events) {
    db.beginTransaction();
    try {
      // Save track to database
      long trackId = db.insert("tracks", null, track.getValues());
      if (trackId==-1) return false;
      // Save channels to database
      for (Channel channel : channels) {
        channel.setTrackId(trackId);
        long channelId = db.insert(Channel.TABLE_NAME, null, channel.getValues());
        if (channelId==-1) return false;
      }
      // Save events to database
      for (Event event : events) {
        event.setTrackId(trackId);
        long eventId = db.insert("events", null, event.getValues());
        if (eventId==-1) return false;
      }
      db.setTransactionSuccessful();
      return true;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Removes the track row and all its channel and event rows together, or none of them if an
   * exception ends the transaction early.
   */
  public void deleteTrack(long id) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // Delete track, channel and event records
      String[] args = new String[] { String.valueOf(id) };
      db.delete("tracks", "_id = ?", args);
      db.delete(Channel.TABLE_NAME, Channel.TRACK + " = ?", args);
      db.delete("events", "track = ?", args);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

	/**
	 * Channels of the track sorted by number. Each starts active with no sound loaded, as the
	 * Channel cursor constructor sets.
	 */
	public ChannelList getChannelList(long trackId) {
		String QUERY = "select * from %s" +
		               " where %s = ?" +
				           " order by %s";
	  String query = String.format(QUERY, Channel.TABLE_NAME, Channel.TRACK, Channel.NUMBER);
		SQLiteDatabase readableDb = getReadableDatabase();
		Cursor dbCursor = null;
		ChannelList channels = new ChannelList();
	  try {
	    dbCursor = readableDb.rawQuery(query, new String[]{String.valueOf(trackId)});
	    while (dbCursor.moveToNext()) {
	      channels.add(new Channel(dbCursor));
	    }
      return channels;
	  } finally {
	    if (dbCursor!=null)
	      dbCursor.close();
	  }
	}

  /**
   * Returns null when no row matches both the track and the channel number.
   */
  public Channel getChannel(long trackId, int channelNumber) {
    String QUERY = "select * from %s" +
                   " where %s = ?" +
                   " and %s = ?";
    String query = String.format(QUERY, Channel.TABLE_NAME, Channel.TRACK, Channel.NUMBER);
    SQLiteDatabase readableDb = getReadableDatabase();
    Cursor dbCursor = null;
    Channel channel = null;
    try {
      dbCursor = readableDb.rawQuery(query, new String[]{
              String.valueOf(trackId), String.valueOf(channelNumber)});
      if (dbCursor.moveToFirst()) {
        channel = new Channel(dbCursor);
      }
    } finally {
      if (dbCursor!=null)
        dbCursor.close();
    }
    return channel;
  }

  /**
   * Rows come ordered by type and then part. A row that is not a part event is attached only when
   * parts.size() already exceeds its part id, so part ids serve as list indexes and must run 0, 1,
   * 2 without gaps. For example, with parts 0 and 1 loaded, an event for part 2 is dropped.
   */
  public PartList getPartList(long trackId) {
    String QUERY = "select * from %s" +
                   " where %s = ?" +
                   " order by %s, %s";
    String query = String.format(QUERY, "events", "track", "type", "part");
    SQLiteDatabase readableDb = getReadableDatabase();
    Cursor dbCursor = null;
    PartList parts = new PartList(trackId);
    try {
      dbCursor = readableDb.rawQuery(query, new String[]{String.valueOf(trackId)});
      while (dbCursor.moveToNext()) {
        Event event = new Event(dbCursor);
        if (event.isPart()) {
          parts.add(new Part(trackId, event.getPartId(), event.isLocked()));
        } else {
          if (event.getPartId() < parts.size()) {
            Part part = parts.get(event.getPartId());
            part.setEvent(event);
          }
        }
      }
      return parts;
    } finally {
      if (dbCursor!=null)
        dbCursor.close();
    }
  }

  /**
   * Same rows and order as getPartList, returned as a flat list with no grouping.
   */
  public ArrayList<Event> getEventList(long trackId) {
    String QUERY = "select * from %s" +
            " where %s = ?" +
            " order by %s, %s";
    String query = String.format(QUERY, "events", "track", "type", "part");
    SQLiteDatabase readableDb = getReadableDatabase();
    Cursor dbCursor = null;
    ArrayList<Event> events = new ArrayList<>();
    try {
      dbCursor = readableDb.rawQuery(query, new String[]{String.valueOf(trackId)});
      while (dbCursor.moveToNext()) {
        Event event = new Event(dbCursor);
        events.add(event);
      }
      return events;
    } finally {
      if (dbCursor!=null)
        dbCursor.close();
    }
  }

	/**
	 * Updates by _id. A channel whose id matches no row changes nothing, and the count of changed
	 * rows is not returned.
	 */
	public void saveChannel(Channel channel) {
		SQLiteDatabase db = getWritableDatabase();
		db.update(Channel.TABLE_NAME,
		          channel.getValues(),
		          Channel._ID + " = ?",
		          new String[]{
		              String.valueOf(channel.getId())
		          });
	}

  /**
   * All updates share one transaction, so an exception during any of them keeps none.
   */
  public void saveChannelList(ChannelList channels) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      for (Channel channel : channels) {
        db.update(Channel.TABLE_NAME,
                  channel.getValues(),
                  Channel._ID + " = ?",
                  new String[]{
                      String.valueOf(channel.getId())
                  });
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Rewrites a whole track. It updates the track and channel rows in place, deletes all the
   * track's events, and inserts new ones from the parts: one part event per part, then each
   * non-null event over STEP_COUNT steps by CHANNEL_COUNT channels. Insert results are not checked
   * here; only an exception before setTransactionSuccessful undoes the delete and the inserts.
   */
  public void saveTrackData(Track track, ChannelList channels, PartList parts) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();;
    try {
      // Update track record
      long trackId = track.getId();
      db.update("tracks",
                track.getValues(),
                "_id = ?",
                new String[] {
                  String.valueOf(trackId)
                });
      // Update channel records
      for (Channel channel : channels) {
        db.update(Channel.TABLE_NAME,
                  channel.getValues(),
                  Channel._ID + " = ?",
                  new String[]{
                      String.valueOf(channel.getId())
                  });
      }
      // Delete event records
      db.delete("events",
                "track = ?",
                new String[] {
                    String.valueOf(trackId)
                });
      // Insert event records
      for (Part part : parts) {
        // Part events are rebuilt from the Part with this track id. Step events are inserted as
        // they are, so their track id comes from the event objects themselves.
        Event partEvent = new Event(trackId, part.getPartId(), part.isLocked());
        db.insert("events", null, partEvent.getValues());
        for (int step=0; step<Constants.STEP_COUNT; step++) {
          for (int channelNumber=0; channelNumber<Constants.CHANNEL_COUNT; channelNumber++) {
            Event event = part.getEvent(step, channelNumber);
            if (event!=null) {
              db.insert("events", null, event.getValues());
            }
          }
        }
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
	}

}
