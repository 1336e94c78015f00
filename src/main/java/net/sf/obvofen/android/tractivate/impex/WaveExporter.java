/*
 * Renders a stored track to 44.1 kHz, 16-bit WAV files: a stereo mix, one stem per channel that
 * has a sound path, or both. processFile loads the track, channels and parts, loads each channel's
 * sound into a SoundCache, then writes the mix before the stems. Each file is built step by step,
 * and updateSoundCache adds new SoundEvents to the shared mSoundEvents list. The mixer sums those
 * events into one block per step and drops the ones that have run out. Progress is reported once
 * per step, and a cancel between steps deletes the file being written.
 */
package net.sf.obvofen.android.tractivate.impex;

import android.content.res.Resources;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.model.ChannelList;
import net.sf.obvofen.android.tractivate.model.Part;
import net.sf.obvofen.android.tractivate.model.PartList;
import net.sf.obvofen.android.tractivate.model.SoundCache;
import net.sf.obvofen.android.tractivate.model.SoundEvent;
import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.DataStore;
import net.sf.obvofen.android.tractivate.model.db.Event;
import net.sf.obvofen.android.tractivate.model.db.Track;
import net.sf.obvofen.android.tractivate.wave.Wave;

/**
 * Renders a track to 44.1 kHz 16-bit WAV files: wave export type 1 writes the stereo mix, 2 writes one
 * stem per loaded channel, 3 writes both.
 */
public class WaveExporter extends FileProcessor {
	
	/**
	 * Channel value that means "all channels, mix levels". It cannot clash with real channel
	 * numbers, which index mChannels from 0.
	 */
	private static final int STEREO_MIX = -1;
	
	private ChannelList mChannels;
	private PartList mParts;
	private Track mTrack;
	private Resources mResources;
	/**
	 * Sounds still playing. They carry over from step to step and from part to part, and are
	 * cleared before each output file.
	 */
	private ArrayList<SoundEvent> mSoundEvents;

	private SoundCache mSoundCache;
	
	/**
	 * Frames in one step, taken from the tempo. mTrackFrameCount is this times STEP_COUNT times
	 * the number of parts.
	 */
	private int mStepFrameCount;
	private int mTrackFrameCount;
	
	private int mExportWaveType;
	/**
	 * When true, stems are written as mono files using each event's mono stem level. The mix is
	 * always stereo.
	 */
	private boolean mExportMonoStems;
	
	public WaveExporter(Handler updateHandler, Resources resources, DataStore dataStore,
			int exportWaveType, boolean exportMonoStems) {
		super(updateHandler, dataStore);
		mResources = resources;
		mSoundEvents = new ArrayList<SoundEvent>();
		
		mExportWaveType = exportWaveType;
		mExportMonoStems = exportMonoStems;
	}
	
	@Override
	public void processFile(String filename, long trackId) {
		
		// Any missing data stops the export with a failure message before anything is started or
		// written.
		try {
			// get the track
			mTrack = mDataStore.getTrack(trackId);
			if(mTrack == null)
				throw new Exception("invalid track");
			
			// get the list of channels
			mChannels = mDataStore.getChannelList(trackId);
			if(mChannels.size() != Constants.CHANNEL_COUNT)
				throw new Exception("invalid channel count");
			
			// get the list of parts
			mParts = mDataStore.getPartList(trackId);
			if(mParts.size() < 1)
				throw new Exception("invalid part count");
			
		} catch(Exception ex) {
			sendFailedMessage(ex.getMessage());
			return;
		}
		
		// 44100 Hz * 60 s / 4 steps per beat
		mStepFrameCount = 661500 / mTrack.getTempo();
		// At tempo 120, a step is 661500 / 120 = 5512 frames, because integer division drops the
		// .5.
		mTrackFrameCount = mParts.size() * Constants.STEP_COUNT * mStepFrameCount;
		
		try {
			int trackCount = getTrackCount(mChannels);
			int parts = mParts.size();
			int updateMax = trackCount * parts * Constants.STEP_COUNT + 1;
			
			sendStartedMessage(updateMax);
			
			mSoundCache = new SoundCache();
			mSoundCache.setHighQuality(true);
			// Records for each channel with a path whether its wave could be loaded, before any
			// steps are rendered.
			for(Channel c: mChannels)
				if(!c.isPathEmpty())
					c.setLoadState(mSoundCache.getWave(mResources, c) == null ? Constants.WAVE_FILE_MISSING : Constants.WAVE_OK);
			
			sendUpdatedMessage();
			
			boolean success = true;
			if((mExportWaveType == Constants.EXPORT_WAVE_MIX) ||
					(mExportWaveType == Constants.EXPORT_WAVE_STEMS_AND_MIX))
				success = exportMix(filename);
			
			// Stems are only written if the mix, when one was requested, was not cancelled.
			if(success && ((mExportWaveType == Constants.EXPORT_WAVE_STEMS) ||
					(mExportWaveType == Constants.EXPORT_WAVE_STEMS_AND_MIX)))
				success = exportStems(filename);
			
			if(success)
				sendCompletedMessage();
			else
				sendCancelledMessage();
			
		} catch (IOException ex) {
			sendFailedMessage(ex.getMessage());
		}
	}
	
