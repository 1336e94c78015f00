/*
 * Lets the user edit the sounds of one track's channels and preview the selected one. onResume
 * reads the channel list from the DataStore, disables the controls and decodes each channel's wave
 * on a background thread. That thread posts MSG_LOAD_COMPLETE to a Handler built in onCreate, so
 * the controls are re-enabled on the main thread. Preview is pull-based: the SoundPlayer calls
 * getSamples, which returns the whole selected wave once and stops the player on the next call.
 * onPause saves the channels and releases the player, and mSelectedChannel ties the mixer,
 * buttons, status text and saved state together.
 */
package net.sf.obvofen.android.tractivate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.sf.obvofen.android.tractivate.model.ChannelList;
import net.sf.obvofen.android.tractivate.model.Session;
import net.sf.obvofen.android.tractivate.model.SoundCache;
import net.sf.obvofen.android.tractivate.model.SoundPlayer;
import net.sf.obvofen.android.tractivate.model.SoundPlayerUpdateListener;
import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.DataStore;
import net.sf.obvofen.android.tractivate.view.MixerView;
import net.sf.obvofen.android.tractivate.view.MixerViewUpdateListener;
import net.sf.obvofen.android.tractivate.wave.Wave;

public class SoundActivity extends Activity
                           implements MixerViewUpdateListener, SoundPlayerUpdateListener, Handler.Callback
{
	/**
	 * Sent by the load thread once every channel has a load state; handleMessage acts only on this
	 * id.
	 */
	private static final int MSG_LOAD_COMPLETE = 1;
	
	/**
	 * Maps a clamped sample in -1..1 onto the 16-bit range: 0.5 becomes 16383, since 32767 * 0.5 =
	 * 16383.5 and the long cast truncates.
	 */
	private static final float FLOAT_SCALE = Short.MAX_VALUE;
	
	private ImageButton mPropertiesButton;
	private ImageButton mLoadPresetButton;
	private ImageButton mLoadFileButton;
	private ImageButton mClearButton;
	private ImageButton mPlayButton;

	private TextView mStatusMessage;

	private DataStore mDataStore;
	private ChannelList mChannels;
	
	/**
	 * Zero-based index into mChannels; it starts at 0 and is restored from the saved bundle. The
	 * status message shows it plus one.
	 */
	private int mSelectedChannel;

	private SoundCache mSoundCache;

	private Resources mResources;
	private Handler mUpdateHandler;
	
	private MixerView mMixerView;
	private SoundPlayer mPreviewPlayer;

	/**
	 * Stays false until handleMessage receives MSG_LOAD_COMPLETE; it gates the controls and the
	 * status text.
	 */
	private boolean mChannelsLoaded;
	
	private boolean mIsPlaying;
	/**
	 * One-shot flag set by startPreview and cleared by the first getSamples call, so the following
	 * call stops the player.
	 */
	private boolean mReadPreviewData;
	/**
	 * Read from preferences in onResume before the player is built, because the SoundPlayer
	 * constructor takes it.
	 */
	private int mPlaybackBufferSize;
	
	private long mTrackId;
	
	/**
	 * If either error flag is set, onPause skips the work that needs the missing data or player.
	 */
	private boolean mHaveDataError;
	private boolean mHaveSoundPlayerError;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound);

		// Exit if we have no parameters
		Bundle params = getIntent().getExtras();
		// Without extras there is no track id, so the activity closes before any field is set up.
		if(params == null)
		{
			finish();
			return;
		}
		
		mDataStore = new DataStore(this);
		
		mResources = getResources();
		mUpdateHandler = new Handler(this);
		
		mSoundCache = Session.CURRENT.getSoundCache();

		mMixerView = (MixerView)findViewById(R.id.soundMixerView);

		mStatusMessage = (TextView)findViewById(R.id.soundStatusMessage);

		mPropertiesButton = (ImageButton)findViewById(R.id.soundPropertiesButton);
		mLoadPresetButton = (ImageButton)findViewById(R.id.soundLoadPresetButton);
		mLoadFileButton = (ImageButton)findViewById(R.id.soundLoadFileButton);
		mClearButton = (ImageButton)findViewById(R.id.soundClearButton);
		mPlayButton = (ImageButton)findViewById(R.id.soundPlayButton);
		
		// Bundle.getLong returns 0 when the key is absent.
		mTrackId = params.getLong("KEY_TRACK_ID");
		
		mMixerView.setUpdateListener(this);
		
		mPropertiesButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					stopPreview();
					setProperties();
				}
			}
		);
		
		mLoadPresetButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					stopPreview();
					selectPresetSound();
				}
			}
		);
		
		mLoadFileButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					stopPreview();
					selectFileSound();
				}
			}
		);
		
		mClearButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					stopPreview();
					clearChannel();
				}
			}
		);
		
		// Returning true consumes every touch event, and only ACTION_DOWN starts a preview. The
		// button's pressed look is set by the player callbacks, not by the touch itself.
		mPlayButton.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						startPreview();
					}
					
					return true;
				}
			}
		);
		
		// A fresh start keeps channel 0 selected.
		if(savedInstanceState != null)
		{
			mSelectedChannel = savedInstanceState.getInt("KEY_CHANNEL_NUMBER");
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Points the hardware volume keys at the music stream that the preview plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Runs first because mPlaybackBufferSize must be current before the SoundPlayer below is
		// constructed.
		updatePreferences();
		
		// Load the channels; a track must have exactly 8 of them
		try
		{
			mChannels = mDataStore.getChannelList(mTrackId);
			// A wrong channel count falls into the same catch as a database failure.
			if(mChannels.size() != Constants.CHANNEL_COUNT)
			{
				throw new Exception();
			}
			
			mChannels.resetLoadState();
		}
		catch(Exception e)
		{
			mHaveDataError = true;
			Utils.longToast(SoundActivity.this, R.string.databaseError);
			// mHaveDataError was set just above, so the onPause that follows finish will not save
			// this channel list.
			finish();
			return;
		}
		
		// Start up the sound player
		try
		{
			// A new player is built on every resume because onPause releases the previous one.
			mPreviewPlayer = new SoundPlayer(mPlaybackBufferSize, 0);
			mPreviewPlayer.setUpdateListener(this);
		}
		catch(Exception e)
		{
			mHaveSoundPlayerError = true;
			Utils.longToast(SoundActivity.this, R.string.soundPlayerError);
			finish();
			return;
		}
		
		// Initialize all stuff
		mMixerView.setChannelList(mChannels);
		mMixerView.setSelectedChannel(mSelectedChannel);
		
		// Start up a background load
		mStatusMessage.setText(R.string.loading);
		// The controls stay disabled until the load thread reports back through the handler.
		disableUI();
		
		loadChannels();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// If data loading failed, no player was created on this resume; if player creation failed,
		// there is nothing to stop or release.
		if(mHaveDataError == false)
		{
			saveChannels();
			
			if(mHaveSoundPlayerError == false)
			{
				stopPreview();
				mPreviewPlayer.release();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// It is null when onCreate finished early because there were no extras.
		if(mDataStore != null)
		{
			mDataStore.close();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Keeps the selection across recreation; onCreate reads it back.
		outState.putInt("KEY_CHANNEL_NUMBER", mSelectedChannel);
	}
	
	private void updatePreferences()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Update sound cache parameters
		boolean useHighQuality = preferences.getBoolean("prefsResamplingQuality", false);
		mSoundCache.setHighQuality(useHighQuality);

		// Update playback parameters
		String bufferSize = preferences.getString("prefsPlaybackBufferSize", "1");
		// Integer.parseInt throws NumberFormatException if the stored value is not numeric; the
		// default is "1".
		mPlaybackBufferSize = Integer.parseInt(bufferSize);
	}
	
	private void loadChannels()
	{
		// Decoding runs off the main thread so getWave calls cannot block the UI. The thread
		// writes load states into the shared Channel objects and reports only by message.
		Runnable loadRunner = new Runnable()
		{
			@Override
			public void run()
			{
				// Load states: -1 no sound, -2 load error, 0 loaded
				for(Channel channel : mChannels)
				{
					if(channel.isPathEmpty())
					{
						channel.setLoadState(Constants.WAVE_EMPTY);
						continue;
					}
					
					// A null wave from the cache is recorded as a missing file; a wave that loads
					// marks the channel OK.
					Wave wave = mSoundCache.getWave(mResources, channel);
					channel.setLoadState((wave == null) ? Constants.WAVE_FILE_MISSING : Constants.WAVE_OK);
				}
				
				// The Handler was created on the main thread, so handleMessage runs there.
				mUpdateHandler.sendEmptyMessage(MSG_LOAD_COMPLETE);
			}
		};
		
		Thread thread = new Thread(loadRunner, "Channel Load Thread");
		thread.start();
	}
	
	private void saveChannels()
	{
		try
		{
			mDataStore.saveChannelList(mChannels);
		}
		catch(Exception e)
		{
			Utils.longToast(this, R.string.databaseError);
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Any other message id returns false, so the Handler treats it as unhandled.
		boolean handled = true;
		
		if(msg.what == MSG_LOAD_COMPLETE)
		{
			mChannelsLoaded = true;
			updateUI();
		}
		else
		{
			handled = false;
		}
		
		return handled;
	}
	
	@Override
	public void onChannelChanged(int channelNumber)
	{
		// A new selection stops any preview of the old channel and refreshes everything. A repeat
		// report for the same channel only refreshes the status text.
		if(mSelectedChannel != channelNumber)
		{
			mSelectedChannel = channelNumber;
			stopPreview();
			updateUI();
		}
		else
		{
			updateStatusMessage();
		}
	}

	@Override
	public void onSoundPlayerStarted(int playerId)
	{
		mIsPlaying = true;
		mPlayButton.setPressed(true);
	}

	@Override
	public void onSoundPlayerStopped(int playerId)
	{
		mIsPlaying = false;
		mPlayButton.setPressed(false);
	}

	/**
	 * Player callback. The first call after startPreview returns the selected wave as interleaved
	 * stereo 16-bit values. Every later call stops the player and returns null, so each press
	 * plays the sound once.
	 */
	@Override
	public long[] getSamples(int playerId)
	{
		long[] audio = null;
		
		if(mReadPreviewData)
		{
			mReadPreviewData = false;
			
			Channel channel = getSelectedChannel();
			
			Wave wave = mSoundCache.getWave(mResources, channel);
			if(wave != null)
			{
				// Apply panning and level
				float leftLevel = channel.getLeftPanLevel();
				float rightLevel = channel.getRightPanLevel();
				
				float[] samples = wave.getSamples();
				
				int frameCount = wave.getFrameCount();
				// Interleaved left/right pairs: a 100-frame wave yields 200 entries, with the left
				// sample at even indices.
				audio = new long[frameCount * 2];
				
				for(int i = 0; i < frameCount; i++)
				{
					// The mono sample is scaled by each side's pan level. For example, 0.8 with a
					// left level of 1.5 gives 1.2, which is clamped to 1.0 and written as 32767.
					float leftSample = samples[i] * leftLevel;
					float rightSample = samples[i] * rightLevel;
					
					// Clamp value
					if(leftSample > 1.0f)
					{
						leftSample = 1.0f;
					}
					else if(leftSample < -1.0f)
					{
						leftSample = -1.0f;
					}
					
					if(rightSample > 1.0f)
					{
						rightSample = 1.0f;
					}
					else if(rightSample < -1.0f)
					{
						rightSample = -1.0f;
					}
					
					// Update output
					audio[i * 2] = (long)(FLOAT_SCALE * leftSample);
					audio[i * 2 + 1] = (long)(FLOAT_SCALE * rightSample);
				}
			}
		}
		else
		{
			// Stop preview.
			mPreviewPlayer.stop();
		}
		
		// Null is also returned when the cache yields no wave, even though the read flag was
		// already cleared.
		return audio;
	}

	private void startPreview()
	{
		// Prevents restarting a preview that is already playing and ignores channels whose sound
		// did not load.
		if((mIsPlaying == false) && getSelectedChannel().isSoundLoaded())
		{
			mReadPreviewData = true;
			mPreviewPlayer.play();
		}
	}
	
	private void stopPreview()
	{
		// mIsPlaying follows the player's started and stopped callbacks, so stop is only sent to a
		// running player.
		if(mIsPlaying)
		{
			mPreviewPlayer.stop();
		}
	}
	
	private Channel getSelectedChannel()
	{
		// Relies on mSelectedChannel being within the list's CHANNEL_COUNT entries.
		return mChannels.get(mSelectedChannel);
	}
	
	private void disableUI()
	{
		mMixerView.setEnabled(false);

		mPropertiesButton.setEnabled(false);
		mLoadPresetButton.setEnabled(false);
		mLoadFileButton.setEnabled(false);
		mClearButton.setEnabled(false);
		mPlayButton.setEnabled(false);
	}
	
	private void updateUI()
	{
		mMixerView.invalidate();
		updateButtons();
		updateStatusMessage();
	}
	
	private void updateButtons()
	{
		Channel selectedChannel = getSelectedChannel();
		boolean selectedChannelLoaded = selectedChannel.isSoundLoaded();
		
		mMixerView.setEnabled(mChannelsLoaded);
		
		mPropertiesButton.setEnabled(mChannelsLoaded && selectedChannelLoaded);
		mLoadPresetButton.setEnabled(mChannelsLoaded);
		// Picking a file also requires external storage to be available.
		mLoadFileButton.setEnabled(Utils.haveExternalStorage() && mChannelsLoaded);
		// Clear depends on a stored path, not on a successful load, so a channel whose file is
		// missing can still be cleared.
		mClearButton.setEnabled(mChannelsLoaded && (selectedChannel.isPathEmpty() == false));
		mPlayButton.setEnabled(mChannelsLoaded && selectedChannelLoaded);
	}
	
	private void updateStatusMessage()
	{
		if(mChannelsLoaded)
		{
			Channel channel = getSelectedChannel();
			
			// Converts the level fraction to a whole percentage by truncation: 0.756 shows as 75.
			int level = (int)(channel.getLevel() * 100.0f);
			float pan = channel.getPan();
			int pitch = channel.getPitch();
			
			String panString = null;
			// The exact comparison works for slider values, since progress 10 divided by 20 gives
			// exactly 0.5.
			if(pan == 0.5f)
			{
				panString = "C";
			}
			else if(pan < 0.5f)
			{
				panString = "L";
			}
			else
			{
				panString = "R";
			}
			
			String name = channel.getName();
			if(name.length() == 0)
			{
				name = getString(R.string.noSound);
			}
			else if(pitch != 0)
			{
				name = getString(R.string.nameAndPitch, name, pitch);
			}
			
			String monophonic = channel.isMonophonic() ? " M :" : "";
			
			// Shows the channel number one-based: index 0 appears as channel 1.
			mStatusMessage.setText(getString(R.string.soundStatusMessage, mSelectedChannel + 1, level, panString, monophonic, name));
		}
	}
	
	private void setProperties()
	{
		final Channel channel = getSelectedChannel();
		
		float initialPan = channel.getPan();
		final int initialPitch = channel.getPitch();
		int initialAccent = channel.getAccentLevel();
		
		ScrollView layout = (ScrollView)getLayoutInflater().inflate(R.layout.sound_properties_dialog, null);
		
		final TextView panText = (TextView)layout.findViewById(R.id.soundPropertiesPanText);
		final SeekBar panSlider = (SeekBar)layout.findViewById(R.id.soundPropertiesPanSlider);

		final TextView pitchText = (TextView)layout.findViewById(R.id.soundPropertiesPitchText);
		final SeekBar pitchSlider = (SeekBar)layout.findViewById(R.id.soundPropertiesPitchSlider);

		final TextView accentText = (TextView)layout.findViewById(R.id.soundPropertiesAccentText);
		final SeekBar accentSlider = (SeekBar)layout.findViewById(R.id.soundPropertiesAccentSlider);

		final CheckBox monophonic = (CheckBox)layout.findViewById(R.id.soundPropertiesMonophonic);

		// Pan slider runs 0..20, pitch slider is offset by 12 semitones
		panText.setText(getPanValueString(initialPan));
		// Pan 0.25 becomes progress 5; onProgressChanged converts progress back by dividing by 20.
		panSlider.setProgress((int)(20.0f * initialPan));
		panSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					panText.setText(getPanValueString(progress/20.0f));
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			}
		);

		pitchText.setText(getPitchValueString(initialPitch));
		// Pitch -3 is shown as progress 9, and the OK handler subtracts 12 again.
		pitchSlider.setProgress(initialPitch + 12);
		pitchSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					pitchText.setText(getPitchValueString(progress - 12));
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			}
		);
		
		accentText.setText(getAccentValueString(initialAccent));
		// The accent level is used directly as the slider progress.
		accentSlider.setProgress(initialAccent);
		accentSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					accentText.setText(getAccentValueString(progress));
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			}
		);
		
		monophonic.setChecked(channel.isMonophonic());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.propertiesTitle);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// If the pitch changed, it is set and the cache is asked for the wave straight
					// away, so the wave for the new pitch is requested from the cache before the
					// next preview.
					int newPitch = pitchSlider.getProgress() - 12;

					if(channel.getPitch() != newPitch)
					{
						channel.setPitch(newPitch);
						mSoundCache.getWave(mResources, channel);
					}
					
					// Progress 13 gives pan 0.65, which the status message shows as R.
					channel.setPan(panSlider.getProgress() / 20.0f);
					channel.setPitch(newPitch);
					channel.setAccentLevel(accentSlider.getProgress());
					channel.setMonophonic(monophonic.isChecked());
					
					// Only the status text is refreshed; the channel's load state and the buttons
					// are unchanged.
					updateStatusMessage();
				}
			}
		);
		// Cancel only dismisses the dialog, and the slider values are discarded.
		builder.setNegativeButton(R.string.cancel, null);
		builder.setView(layout);
		builder.show();
	}

	private void selectPresetSound()
	{
		Intent intent = new Intent(this, SoundPickerActivity.class);
		
		// Opening the picker pauses this activity, which saves the channels; on return, onResume
		// reloads them from the DataStore.
		intent.putExtra("KEY_TRACK_ID", mTrackId);
		intent.putExtra("KEY_CHANNEL_NUMBER", mSelectedChannel);
		intent.putExtra("KEY_SOUND_NAME", getInitialSoundName());
		
		startActivity(intent);
	}
	
	private void selectFileSound()
	{
		Intent intent = new Intent(this, SoundFilePickerActivity.class);
		
		intent.putExtra("KEY_TRACK_ID", mTrackId);
		intent.putExtra("KEY_CHANNEL_NUMBER", mSelectedChannel);
		intent.putExtra("KEY_SOUND_PATH", getInitialSoundPath());
		
		startActivity(intent);
	}
	
	private void clearChannel()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.soundClear);
		builder.setMessage(R.string.soundClearMessage);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					Channel channel = getSelectedChannel();
					
					channel.clear();
					// Drops the cached wave for this channel number so a later sound on this
					// channel does not reuse it.
					Session.CURRENT.clearSoundCache(channel.getNumber());
					
					updateUI();
				}
			}
		);
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	private String getPanValueString(float value)
	{
		// 0.5 is centre, and anything above or below it reads as right or left.
		return (value > 0.5f) ? getString(R.string.propertiesPanMessageRight) :
			   ((value < 0.5f) ? getString(R.string.propertiesPanMessageLeft) : getString(R.string.propertiesPanMessageCenter));
	}

	private String getPitchValueString(int value)
	{
		// Plus or minus one semitone uses the singular string; every other nonzero value uses the
		// plural.
		return (value == 0) ? getString(R.string.propertiesPitchMessageNone) :
			   ((value == 1) || (value == -1) ? getString(R.string.propertiesPitchMessageSingular, value) : getString(R.string.propertiesPitchMessagePlural, value));
	}

	private String getAccentValueString(int value)
	{
		return (value == 0) ? getString(R.string.propertiesAccentNone) :
			getString(R.string.propertiesAccentLevel, value);
	}
	
	private String getInitialSoundName()
	{
		// An empty channel name falls back to the last sound name chosen in this session as the
		// picker's starting point.
		String soundName = getSelectedChannel().getName();
		if(soundName.length() == 0)
		{
			soundName = Session.CURRENT.getLastSoundNameSelected();
		}
		
		return soundName;
	}

	private String getInitialSoundPath()
	{
		// Works like getInitialSoundName but uses the channel's file path and the session's last
		// chosen path.
		String soundPath = getSelectedChannel().getPath();
		if(soundPath.length() == 0)
		{
			soundPath = Session.CURRENT.getLastSoundPathSelected();
		}
		
		return soundPath;
	}
}
