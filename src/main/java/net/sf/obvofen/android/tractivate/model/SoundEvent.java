/*
 * Represents one playing note. Its constructor works out gains once from the channel's and event's
 * pan, level and accent settings. copySamples then hands out the wave's samples block by block,
 * and the getters expose the gains for scaling them. After fadeOut the next call writes a short
 * ramp instead, and isExhausted tells the caller when the event is finished.
 */
package net.sf.obvofen.android.tractivate.model;

import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.Event;
import net.sf.obvofen.android.tractivate.wave.Wave;
import net.sf.obvofen.android.tractivate.wave.WaveUtils;

public class SoundEvent {
	/**
	 * Length in samples of the linear ramp written after fadeOut.
	 */
	private static final int FADE_LENGTH = 100;
	
	private Wave mWave;
	private int mWaveSize;
	private int mWaveOffset;
	
	private int mChannel;
	
	private float mLeftMixLevel;
	private float mRightMixLevel;
	
	private float mMonoStemLevel;
	private float mLeftStemLevel;
	private float mRightStemLevel;
	
	private boolean mFading;
	private boolean mExhausted;
	
	/**
	 * Construct an event for the given wave, channel, and event.
	 */
	public SoundEvent(Channel channel, Event event, Wave wave) {
		mWave = wave;
		mWaveSize = wave.getSampleCount();
		
		mChannel = channel.getNumber();
		
		float channelPan = (event.isPanOverride() ? event.getPan() : channel.getPan());
		float channelPanLeft = WaveUtils.getLeftPanLevel(channelPan);
		float channelPanRight = WaveUtils.getRightPanLevel(channelPan);
		
		boolean eventAccent = event.getAccent();
		
		// Only the mix levels include the playback level, the accented one for accented events;
		// the stem levels below leave it out.
		float channelPlaybackLevel = (eventAccent ? channel.getPlaybackLevelAccented() : channel.getPlaybackLevel());
		
		mLeftMixLevel = channelPanLeft * channelPlaybackLevel;
		mRightMixLevel = channelPanRight * channelPlaybackLevel;
		
		int channelAccent = channel.getAccentLevel();
		
		// Lower stem level of unaccented events when the channel has an accent level
		if(channelAccent != 0 && !eventAccent) {
			// Accent level 50 gives 1/(0.5+1) ≈ 0.667 and 100 gives 0.5; the 100f keeps 50/100
			// from truncating to 0.
			mMonoStemLevel = 1/(channelAccent/100f + 1);
		} else {
			mMonoStemLevel = 1;
		}
		
		mLeftStemLevel = channelPanLeft * mMonoStemLevel;
		mRightStemLevel = channelPanRight * mMonoStemLevel;
	}
	
	/**
	 * Copy wave samples into the buffer, marking the event exhausted when
	 * no more remain or the fade-out has been written.
	 */
	public void copySamples(float[] buffer, int length) {
		if(!mFading) {
			// At most length samples go to the start of buffer; on the last block fewer may be
			// copied, and the rest of buffer is left as it was.
			int samplesRemaining = mWaveSize - mWaveOffset;
			int samplesToCopy = length;
			
			if(samplesToCopy > samplesRemaining) {
				samplesToCopy = samplesRemaining;
			}
			
			System.arraycopy(mWave.getSamples(), mWaveOffset, buffer, 0, samplesToCopy);
			mWaveOffset += samplesToCopy;
			
			if(mWaveOffset >= mWaveSize) {
				mExhausted = true;
			}
		} else {
			// A buffer shorter than FADE_LENGTH gets nothing and the event stays unexhausted, so
			// the fade is tried again on the next call. The ramp scales the sample at the current
			// offset from full level down to 0.01, in steps of 1/100.
			if(length >= FADE_LENGTH) {
				float lastSample = mWave.getSample(mWaveOffset);
				
				for(int i=0; i<FADE_LENGTH; i++) {
					float level = ((float) (FADE_LENGTH - i)) / FADE_LENGTH;
					buffer[i] = lastSample * level;
				}
				
				mExhausted = true;
			}
		}
	}
	
	public int getChannel() {
		return mChannel;
	}
	
	public float getLeftMixLevel() {
		return mLeftMixLevel;
	}
	
	public float getRightMixLevel() {
		return mRightMixLevel;
	}
	
	public float getMonoStemLevel() {
		return mMonoStemLevel;
	}
	
	public float getLeftStemLevel() {
		return mLeftStemLevel;
	}
	
	public float getRightStemLevel() {
		return mRightStemLevel;
	}
	
	public void fadeOut() {
		mFading = true;
	}
	
	public boolean isExhausted() {
		return mExhausted;
	}
}
