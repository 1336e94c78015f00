/*
 * Streams 16-bit stereo PCM at 44100 Hz to an AudioTrack from a background thread, pulling each
 * block of samples from a SoundPlayerUpdateListener by player id. play starts that thread only
 * when a listener is set. stop clears a volatile flag that the thread checks between samples, and
 * the thread then stops the track. Started and stopped notices go through a Handler, so the
 * listener hears them on the thread that built the player.
 */
package net.sf.obvofen.android.tractivate.model;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

/**
 * Asynchronous wrapper around AudioTrack to simplify channel update playback.
 */
public class SoundPlayer
		implements Handler.Callback {
	private static final int SAMPLE_RATE = 44100;
	
	private static final int SAMPLE_BYTE_SIZE = 2;
	/**
	 * Staging buffer size in bytes, so it holds 2048 two-byte samples before each write.
	 */
	private static final int SAMPLE_BUFFER_SIZE = 4096;
	
	private static final int MSG_PLAYBACK_STARTED = 0;
	private static final int MSG_PLAYBACK_STOPPED = 1;
	
	private SoundPlayerUpdateListener mUpdateListener;
	private Handler mUpdateHandler;
	
	private AudioTrack mPlaybackTrack;
	private volatile boolean mIsPlaying;
	
	private byte[] mSampleBuffer;
	
	private int mPlayerId;
	
	public SoundPlayer(int bufferCount, int playerId)
			throws Exception {
		
		// Construct update handler
		mPlayerId = playerId;
		// Handler(Callback) binds to the constructing thread's Looper, so the player must be built
		// on a thread that has one, and listener callbacks run there.
		mUpdateHandler = new Handler(this);
		
		if(bufferCount < 1) {
			bufferCount = 1;
		}
		
		// Initialize sample buffer
		mSampleBuffer = new byte[SAMPLE_BUFFER_SIZE];
		
		// Create AudioTrack for playback
		int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) * bufferCount;
		
		// The buffer size is the minimum times bufferCount, which was raised to at least 1, e.g. 3
		// gives three times the minimum bytes.
		mPlaybackTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
		
		// Fail if unable to initialize AudioTrack
		if(!isInitialized()) {
			mPlaybackTrack.release();
			throw new Exception("AudioTrack not initialized");
		}
	}
	
	public void setUpdateListener(SoundPlayerUpdateListener updateListener) {
		mUpdateListener = updateListener;
	}
	
	public boolean isInitialized() {
		return mPlaybackTrack.getState() == AudioTrack.STATE_INITIALIZED;
	}
	
	public void play() {
		// Define playback runnable
		Runnable playbackRunnable = new Runnable() {
			public void run() {
				mPlaybackTrack.play();
				mUpdateHandler.sendEmptyMessage(MSG_PLAYBACK_STARTED);
				
				while(mIsPlaying) {
					// A null block ends playback; the thread falls through to stop the track and
					// post the stopped message.
					long[] samples = mUpdateListener.getSamples(mPlayerId);
					if(samples == null) {
						mIsPlaying = false;
						break;
					}
					
					int outputCount = 0;
					
					for(long sample : samples) {
						if(!mIsPlaying) break;
						
						// Write the low bytes of each sample, flushing when the buffer is full
						for(int j=0; j<SAMPLE_BYTE_SIZE; j++) {
							if(outputCount >= SAMPLE_BUFFER_SIZE) {
								mPlaybackTrack.write(mSampleBuffer, 0, outputCount);
								outputCount = 0;
							}

							// Low byte first: 0x1234 becomes 0x34 then 0x12, and -1 becomes 0xFF
							// 0xFF; bits above the low 16 are dropped, so out-of-range values
							// wrap.
							mSampleBuffer[outputCount] = (byte) (sample & 0x00FFL);
							
							sample = sample >> 8;
							outputCount++;
						}
					}
					
					// If stop came in mid-block, the partial buffer is dropped, not written.
					if(mIsPlaying && outputCount > 0) {
						mPlaybackTrack.write(mSampleBuffer, 0, outputCount);
					}
				}
				
				// Stop AudioTrack playback
				if(isInitialized()) {
					try {
						mPlaybackTrack.stop();
					} catch (Exception e) {
						
					}
				}
				
				mUpdateHandler.sendEmptyMessage(MSG_PLAYBACK_STOPPED);
			}
		};
		
		// Play if not playing already and possible
		if(!mIsPlaying && isInitialized() && mUpdateListener != null) {
			// Set before the thread starts, so a second play() starts no other thread and a stop()
			// made before the thread runs is kept.
			mIsPlaying = true;
			Thread playbackThread = new Thread(playbackRunnable, "Playback Thread");
			playbackThread.start();
		}
	}
	
	public void stop() {
		mIsPlaying = false;
	}
	
	public void release() {
		if(isInitialized()) mPlaybackTrack.release();
	}

	public boolean handleMessage(Message msg) {
		boolean handled = true;
		
		switch(msg.what) {
		case MSG_PLAYBACK_STARTED:
			if(mUpdateListener != null) mUpdateListener.onSoundPlayerStarted(mPlayerId);
			break;
			
		case MSG_PLAYBACK_STOPPED:
			if(mUpdateListener != null) mUpdateListener.onSoundPlayerStopped(mPlayerId);
			break;
			
		default:
			// Returning false lets Handler fall back to its own handleMessage for other codes.
			handled = false;
			break;
		}
		
		return handled;
	}
	
	/**
	 * Bytes for one buffer unit, the figure the constructor multiplies by bufferCount.
	 */
	public static int getMinimumBufferSize() {
		return AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
	}
}