	private boolean exportMix(String filename) throws IOException {
		File exportFile = new File(filename);
		
		// Clearing stops sounds left over from an earlier file from bleeding into this one.
		mSoundEvents.clear();
		boolean success = exportTrack(exportFile, STEREO_MIX);

		// A cancelled render leaves a partial file, so it is deleted.
		if(!success && exportFile.exists())
			exportFile.delete();
		
		return success;
	}
	
	private boolean exportStems(String filename) throws IOException {
		for(Channel c: mChannels) {
			if(c.isPathEmpty())
				continue;
			
			int channel = c.getNumber();
			File exportFile = getStemFile(filename, channel);
			mSoundEvents.clear();
			
			boolean success = exportTrack(exportFile, channel);
			// Stems already finished stay on disk; only the cancelled stem is removed, and no
			// later stems are written.
			if(!success && exportFile.exists()) {
				exportFile.delete();
				return false;
			}
		}
		
		return true;
	}
	
	private boolean exportTrack(File exportFile, int channel) throws IOException {
			
		WaveExportWriter writer = null;
		try {
			// The writer gets the full track frame count before any frames are appended. Returning
			// false inside the loops still closes the writer through finally.
			if((channel == STEREO_MIX) || !mExportMonoStems) {
				writer = new WaveExportWriter(2, 44100, 16, mTrackFrameCount, exportFile);
				writer.open();
				
				for(Part p: mParts)
					if(!exportStereoPart(writer, p, channel))
						return false;
				
			} else {
				writer = new WaveExportWriter(1, 44100, 16, mTrackFrameCount, exportFile);
				writer.open();
				
				for(Part p: mParts)
					if(!exportMonoPart(writer, p, channel))
						return false;
			}
			
		} finally {
			writer.close();
		}
		
		return true;
	}
	
	private boolean exportStereoPart(WaveExportWriter writer, Part p, int channel)
			throws IOException {
		
		boolean mix = (channel == STEREO_MIX);
		
		for(int s = 0; s < Constants.STEP_COUNT; ++s) {
			if(mCancelProcess)
				return false;
			
			// The mix pulls in new events from every channel at this step, while a stem pulls in
			// only its own channel.
			if(mix) {
				for(int c = 0; c < Constants.CHANNEL_COUNT; ++c)
					updateSoundCache(p, c, s);
			} else {
				updateSoundCache(p, channel, s);
			}
			
			// get frames and levels for all sounds; exhausted sounds stay silent
			float[][] soundFrames = new float[mSoundEvents.size()][mStepFrameCount];
			float[][] soundLevels = new float[mSoundEvents.size()][2];
			int soundCount = 0;
			for(SoundEvent se: mSoundEvents) {
				if(!se.isExhausted()) {
					se.copySamples(soundFrames[soundCount], mStepFrameCount);
					
					if(mix) {
						soundLevels[soundCount][0] = se.getLeftMixLevel(); 
						soundLevels[soundCount][1] = se.getRightMixLevel();
					}else{
						soundLevels[soundCount][0] = se.getLeftStemLevel(); 
						soundLevels[soundCount][1] = se.getRightStemLevel();
					}
				}
				
				// The count also advances for exhausted events, so the rows stay lined up with
				// mSoundEvents. Their all-zero rows add silence.
				++soundCount;
			}
			
			// add frames together
			float[] frames = new float[mStepFrameCount * 2];
			for(int i = 0; i < mStepFrameCount; ++i) {
				
				// add each sample to the stereo channels and apply levels
				for(int j = 0; j < soundCount; ++j) {
					// For example, a sample of 0.5 with a left level of 0.8 adds 0.4 to the left
					// output.
					frames[i * 2] += soundFrames[j][i] * soundLevels[j][0];
					frames[i * 2 + 1] += soundFrames[j][i] * soundLevels[j][1];
				}
				
				// clip the result if needed
				if(frames[i * 2] > 1.0f)
					frames[i * 2] = 1.0f;
				else if(frames[i * 2] < -1.0f)
					frames[i * 2] = -1.0f;
				
				if(frames[i * 2 + 1] > 1.0f)
					frames[i * 2 + 1] = 1.0f;
				else if(frames[i * 2 + 1] < -1.0f)
					frames[i * 2 + 1] = -1.0f;
			}
			
			// write the result
			writer.appendFrames(frames, mStepFrameCount);
			
			
			// remove completed sounds
			if(soundCount > 0) {
				// Removal waits until after the step is written. The index only moves on when
				// nothing was removed, so no event is skipped.
				for(int i = 0; i < mSoundEvents.size();) {
					SoundEvent se = mSoundEvents.get(i);
					if(se.isExhausted())
						mSoundEvents.remove(i);
					else
						++i;
				}
			}
			
			sendUpdatedMessage();
		}
		
		return true;
	}
	
