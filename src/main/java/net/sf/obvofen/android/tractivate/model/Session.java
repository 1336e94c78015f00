/*
 * Keeps in-memory state that lasts only while the process runs: one shared SoundCache, a loop flag
 * and loop data for each track id, and the last chosen sound name and path. None of it is written
 * out here, so it starts empty each time the process starts.
 */
package net.sf.obvofen.android.tractivate.model;

import java.util.HashMap;

/**
 * Singleton object containing a one-off "session" to store temporary
 * variables.
 */
public enum Session {
	CURRENT;
	
	private SoundCache mSoundCache;
	
	private HashMap<Long, Boolean> mSessionLoopState;
	
	private HashMap<Long, TrackLoopData> mSessionLoopData;
	
	private String mLastSoundNameSelected;
	
	private String mLastSoundPathSelected;
	
	private Session() {
		mSoundCache = new SoundCache();
		mSessionLoopState = new HashMap<Long, Boolean>();
		mSessionLoopData = new HashMap<Long, TrackLoopData>();
		// Empty strings, so the getters return "" rather than null until a setter stores something
		// else.
		mLastSoundNameSelected = "";
		mLastSoundPathSelected = "";
	}
	
	public SoundCache getSoundCache() {
		return mSoundCache;
	}
	
	public void clearSoundCache() {
		mSoundCache.clear();
	}
	
	/**
	 * The channel number is used directly as a SoundCache channel index, so it must be 0 to 7.
	 */
	public void clearSoundCache(int channelNumber) {
		mSoundCache.clearChannel(channelNumber);
	}
	
	/**
	 * A track with no stored flag reads as false, and the boxed value is unboxed only after
	 * containsKey confirms an entry.
	 */
	public boolean getLoopState(long trackId) {
		boolean loop = false;
		
		if(mSessionLoopState.containsKey(trackId)) {
			loop = mSessionLoopState.get(trackId);
		}
		
		return loop;
	}
	
	public void putLoopState(long trackId, boolean loop) {
		mSessionLoopState.put(trackId, loop);
	}
	
	/**
	 * Returns null, not a default object, for a track never passed to putLoopData.
	 */
	public TrackLoopData getLoopData(long trackId) {
		TrackLoopData loopData = null;
		
		if(mSessionLoopData.containsKey(trackId)) {
			loopData = mSessionLoopData.get(trackId);
		}
		
		return loopData;
	}
	
	/**
	 * An existing TrackLoopData is updated in place, so an object a caller got earlier from
	 * getLoopData sees the new values; a new track id gets a fresh object.
	 */
	public void putLoopData(long trackId, int loopState, int loopStart, int loopEnd) {
		if(mSessionLoopData.containsKey(trackId)) {
			TrackLoopData loopData = mSessionLoopData.get(trackId);
			
			loopData.setLoopState(loopState);
			loopData.setLoopFirstPart(loopStart);
			loopData.setLoopLastPart(loopEnd);
		} else {
			TrackLoopData loopData = new TrackLoopData();
			
			loopData.setLoopState(loopState);
			loopData.setLoopFirstPart(loopStart);
			loopData.setLoopLastPart(loopEnd);
			
			mSessionLoopData.put(trackId, loopData);
		}
	}
	
	public String getLastSoundNameSelected() {
		return mLastSoundNameSelected;
	}
	
	public void setLastSoundNameSelected(String name) {
		mLastSoundNameSelected = name;
	}
	
	public String getLastSoundPathSelected() {
		return mLastSoundPathSelected;
	}
	
	public void setLastSoundPathSelected(String path) {
		mLastSoundPathSelected = path;
	}
}
