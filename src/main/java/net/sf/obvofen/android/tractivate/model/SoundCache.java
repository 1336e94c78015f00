/*
 * Supplies the decoded, pitch-converted Wave for a channel, keeping one SoundMap of pitch to Wave
 * per channel so that each wave is built at most once. On a miss it copies the channel's cached
 * pitch-0 wave, or else loads the channel's path from a preset resource or a file, converts it,
 * and stores it under the requested pitch. Keys hold only the pitch, not the path, so clear or
 * clearChannel must run when a channel's sound changes.
 */
package net.sf.obvofen.android.tractivate.model;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.Event;
import net.sf.obvofen.android.tractivate.wave.Wave;
import net.sf.obvofen.android.tractivate.wave.WaveException;
import net.sf.obvofen.android.tractivate.wave.WaveReader;

public class SoundCache {
	/**
	 * Read only at conversion time, so a change reaches waves already cached only after a clear.
	 */
	private boolean mHighQuality;
	
	/**
	 * Indexed directly by channel number, so a number outside 0 to CHANNEL_COUNT-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private SoundMap[] mChannelMaps = new SoundMap[Constants.CHANNEL_COUNT];
	
	public SoundCache() {
		for(int i=0; i<mChannelMaps.length; i++) {
			mChannelMaps[i] = new SoundMap();
		}
	}
	
	public void setHighQuality(boolean highQuality) {
		mHighQuality = highQuality;
	}
	
	public void clear() {
		for(int i=0; i<mChannelMaps.length; i++) {
			clearChannel(i);
		}
	}
	
	public void clearChannel(int channelNumber) {
		mChannelMaps[channelNumber].clear();
	}
	
	public void putWave(int channelNumber, int pitch, Wave wave) {
		mChannelMaps[channelNumber].put(pitch, wave);
	}
	
	public Wave getWave(Resources res, Channel channel) {
		return getWave(res, channel, channel.getPitch());
	}
	
	public Wave getWave(Resources res, Channel channel, Event event) {
		return getWave(res, channel, event.isPitchOverride() ? event.getPitch() : channel.getPitch());
	}
	
	private Wave getWave(Resources res, Channel channel, int pitch) {
		int channelNumber = channel.getNumber();
		Wave wave;
		
		if(mChannelMaps[channelNumber].containsKey(pitch)) {
			wave = mChannelMaps[channelNumber].get(pitch);
		} else {
			// Derive from the unpitched wave if cached, otherwise load it
			if(mChannelMaps[channelNumber].containsKey(0)) {
				wave = new Wave(mChannelMaps[channelNumber].get(0));
			} else {
				// Only the converted wave is stored, so loading for pitch 5 leaves key 0 empty,
				// and a later miss for another pitch reads the path again.
				wave = getWaveFromPath(res, channel.getPath());
			}
			
			// A failed load is not cached, so each later call for this pitch tries again.
			if(wave != null) {
				wave.convertPitch(pitch, mHighQuality);
				putWave(channelNumber, pitch, wave);
			}
		}
		
		return wave;
	}
	
	private Wave getWaveFromPath(Resources res, String path) {
		Wave wave = null;
		
		try {
			if(path.startsWith("@")) {
				int resourceId = PresetSounds.INSTANCE.getResourceIdFromPath(path);
				if(resourceId != -1) {
					AssetFileDescriptor afd = res.openRawResourceFd(resourceId);
					wave = WaveReader.read(afd);
				}
			} else {
				File file = new File(path);
				
				// Files larger than MAX_FILE_SIZE yield null, as do read errors caught below.
				if(file.length() <= Constants.MAX_FILE_SIZE) {
					wave = WaveReader.read(file);
				}
			}
		} catch (WaveException e) {
			
		} catch (IOException e) {
			
		}
		
		return wave;
	}
}