	private boolean exportMonoPart(WaveExportWriter writer, Part p, int channel)
			throws IOException {
		
		for(int s = 0; s < Constants.STEP_COUNT; ++s) {
			if(mCancelProcess)
				return false;
			
			updateSoundCache(p, channel, s);
			
			// get frames and levels for all sounds; exhausted sounds stay silent
			float[][] soundFrames = new float[mSoundEvents.size()][mStepFrameCount];
			// Mono path: one level per event and one output sample per frame.
			float[] soundLevels = new float[mSoundEvents.size()];
			int soundCount = 0;
			for(SoundEvent se: mSoundEvents) {
				if(!se.isExhausted()) {
					se.copySamples(soundFrames[soundCount], mStepFrameCount);
					soundLevels[soundCount] = se.getMonoStemLevel();
				}
				
				++soundCount;
			}
			
			// add frames together
			float[] frames = new float[mStepFrameCount];
			for(int i = 0; i < mStepFrameCount; ++i) {
				
				// add each sample and apply levels
				for(int j = 0; j < soundCount; ++j) {
					frames[i] += soundFrames[j][i] * soundLevels[j];
					
					// clip the result if needed
					if(j == (soundCount - 1)) {
						if(frames[i] > 1.0f)
							frames[i] = 1.0f;
						else if(frames[i] < -1.0f)
							frames[i] = -1.0f;
					}
				}
			}
			
			// write the result
			writer.appendFrames(frames, mStepFrameCount);
			
			// remove completed sounds
			if(soundCount > 0) {
				for(int i = 0; i < mSoundEvents.size();) {
					SoundEvent se = mSoundEvents.get(i);
					if(se.isExhausted())
						mSoundEvents.remove(i);
					else
						++i;
				}
			}
			
			sendUpdatedMessage();
		}
		
		return true;
	}
	
	/**
	 * number of output files, used to size the progress range; other wave export types count 0
	 */
	private int getTrackCount(ChannelList channels) {
		// For example, stems plus mix with three channels that have a path gives 3 + 1 = 4.
		int count = 0;
		
		if(mExportWaveType == Constants.EXPORT_WAVE_MIX)
			count = 1;
		else if(mExportWaveType > 1) {
			
			for(Channel c: channels)
				if(!c.isPathEmpty())
					++count;
			
			if(mExportWaveType == Constants.EXPORT_WAVE_STEMS_AND_MIX)
				++count;
		}
		
		return count;
	}
	
	private File getStemFile(String filename, int channel) {
		String ext = ".wav";
		
		String trimmed = filename;
		// The extension is matched case-insensitively. For example, "song.WAV" for channel 0
		// becomes "song_ch1.wav".
		if(trimmed.toLowerCase(Locale.US).endsWith(ext))
			trimmed = trimmed.substring(0, trimmed.length() - ext.length());
		
		String name = String.format(Locale.US, "%s_ch%d%s", trimmed, channel + 1, ext);
		File f = new File(name);
		if(!f.exists())
			return f;
		
		// If that name exists, tries "song_ch1-1.wav" through "song_ch1-100.wav" in order.
		for(int i = 0; i < 100; ++i) {
			name = String.format(Locale.US, "%s_ch%d-%d%s", trimmed, channel + 1, i + 1, ext);
			File f2 = new File(name);
			if(!f2.exists())
				return f2;
		}
		
		// When all 101 names exist, returns the first one, so that file is written over.
		return f;
	}
	
	private void updateSoundCache(Part part, int channelNumber, int step) {
			
			// channelNumber is used both as the index into mChannels and as the event's channel.
			Channel c = mChannels.get(channelNumber);
			if(!c.isSoundLoaded())
				return;
			
			Event event = part.getEvent(step, channelNumber);
			if(event != null) {
				Wave wave = mSoundCache.getWave(mResources, c, event);
				if(wave != null) {
					
					// A monophonic channel fades out the first event on the same channel that is
					// already playing, so only one note sounds at a time.
					if(c.isMonophonic()) {
						int j = mSoundEvents.size();
						for(int i = 0; i < j; ++i) {
							SoundEvent se = mSoundEvents.get(i);
							if(se.getChannel() == channelNumber) {
								se.fadeOut();
								break;
							}
						}
					}
					
					mSoundEvents.add(new SoundEvent(c, event, wave));
				}
			}
		}
}
