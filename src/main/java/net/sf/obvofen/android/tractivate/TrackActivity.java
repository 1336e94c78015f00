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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import net.sf.obvofen.android.tractivate.model.ChannelList;
import net.sf.obvofen.android.tractivate.model.Clipboard;
import net.sf.obvofen.android.tractivate.model.EventListAdapter;
import net.sf.obvofen.android.tractivate.model.EventListItem;
import net.sf.obvofen.android.tractivate.model.Part;
import net.sf.obvofen.android.tractivate.model.PartList;
import net.sf.obvofen.android.tractivate.model.Session;
import net.sf.obvofen.android.tractivate.model.SoundCache;
import net.sf.obvofen.android.tractivate.model.SoundEvent;
import net.sf.obvofen.android.tractivate.model.SoundPlayer;
import net.sf.obvofen.android.tractivate.model.SoundPlayerUpdateListener;
import net.sf.obvofen.android.tractivate.model.TrackLoopData;
import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.DataStore;
import net.sf.obvofen.android.tractivate.model.db.Event;
import net.sf.obvofen.android.tractivate.model.db.Track;
import net.sf.obvofen.android.tractivate.view.ChannelControlView;
import net.sf.obvofen.android.tractivate.view.ChannelControlViewUpdateListener;
import net.sf.obvofen.android.tractivate.view.ComposerView;
import net.sf.obvofen.android.tractivate.view.ComposerViewUpdateListener;
import net.sf.obvofen.android.tractivate.view.MixerView;
import net.sf.obvofen.android.tractivate.view.MixerViewUpdateListener;
import net.sf.obvofen.android.tractivate.wave.Wave;

/**
 * Activity for displaying and editing tracks
 */
public class TrackActivity extends Activity
	implements MixerViewUpdateListener, ChannelControlViewUpdateListener,
		ComposerViewUpdateListener, SoundPlayerUpdateListener, Handler.Callback {

	private static final float FLOAT_SCALE = 32767.0f;

	private static final String KEY_ACTIVE_VIEW = "KEY_ACTIVE_VIEW";
	private static final int VIEW_COMPOSER = 0;
	private static final int VIEW_MIXER = 1;
	private static final int VIEW_EVENTLIST = 2;

	private static final String KEY_LOOP_STATE = "KEY_LOOP_STATE";
	private static final int LOOP_STATE_NONE = 0;
	private static final int LOOP_STATE_ONE = 1;
	private static final int LOOP_STATE_ALL = 2;

	private static final int PLAYBACK_PLAYER = 0;
	private static final int PREVIEW_PLAYER = 1;

	private static final String KEY_SELECTED_PART = "KEY_SELECTED_PART";

	private static final int TEMPO_SCALE_OFFSET = 30;
	private static final int TEMPO_SCALE_MAX = 270;
	
	private static final int MSG_LOAD_COMPLETE = 1;
	private static final int MSG_PLAYBACK_UPDATE = 2;

	private DataStore mDataStore;
	private boolean mHaveDataError;
	private boolean mHaveSoundPlayerError;
	private boolean mResetPlaybackState;

	private SoundCache mSoundCache;
	private boolean mPlayPreviewSounds;
	private int mPlaybackBufferSize;

	private Resources mResources;
	private Handler mUpdateHandler;
	private long mTrackId;
	private Track mTrack;
	private PartList mParts;
	private ChannelList mChannels;
	private int mSelectedChannelNumber;
	private int mCurrentPart;
	private int mCurrentStep;
	private boolean mIsPlaying;
	private int mLoopState;
	private int mLoopFirstPart;
	private int mLoopLastPart;
	private TextView mStatusMessage;
	private ViewFlipper mViewFlipper;

	private MixerView mMixerView;
	private ChannelControlView mChannelControlView;
	private ComposerView mComposerView;
	private ListView mEventListView;
	private EventListAdapter mEventListAdapter;
	private ArrayList<EventListItem> mEventListData;
	private TextView mEventListMessage;

	private SoundPlayer mPlaybackPlayer;
	private int mStepFrameCount;
	private ArrayList<SoundEvent> mPlaybackEvents;

	private SoundPlayer mPreviewPlayer;
	private boolean mReadPreviewData;
	private int mPreviewChannelNumber;

	private int mInitialView;

	private ImageButton mAddButton;
	private ImageButton mDeleteButton;
	private ImageButton mShiftLeftButton;
	private ImageButton mShiftRightButton;
	private ImageButton mClearButton;
	private ImageButton mCopyButton;
	private ImageButton mPasteButton;
	private ImageButton mFirstButton;
	private ImageButton mPreviousButton;
	private ImageButton mPlayButton;
	private ImageButton mNextButton;
	private ImageButton mLastButton;
	private ImageButton mSoundEditorButton;
	private ImageButton mTempoButton;
	private ImageButton mLoopButton;
	private ImageButton mToggleMixerButton;
	private ImageButton mToggleEventListButton;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.track);

		// Get the track launch parameters
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			// Without extras there is no track id. Finishing here means onResume does not run, and
			// onDestroy copes with the null mDataStore.
			finish();
			return;
		}

		mDataStore = new DataStore(this);
		mUpdateHandler = new Handler(this);
		mResources = getResources();

		mSoundCache = Session.CURRENT.getSoundCache();
		mMixerView = (MixerView) findViewById(R.id.trackMixerView);
		mChannelControlView = (ChannelControlView) findViewById(R.id.trackChannelControlView);
		mComposerView = (ComposerView) findViewById(R.id.trackComposerView);
		mEventListMessage = (TextView) findViewById(R.id.trackEventListMessage);
		mEventListView = (ListView) findViewById(R.id.trackEventListView);
		mViewFlipper = (ViewFlipper) findViewById(R.id.trackViewFlipper);
		mStatusMessage = (TextView) findViewById(R.id.trackStatusMessage);
		mAddButton = (ImageButton) findViewById(R.id.trackAdd);
		mDeleteButton = (ImageButton) findViewById(R.id.trackDelete);
		mShiftLeftButton = (ImageButton) findViewById(R.id.trackShiftLeft);
		mShiftRightButton = (ImageButton) findViewById(R.id.trackShiftRight);
		mCopyButton = (ImageButton) findViewById(R.id.trackCopy);
		mPasteButton = (ImageButton) findViewById(R.id.trackPaste);
		mClearButton = (ImageButton) findViewById(R.id.trackClear);
		mFirstButton = (ImageButton) findViewById(R.id.trackFirst);
		mPreviousButton = (ImageButton) findViewById(R.id.trackPrevious);
		mPlayButton = (ImageButton) findViewById(R.id.trackPlay);
		mNextButton = (ImageButton) findViewById(R.id.trackNext);
		mLastButton = (ImageButton) findViewById(R.id.trackLast);
		mTempoButton = (ImageButton) findViewById(R.id.trackTempo);
		mLoopButton = (ImageButton) findViewById(R.id.trackLoop);
		mSoundEditorButton = (ImageButton) findViewById(R.id.trackSoundEditor);
		mToggleEventListButton = (ImageButton) findViewById(R.id.trackToggleEventList);
		mToggleMixerButton = (ImageButton) findViewById(R.id.trackToggleMixer);

		mTrackId = extras.getLong("KEY_TRACK_ID");

		mMixerView.setUpdateListener(this);
		mMixerView.setShowPlaybackLevel(true);
		mMixerView.setShowSelectedChannel(false);
		mComposerView.setUpdateListener(this);
		mChannelControlView.setUpdateListener(this);
		mEventListData = new ArrayList<EventListItem>();

		mInitialView = VIEW_COMPOSER;
		mResetPlaybackState = true;

		// Create the event handlers for each view sub-object
		mAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCurrentPart = mParts.addPart(mCurrentPart);
				updateUI();
			}
		});

		mDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deletePart();
			}
		});

		mShiftLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCurrentPart = mParts.shiftPartLeft(mCurrentPart);
				updateUI();
			}
		});

		mShiftRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCurrentPart = mParts.shiftPartRight(mCurrentPart);
				updateUI();
			}
		});

		mCopyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Part part = mParts.get(mCurrentPart);
				Clipboard.INSTANCE.copy(part);
				updateEditButtonState();
			}
		});

		mPasteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Part part = mParts.get(mCurrentPart);
				Clipboard.INSTANCE.paste(part);
				updateUI();
			}
		});

		mClearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearPart();
			}
		});

		mFirstButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCurrentPart = 0;
				updateUI();
			}
		});

		mPreviousButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrentPart > 0)
					mCurrentPart--;
				updateUI();
			}
		});
		mPreviousButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Jumps back ten parts, stopping at the first.
				mCurrentPart -= 10;
				if (mCurrentPart < 0)
					mCurrentPart = 0;
				// Clears the pressed look left behind by the long press.
				mPreviousButton.setPressed(false);
				updateUI();
				return true;
			}
		});

		mPlayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIsPlaying)
					stopPlayback();
				else
					startPlayback();
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// There is no bound here. The button is disabled on the last part by
				// updateNavigationButtonState.
				mCurrentPart++;
				updateUI();
			}
		});
		mNextButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				int partCount = mParts.size();
				// Jumps ahead ten parts, stopping at the last.
				mCurrentPart += 10;
				if (mCurrentPart >= partCount)
					mCurrentPart = partCount - 1;
				mNextButton.setPressed(false);
				updateUI();
				return true;
			}
		});

		mLastButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCurrentPart = mParts.size() - 1;
				updateUI();
			}
		});

		mTempoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTempo();
			}
		});

		mLoopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cycles through none, one and all, then back to none.
				mLoopState++;
				if (mLoopState > LOOP_STATE_ALL)
					mLoopState = LOOP_STATE_NONE;
				updateUI();
			}
		});

		mSoundEditorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSoundEditor(mTrackId);
			}
		});

		mToggleEventListButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleEventListView();
			}
		});

		mToggleMixerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleMixerView();
			}
		});

		mEventListView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Events may be edited while stopped, or while playing in loop-one mode, where the
				// current part does not change. The id is used as the index into mEventListData.
				if (!mIsPlaying || mLoopState == LOOP_STATE_ONE) {
					EventListItem item = mEventListData.get((int) id);
					setEventProperties(item.getStep(), item.getChannel());
				}
			}
		});

		mEventListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (!mIsPlaying || mLoopState == LOOP_STATE_ONE) {
					EventListItem item = mEventListData.get((int) id);
					setEventAccent(item.getStep(), item.getChannel());
				}
				// Always consumes the long click, so a normal click is not also delivered.
				return true;
			}
		});

		// Restore state if having a previous instance
		if (savedInstanceState != null) {
			mCurrentPart = savedInstanceState.getInt(KEY_SELECTED_PART);
			mLoopState = savedInstanceState.getInt(KEY_LOOP_STATE);

			mInitialView = savedInstanceState.getInt(KEY_ACTIVE_VIEW);
			// A restored instance keeps the channels' load and playback state instead of resetting
			// it in onResume.
			mResetPlaybackState = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Make sure the volume control is bound to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Read user preferences
		updatePreferences();

		// Read the track data
		try {
			mTrack = mDataStore.getTrack(mTrackId);
			if (mTrack == null)
				throw new Exception();

			mChannels = mDataStore.getChannelList(mTrackId);
			// The rest of the class indexes channels 0 to 7 without checking, so any other count
			// is treated as a database error.
			if (mChannels.size() != Constants.CHANNEL_COUNT)
				throw new Exception();

			mParts = mDataStore.getPartList(mTrackId);
			// At least one part is required because mCurrentPart indexes the list straight away.
			// The delete button keeps this rule by requiring more than one part.
			if (mParts.size() < 1)
				throw new Exception();

		} catch (Exception e) {
			// Set so that onPause neither saves the track nor touches the players, which have not
			// been created at this point.
			mHaveDataError = true;
			Utils.longToast(this, R.string.databaseError);
			finish();
			return;
		}

		// Allocate playback and preview sound player objects
		try {
			// The buffer size comes from updatePreferences, which must run before this.
			mPlaybackPlayer = new SoundPlayer(mPlaybackBufferSize, PLAYBACK_PLAYER);
			mPlaybackPlayer.setUpdateListener(this);

			mPreviewPlayer = new SoundPlayer(mPlaybackBufferSize, PREVIEW_PLAYER);
			mPreviewPlayer.setUpdateListener(this);

			mPlaybackEvents = new ArrayList<SoundEvent>();

		} catch (Exception e) {
			// Set so that onPause skips stopping and releasing players that may not have been
			// created.
			mHaveSoundPlayerError = true;
			Utils.longToast(this, R.string.soundPlayerError);
			finish();
			return;
		}

		// Update the view objects with the current data
		mMixerView.setChannelList(mChannels);
		mChannelControlView.setChannelList(mChannels);
		mComposerView.setPartList(mParts);
		mComposerView.setSelectedPart(mCurrentPart);

		// Reset any stale state data (probably only on first invocation)
		if (mResetPlaybackState) {
			mChannels.resetLoadState();
			mChannels.resetPlaybackState();
			mResetPlaybackState = false;

		} else {
			mChannels.updatePlaybackState();
		}
		// The composer is the flipper's default child, so only the other views need showing, and
		// they are shown without animation.
		if (mInitialView != VIEW_COMPOSER)
			setInitialView(mInitialView);

		mLoopFirstPart = 0;
		// These defaults apply when Session has no loop data for this track; the loop state then
		// stays as created or restored from the bundle. During playback, the wrap at the part
		// count limits the last part.
		mLoopLastPart = 998;

		// Loop settings are kept in Session by track id rather than in the saved bundle, and
		// onPause writes them back.
		TrackLoopData loopData = Session.CURRENT.getLoopData(mTrackId);
		if (loopData != null) {
			mLoopState = loopData.getLoopState();
			mLoopFirstPart = loopData.getLoopFirstPart();
			mLoopLastPart = loopData.getLoopLastPart();
		}

		// Set the initial status message and disable several UI elements
		// until the loading has finished
		mStatusMessage.setText(R.string.loading);
		// Buttons and views stay disabled until loadChannels posts MSG_LOAD_COMPLETE and updateUI
		// re-enables them.
		disableButtons();
		enableViews(false);

		// Load the channel sounds
		loadChannels();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Restore normal handling of the screen
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// If no data error occurred, store loop data in memory and save the track
		// to the database
		if (!mHaveDataError) {
			// Loop settings are kept in memory for the session, while the track itself is saved to
			// the database on every pause.
			Session.CURRENT.putLoopData(mTrackId, mLoopState, mLoopFirstPart, mLoopLastPart);
			saveTrack();

			// If no errors initializing sound players, stop and release them
			if (!mHaveSoundPlayerError) {
				// Playback and preview are stopped before their players are released.
				stopPlayback();
				stopPreview();
				mPlaybackPlayer.release();
				mPreviewPlayer.release();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mDataStore is null when onCreate returned early for missing extras.
		if (mDataStore != null)
			mDataStore.close();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Records the flipper's current child so onCreate can restore the same view.
		mInitialView = getActiveView();
		outState.putInt(KEY_SELECTED_PART, mCurrentPart);
		outState.putInt(KEY_LOOP_STATE, mLoopState);
		outState.putInt(KEY_ACTIVE_VIEW, mInitialView);
	}

	/**
	 * Update user preference settings from the current settings
	 */
	private void updatePreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		mPlayPreviewSounds = preferences.getBoolean("prefsPreviewSounds", true);

		boolean useHighQuality = preferences.getBoolean("prefsResamplingQuality", false);
		mSoundCache.setHighQuality(useHighQuality);

		String bufferSize = preferences.getString("prefsPlaybackBufferSize", "1");
		try {
			// The preference is stored as a string, and unparsable text falls back to 1.
			mPlaybackBufferSize = Integer.parseInt(bufferSize);
		} catch (NumberFormatException e) {
			mPlaybackBufferSize = 1;
		}
	}

	/**
	 * Load the sound files for each channel
	 */
	private void loadChannels() {

		// This runs in a separate thread
		Runnable loadRunner = new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread, so it only sets load states: -1 when there is no path,
				// -2 when no wave is returned, 0 when loaded. The views are updated later through
				// the handler message.
				for (Channel channel : mChannels) {
					if (channel.isPathEmpty()) {
						channel.setLoadState(Constants.WAVE_EMPTY);
					} else {
						Wave wave = mSoundCache.getWave(mResources, channel);
						channel.setLoadState(wave == null ? Constants.WAVE_FILE_MISSING : Constants.WAVE_OK);
					}
				}
				// Posting instead of calling updateUI keeps view updates on the handler's thread.
				mUpdateHandler.sendEmptyMessage(MSG_LOAD_COMPLETE);
			}
		};

		// Spawn the thread
		Thread thread = new Thread(loadRunner, "Channel Load Thread");
		thread.start();
	}

	/**
	 * Save the track data to the database
	 */
	private void saveTrack() {
		try {
			mDataStore.saveTrackData(mTrack, mChannels, mParts);
		} catch (Exception e) {
			Utils.longToast(this, R.string.databaseError);
		}
	}

	/**
	 * Handle a handler message
	 *
	 * @param msg The handler message
	 *
	 * @return Whether the message was handled
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Unhandled message types return false.
		boolean status = true;

		switch (msg.what) {
			case MSG_LOAD_COMPLETE:
				// Update the user interface
				updateUI();
				break;
			case MSG_PLAYBACK_UPDATE:
				// Determine the active view and update as necessary
				int activeView = getActiveView();
				if (activeView == VIEW_COMPOSER) {
					updateComposer();
				} else if (activeView == VIEW_EVENTLIST && mLoopState != LOOP_STATE_ONE) {
					updateEventList();
				}
				updateStatusMessage();
				break;
			default:
				status = false;
		}
		return status;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onChannelChanged(int channelNumber) {
		mSelectedChannelNumber = channelNumber;
		updateMixerStatusMessage();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onChannelControlChanged(int channelNumber) {
		updateMixer();
	}

	/**
	 * Notify that a sound player has started playing
	 *
	 * @param playerId The player identifier (from the sound player object)
	 */
	@Override
	public void onSoundPlayerStarted(int playerId) {
		// Only the playback player changes mIsPlaying, so previews do not affect the button
		// states.
		if (playerId == PLAYBACK_PLAYER) {
			mIsPlaying = true;
			updateUI();
		}
	}

	/**
	 * Notify that a sound player has stopped playing
	 *
	 * @param playerId The player identifier (from the sound player object)
	 */
	@Override
	public void onSoundPlayerStopped(int playerId) {
		if (playerId == PLAYBACK_PLAYER) {
			mIsPlaying = false;
			updateUI();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onChannelPreviewRequest(int channelNumber) {
		// Previews are skipped during playback and when turned off in preferences.
		if (mPlayPreviewSounds && !mIsPlaying) {
			startPreview(channelNumber);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long[] getSamples(int playerId) {
		if (playerId == PLAYBACK_PLAYER) {
			return getPlaybackData();

		} else if (playerId == PREVIEW_PLAYER) {
			return getPreviewData();
		}

		// Unknown player ids get an empty buffer rather than null.
		return new long[0];
	}

	/**
	 * Read sound data from the internal buffer and prepare it for feeding to
	 * the playback player
	 *
	 * @return The sample data buffer
	 */
	private long[] getPlaybackData() {
		int partCount = mParts.size();
		// Each call produces exactly one step of audio, and sixteen steps make a part.
		mCurrentStep++;

		if (mCurrentStep == Constants.STEP_COUNT) {
			// Reached the end of the part's data
			mCurrentStep = 0;

			if (mLoopState == LOOP_STATE_NONE) {
				// No loop is configured: just go to the next part; if off
				// the end of the parts then all parts have been played
				mCurrentPart++;
				// Leaves mCurrentPart on the last part and returns null instead of a buffer after
				// asking the player to stop.
				if (mCurrentPart == partCount) {
					mCurrentPart--;
					stopPlayback();
					return null;
				}
			} else if (mLoopState == LOOP_STATE_ALL) {
				// Looping all sections configured
				mCurrentPart++;
				// The wrap also fires at partCount. A last loop part past the end of the list,
				// such as the default 998 or a value from the loop dialog, which is not capped
				// above, still returns to the first loop part.
				if (mCurrentPart > mLoopLastPart || mCurrentPart >= partCount)
					mCurrentPart = mLoopFirstPart;
				// Keeps the index valid when a stored first loop part no longer fits the current
				// part count, for example after parts were deleted.
				if (mCurrentPart < 0)
					mCurrentPart = 0;
				else if (mCurrentPart >= partCount)
					mCurrentPart = partCount - 1;

			} else {
				// Else (loop one) do nothing: cycle indefinitely on the
				// current part
			}
		}

		// Send message to update UI and get the current part
		mUpdateHandler.sendEmptyMessage(MSG_PLAYBACK_UPDATE);
		Part part = mParts.get(mCurrentPart);

		// Find any events which are due for this step
		for (int ch = 0; ch < Constants.CHANNEL_COUNT; ch++) {
			Channel channel = mChannels.get(ch);
			if (channel.isSoundLoaded()) {
				Event event = part.getEvent(mCurrentStep, ch);
				if (event != null) {
					Wave wave = mSoundCache.getWave(mResources, channel, event);
					if (wave != null) {
						// If a monophonic channel, fade out any existing event
						if (channel.isMonophonic()) {
							// Only the first event found on this channel is faded out, and the new
							// event is added in either case.
							int j = mPlaybackEvents.size();
							for (int i = 0; i < j; i++) {
								SoundEvent se = mPlaybackEvents.get(i);
								if (se.getChannel() == ch) {
									se.fadeOut();
									break;
								}
							}
						}
						// Add to events list
						mPlaybackEvents.add(new SoundEvent(channel, event, wave));
					}
				}
			}
		}

		// Hold raw sample data and precomputed mix levels
		float[][] eventWaves = new float[mPlaybackEvents.size()][mStepFrameCount];
		float[][] eventLevels = new float[mPlaybackEvents.size()][2];

		// Read events data and precompute multiplication factors
		int eventCount = 0;
		for (SoundEvent soundEvent : mPlaybackEvents) {
			if (!soundEvent.isExhausted()) {
				soundEvent.copySamples(eventWaves[eventCount], mStepFrameCount);
				eventLevels[eventCount][0] = soundEvent.getLeftMixLevel();
				eventLevels[eventCount][1] = soundEvent.getRightMixLevel();
			}
			// Counted even when exhausted, which keeps eventCount equal to the list size and each
			// row aligned with its list position.
			eventCount++;
		}

		// Allocate the sample buffer and fill it with this step's mix data
		long[] stepFrames = new long[mStepFrameCount * 2];

		int i;
		for (i = 0; i < mStepFrameCount; i++) {

			// Mix sample data from each channel (pre-multiplying for pan level)
			float eventDataLeft = 0;
			float eventDataRight = 0;

			for (int j = 0; j < eventCount; j++) {
				eventDataLeft += eventWaves[j][i] * eventLevels[j][0];
				eventDataRight += eventWaves[j][i] * eventLevels[j][1];
			}

			// Clip level (may need something better than this in the future)
			if (eventDataLeft > 1.0f) {
				eventDataLeft = 1.0f;
			} else if (eventDataLeft < -1.0f) {
				eventDataLeft = -1.0f;
			}
			if (eventDataRight > 1.0f) {
				eventDataRight = 1.0f;
			} else if (eventDataRight < -1.0f) {
				eventDataRight = -1.0f;
			}

			// Scale for signed floating point to int16 and place in output buffer
			stepFrames[i * 2] = (long) (eventDataLeft * FLOAT_SCALE);
			stepFrames[i * 2 + 1] = (long) (eventDataRight * FLOAT_SCALE);
		}

		// Discard any exhausted events
		if (eventCount > 0) {
			// The index advances only when nothing is removed, because remove(i) shifts the next
			// element into slot i.
			for (i = 0; i < mPlaybackEvents.size();) {
				SoundEvent event = mPlaybackEvents.get(i);
				if (event.isExhausted()) {
					mPlaybackEvents.remove(i);
				} else {
					i++;
				}
			}
		}

		// Return the full sample data buffer
		return stepFrames;
	}

	/**
	 * Read sound data and prepare it for feeding to the preview player
	 *
	 * @return The sample data buffer
	 */
	private long[] getPreviewData() {
		// Stays null if the channel has no loaded sound or no wave, so even the first request can
		// return null.
		long[] sampleData = null;

		// Check if preview is requested
		if (mReadPreviewData) {
			// Requested - read out the wave buffer
			mReadPreviewData = false;
			Channel channel = mChannels.get(mPreviewChannelNumber);
			if (channel.isSoundLoaded()) {
				Wave wave = mSoundCache.getWave(mResources, channel);
				if (wave != null) {

					// Get channel parameters
					float leftLevel = channel.getLeftPanLevel();
					float rightLevel = channel.getRightPanLevel();
					float[] samples = wave.getSamples();
					int frames = wave.getFrameCount();

					// Allocate sample buffer
					sampleData = new long[frames * 2];

					// Fill sample buffer
					for (int i = 0; i < frames; i++) {

						// Get signed floating point mix level for both channels
						float levelLeft = samples[i] * leftLevel;
						float levelRight = samples[i] * rightLevel;

						// Clip level (may need something better than this in the
						// future)
						if (levelLeft > 1.0f) {
							levelLeft = 1.0f;
						} else if (levelLeft < -1.0f) {
							levelLeft = -1.0f;
						}
						if (levelRight > 1.0f) {
							levelRight = 1.0f;
						} else if (levelRight < -1.0f) {
							levelRight = -1.0f;
						}

						// Scale for signed floating point to int16
						sampleData[i * 2] = (long) (levelLeft * FLOAT_SCALE);
						sampleData[i * 2 + 1] = (long) (levelRight * FLOAT_SCALE);
					}
				}
			}
		} else {
			// Not requested - stop playing
			mPreviewPlayer.stop();
		}

		return sampleData;
	}

	/**
	 * Prepare playback data and start playing sounds
	 */
	private void startPlayback() {
		// Starts at -1 because getPlaybackData increments before use, so the first buffer plays
		// step 0.
		mCurrentStep = -1;
		// Frames per step fall as the tempo rises. Tempo 120 gives 661500 / 120 = 5512 frames
		// (integer division), and the tempo dialog's range of 30 to 300 gives 22050 down to 2205.
		// The tempo is read only here, and the tempo button is disabled while playing, so a change
		// takes effect on the next start.
		mStepFrameCount = 661500 / mTrack.getTempo();
		mPlaybackEvents.clear();
		mPlaybackPlayer.play();
	}

	/**
	 * Stop playback
	 */
	private void stopPlayback() {
		mPlaybackPlayer.stop();
	}

	/**
	 * Prepare preview data and start playing sound
	 *
	 * @param channelNumber The channel to play preview data from
	 */
	private void startPreview(int channelNumber) {
		mPreviewChannelNumber = channelNumber;
		mReadPreviewData = true;
		mPreviewPlayer.play();
	}

	/**
	 * Stop preview
	 */
	private void stopPreview() {
		mPreviewPlayer.stop();
	}

	/**
	 * Get the currently active view
	 *
	 * @return The active view
	 */
	private int getActiveView() {
		return mViewFlipper.getDisplayedChild();
	}

	/**
	 * Show the initial view in the view flipper
	 *
	 * @param view The view to show
	 */
	private void setInitialView(int view) {
		if (view == VIEW_MIXER) {
			showMixerView(false);
		} else if (view == VIEW_EVENTLIST) {
			showEventListView(false);
		}
	}

	/**
	 * Toggle the mixer/composer view and refresh the UI
	 */
	private void toggleMixerView() {
		if (getActiveView() == VIEW_COMPOSER) {
			// Currently showing composer view so animate the mixer view in
			showMixerView(true);
		} else {
			// Else, animate the composer view back in
			showComposerView(VIEW_MIXER);
		}

		updateUI();
	}

	/**
	 * Toggle the event list view (from the composer) and refresh the UI
	 */
	private void toggleEventListView() {
		if (getActiveView() == VIEW_COMPOSER) {
			// Currently showing composer view so animate the event list coming up
			showEventListView(true);
		} else {
			// Else, animate the composer view coming down
			showComposerView(VIEW_EVENTLIST);
		}

		updateUI();
	}

	/**
	 * Show the composer view
	 * 
	 * @param fromView Which view to animate moving out
	 */
	private void showComposerView(int fromView) {
		// fromView picks the reverse of the animation that was used to show that view.
		if (fromView == VIEW_EVENTLIST) {
			mViewFlipper.setInAnimation(this, R.anim.in_from_top);
			mViewFlipper.setOutAnimation(this, R.anim.out_to_bottom);
		} else if (fromView == VIEW_MIXER) {
			mViewFlipper.setInAnimation(this, R.anim.in_from_bottom);
			mViewFlipper.setOutAnimation(this, R.anim.out_to_top);
		}
		mViewFlipper.setDisplayedChild(VIEW_COMPOSER);
	}

	/**
	 * Show the mixer view
	 *
	 * @param animate If true, animate moving the view in from the top
	 */
	private void showMixerView(boolean animate) {
		if (animate) {
			mViewFlipper.setInAnimation(this, R.anim.in_from_top);
			mViewFlipper.setOutAnimation(this, R.anim.out_to_bottom);
		} else {
			// Clearing the animations makes the switch instant, which is used when restoring the
			// initial view.
			mViewFlipper.setInAnimation(null);
			mViewFlipper.setOutAnimation(null);
		}
		mViewFlipper.setDisplayedChild(VIEW_MIXER);
	}

	/**
	 * Show the event list view and refresh its data
	 *
	 * @param animate If true, animate moving the view from the bottom
	 */
	private void showEventListView(boolean animate) {
		if (animate) {
			mViewFlipper.setInAnimation(this, R.anim.in_from_bottom);
			mViewFlipper.setOutAnimation(this, R.anim.out_to_top);
		} else {
			mViewFlipper.setInAnimation(null);
			mViewFlipper.setOutAnimation(null);
		}
		mViewFlipper.setDisplayedChild(VIEW_EVENTLIST);
		updateEventList();
	}

	/**
	 * Open the sound editor (as a separate activity to this one)
	 *
	 * @param trackId The key to the current track
	 */
	private void openSoundEditor(long trackId) {
		Intent intent = new Intent(this, SoundActivity.class);
		intent.putExtra("KEY_TRACK_ID", trackId);
		startActivity(intent);
	}

	/**
	 * Update all UI elements for the current active view's state
	 */
	private void updateUI() {
		updateMixer();
		updateComposer();
		updateEventList();
		updateViewButtonState();
		updateEditButtonState();
		updatePlaybackButtonState();
		updateNavigationButtonState();
		updateStatusMessage();
		enableViews(true);
	}

	/**
	 * Update the status line message
	 */
	private void updateStatusMessage() {
		// The event list view uses the composer view's status message
		if (getActiveView() == VIEW_MIXER) {
			updateMixerStatusMessage();
		} else {
			updateComposerStatusMessage();
		}
	}

	/**
	 * Update the mixer view's status line message
	 */
	private void updateMixerStatusMessage() {
		Channel channel = mChannels.get(mSelectedChannelNumber);
		// The level is shown as a percentage, so 0.75 becomes 75. Part and channel numbers are
		// shown 1-based.
		int level = (int) (channel.getLevel() * 100.0f);
		String name = channel.getName();
		if (name.length() == 0) {
			name = getString(R.string.noSound);
		}

		mStatusMessage.setText(getString(R.string.trackMixerStatusMessage, mCurrentPart + 1,
				mParts.size(), channel.getNumber() + 1, level, name));
	}

	/**
	 * Update the composer view's status line message
	 */
	private void updateComposerStatusMessage() {
		mStatusMessage.setText(getString(R.string.trackComposerStatusMessage, mCurrentPart + 1,
				mParts.size(), mTrack.getTempo(), mTrack.getName()));
	}

	/**
	 * Update the mixer view's UI
	 */
	private void updateMixer() {
		mMixerView.invalidate();
	}

	/**
	 * Update the composer view's UI
	 */
	private void updateComposer() {
		mComposerView.setSelectedPart(mCurrentPart);
		mComposerView.setCurrentStep(mCurrentStep);
		mComposerView.setIsPlaying(mIsPlaying);
		mComposerView.invalidate();
	}

	/**
	 * Update the event list view's UI
	 */
	private void updateEventList() {
		if (getActiveView() == VIEW_EVENTLIST) {
			refreshEventListData();

			// The adapter is created on first display and refreshed after that. It shares
			// mEventListData, which refreshEventListData refills in place.
			if (mEventListAdapter == null) {
				mEventListAdapter = new EventListAdapter(this, R.layout.track_event_list,
						mEventListData);
				mEventListView.setAdapter(mEventListAdapter);
			} else {
				mEventListAdapter.notifyDataSetChanged();
			}

			// The message is shown only when the part has no events.
			mEventListMessage.setVisibility(mEventListData.size() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Refresh the event list data from the current part
	 */
	private void refreshEventListData() {
		// Items are ordered by channel, then by step within each channel. A blank or
		// whitespace-only channel name shows the no-sound text.
		Part part = mParts.get(mCurrentPart);
		mEventListData.clear();

		for (int channelNumber = 0; channelNumber < Constants.CHANNEL_COUNT; channelNumber++) {
			Channel channel = mChannels.get(channelNumber);
			for (int step = 0; step < Constants.STEP_COUNT; step++) {
				Event event = part.getEvent(step, channelNumber);
				if (event != null) {
					String name = channel.getName().trim();
					if (name.length() == 0) {
						name = getString(R.string.noSound);
					}
					mEventListData.add(new EventListItem(channel, event, name));
				}
			}
		}
	}

	/**
	 * Update the states of the framework buttons
	 */
	private void updateViewButtonState() {
		mToggleMixerButton.setEnabled(getActiveView() != VIEW_EVENTLIST);
		mToggleEventListButton.setEnabled(getActiveView() != VIEW_MIXER);
	}

	/**
	 * Update the states of the editing buttons
	 */
	private void updateEditButtonState() {
		// Editing is offered only in the composer view.
		if (getActiveView() != VIEW_COMPOSER) {
			disableEditButtons();
			return;
		}

		// Locked parts cannot be cleared, pasted into or deleted, but copying is still allowed.
		boolean isLocked = mParts.isPartLocked(mCurrentPart);
		mAddButton.setEnabled(!mIsPlaying);
		mClearButton.setEnabled(!mIsPlaying && !isLocked);
		mCopyButton.setEnabled(!mIsPlaying);
		mPasteButton.setEnabled(!mIsPlaying && !isLocked && !Clipboard.INSTANCE.isEmpty());
		// Delete needs at least two parts so the list never becomes empty, which onResume treats
		// as an error.
		mDeleteButton.setEnabled(!mIsPlaying && mParts.size() > 1 && !isLocked);
		mShiftLeftButton.setEnabled(!mIsPlaying && mCurrentPart > 0);
		mShiftRightButton.setEnabled(!mIsPlaying && mCurrentPart < mParts.size() - 1);
	}

	/**
	 * Update the states of the playback buttons
	 */
	private void updatePlaybackButtonState() {
		mPlayButton.setEnabled(true);
		mPlayButton.setImageResource(mIsPlaying ? R.drawable.ic_button_stop
				: R.drawable.ic_button_play);
		mTempoButton.setEnabled(!mIsPlaying);

		mLoopButton.setEnabled(!mIsPlaying);
		int res = R.drawable.ic_button_no_loop;
		if (mLoopState == LOOP_STATE_ONE) {
			res = R.drawable.ic_button_loop;
		} else if (mLoopState == LOOP_STATE_ALL) {
			res = R.drawable.ic_button_loop_all;
		}
		mLoopButton.setImageResource(res);

		mSoundEditorButton.setEnabled(!mIsPlaying);
	}

	/**
	 * Update the states of the navigation buttons
	 */
	private void updateNavigationButtonState() {
		mFirstButton.setEnabled(!mIsPlaying && mCurrentPart > 0);
		mPreviousButton.setEnabled(!mIsPlaying && mCurrentPart > 0);
		mNextButton.setEnabled(!mIsPlaying && mCurrentPart < mParts.size() - 1);
		mLastButton.setEnabled(!mIsPlaying && mCurrentPart < mParts.size() - 1);
	}

	/**
	 * Enable the views including sub-views
	 *
	 * @param enable Whether the elements should be enabled
	 */
	private void enableViews(boolean enable) {
		mComposerView.setEnabled(enable);
		mMixerView.setEnabled(enable);
		mChannelControlView.setEnabled(enable);
		mEventListView.setEnabled(enable);
	}

	/**
	 * Disable all buttons
	 */
	private void disableButtons() {
		disableViewButtons();
		disableEditButtons();
		disablePlaybackButtons();
	}

	/**
	 * Disable all view buttons
	 */
	private void disableViewButtons() {
		mToggleMixerButton.setEnabled(false);
		mToggleEventListButton.setEnabled(false);
	}

	/**
	 * Disable editing buttons
	 */
	private void disableEditButtons() {
		mAddButton.setEnabled(false);
		mClearButton.setEnabled(false);
		mCopyButton.setEnabled(false);
		mPasteButton.setEnabled(false);
		mDeleteButton.setEnabled(false);
		mShiftLeftButton.setEnabled(false);
		mShiftRightButton.setEnabled(false);
	}

	/**
	 * Disable playback/navigation buttons
	 */
	private void disablePlaybackButtons() {
		mFirstButton.setEnabled(false);
		mPreviousButton.setEnabled(false);
		mPlayButton.setEnabled(false);
		mNextButton.setEnabled(false);
		mLastButton.setEnabled(false);
		mSoundEditorButton.setEnabled(false);
		mTempoButton.setEnabled(false);
		mLoopButton.setEnabled(false);
	}

	/**
	 * Request clearing the current part
	 */
	private void clearPart() {
		// An empty part has nothing to clear, so no dialog is shown.
		if (!mParts.isPartEmpty(mCurrentPart)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.trackClearPartTitle);
			builder.setMessage(R.string.trackClearPartMessage);
			builder.setIcon(android.R.drawable.ic_dialog_alert);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					mParts.clearPart(mCurrentPart);
					updateUI();
				}
			});

			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
	}

	/**
	 * Request deleting the current part
	 */
	private void deletePart() {
		// An empty part is deleted without asking. deletePart returns the index to select next.
		if (mParts.isPartEmpty(mCurrentPart)) {
			mCurrentPart = mParts.deletePart(mCurrentPart);
			updateUI();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.trackDeletePartTitle);
			builder.setMessage(R.string.trackDeletePartMessage);
			builder.setIcon(android.R.drawable.ic_dialog_alert);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					mCurrentPart = mParts.deletePart(mCurrentPart);
					updateUI();
				}
			});

			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
	}

	/**
	 * Request setting the track's tempo
	 */
	private void setTempo() {
		final int initialTempo = mTrack.getTempo();
		ScrollView layout = (ScrollView) getLayoutInflater().inflate(R.layout.track_tempo_dialog,
				null);
		final TextView tempoText = (TextView) layout.findViewById(R.id.trackTempoText);
		final SeekBar tempoSlider = (SeekBar) layout.findViewById(R.id.trackTempoSlider);
		final Button tempoPlus = (Button) layout.findViewById(R.id.trackTempoPlusButton);
		final Button tempoMinus = (Button) layout.findViewById(R.id.trackTempoMinusButton);

		tempoText.setText(getString(R.string.trackSetTempoMessage, initialTempo));

		tempoSlider.setMax(TEMPO_SCALE_MAX);
		// Slider progress is the tempo minus 30, so progress 0 to 270 covers tempos 30 to 300.
		tempoSlider.setProgress(initialTempo - TEMPO_SCALE_OFFSET);

		tempoSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tempoText.setText(getString(R.string.trackSetTempoMessage, progress + TEMPO_SCALE_OFFSET));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Nothing to do
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Nothing to do
			}
		});

		tempoPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = tempoSlider.getProgress();
				// Keeps the plus and minus buttons inside the slider range.
				if (progress < TEMPO_SCALE_MAX)
					tempoSlider.setProgress(progress + 1);
			}
		});

		tempoMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int progress = tempoSlider.getProgress();
				if (progress > 0)
					tempoSlider.setProgress(progress - 1);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.trackSetTempoTitle);
		builder.setIcon(android.R.drawable.ic_dialog_info);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				int newTempo = tempoSlider.getProgress() + TEMPO_SCALE_OFFSET;
				// The tempo is stored only on OK. Moving the slider changes just the label.
				mTrack.setTempo(newTempo);
				updateStatusMessage();
			}
		});

		builder.setNegativeButton(R.string.cancel, null);
		builder.setView(layout);
		builder.show();
	}

	/**
	 * Request modifying the current event's properties
	 */
	private void setEventProperties(int step, int channelNumber) {
		Part part = mParts.get(mCurrentPart);
		
		// Get current settings and original data
		final Event event = part.getEvent(step, channelNumber);
		final Channel channel = mChannels.get(channelNumber);
		// Initial values are captured so Cancel can restore them, because the sliders change the
		// event while the dialog is open. When the event has no override, the channel's value
		// seeds the slider.
		final boolean initialPanOverride = event.isPanOverride();
		final float initialPan = initialPanOverride ? event.getPan() : channel.getPan();
		final boolean initialPitchOverride = event.isPitchOverride();
		final int initialPitch = initialPitchOverride ? event.getPitch() : channel.getPitch();

		// Inflate the required layout into the custom dialog
		LayoutInflater inflater = getLayoutInflater();
		ScrollView layout = (ScrollView) inflater.inflate(R.layout.track_properties_dialog, null);
		final TextView panText = (TextView) layout.findViewById(R.id.trackPropertiesPanText);
		final SeekBar panSlider = (SeekBar) layout.findViewById(R.id.trackPropertiesPanSlider);
		final TextView pitchText = (TextView) layout.findViewById(R.id.trackPropertiesPitchText);
		final SeekBar pitchSlider = (SeekBar) layout.findViewById(R.id.trackPropertiesPitchSlider);
		final CheckBox panOverrideCheckBox = (CheckBox) layout
				.findViewById(R.id.trackPropertiesOverridePanCheckBox);
		final CheckBox pitchOverrideCheckBox = (CheckBox) layout
				.findViewById(R.id.trackPropertiesOverridePitchCheckBox);

		// Add an event handler for changing whether to override pan data
		panOverrideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				float pan;
				if (isChecked) {
					// If checked, set the slider to the available pan slider level
					pan = initialPan;
				} else {
					// If not checked, set the slider to the channel's pan level
					pan = channel.getPan();
				}
				panSlider.setEnabled(isChecked);
				// Pan from 0.0 to 1.0 maps to slider steps of 0.05, so a pan of 0.5 gives progress
				// 10.
				panSlider.setProgress((int) (pan * 20.0f));
			}
		});

		// Add an event handler for changing the pan slider
		panSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Nothing to do
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Nothing to do
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float pan = progress / 20.0f;
				// Every progress change marks the event as overridden and writes the value at
				// once. This includes changes made by setProgress in the check box handler and
				// during setup. OK and Cancel then set the final flags and values.
				event.setPanOverride(true);
				event.setPan(pan);
				panText.setText(getPanValueString(pan));
			}
		});

		// Add an event handler for changing whether to override pitch data
		pitchOverrideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int pitch;
				if (isChecked) {
					// If checked, set the slider to the available pitch slider level
					pitch = initialPitch;
				} else {
					// If not checked, set the slider to the channel's pitch level
					pitch = channel.getPitch();
				}
				pitchSlider.setEnabled(isChecked);
				// Pitch is offset by 12, so a pitch of -12 is progress 0 and a pitch of 0 is
				// progress 12.
				pitchSlider.setProgress(pitch + 12);
			}
		});

		// Add an event handler for changing the pitch slider
		pitchSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Nothing to do
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Nothing to do
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int pitch = progress - 12;
				event.setPitchOverride(true);
				event.setPitch(pitch);
				pitchText.setText(getPitchValueString(pitch));
			}
		});

		// Set initial states of UI elements
		panOverrideCheckBox.setChecked(initialPanOverride);
		panText.setText(getPanValueString(initialPan));
		panSlider.setEnabled(initialPanOverride);
		panSlider.setProgress((int) (initialPan * 20.0f));

		pitchOverrideCheckBox.setChecked(initialPitchOverride);
		pitchText.setText(getPitchValueString(initialPitch));
		pitchSlider.setEnabled(initialPitchOverride);
		pitchSlider.setProgress(initialPitch + 12);

		// Create the builder object which will build the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.propertiesTitle);
		builder.setIcon(android.R.drawable.ic_dialog_info);

		// Apply settings on OK
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (panOverrideCheckBox.isChecked()) {
					event.setPanOverride(true);
					event.setPan(panSlider.getProgress() / 20.0f);
				} else {
					event.setPanOverride(false);
				}

				if (pitchOverrideCheckBox.isChecked()) {
					event.setPitchOverride(true);
					event.setPitch(pitchSlider.getProgress() - 12);
				} else {
					event.setPitchOverride(false);
				}

				updateEventList();
			}
		});

		// Restore original values on Cancel, and when Back dismisses the dialog
		final DialogInterface.OnClickListener restoreListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (initialPanOverride) {
					event.setPanOverride(true);
					event.setPan(initialPan);
				} else {
					event.setPanOverride(false);
				}

				if (initialPitchOverride) {
					event.setPitchOverride(true);
					event.setPitch(initialPitch);
				} else {
					event.setPitchOverride(false);
				}
			}
		};
		builder.setNegativeButton(R.string.cancel, restoreListener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				restoreListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});

		// Attach the custom layout and show the dialog
		builder.setView(layout);
		builder.show();
	}

	/**
	 * Request accenting or removing accent from a part/channel event
	 *
	 * @param step          The part/step for which to accent/unaccent
	 * @param channelNumber The channel for which to set the accent or not
	 */
	private void setEventAccent(int step, int channelNumber) {
		Part part = mParts.get(mCurrentPart);
		Event event = part.getEvent(step, channelNumber);
		if (event != null) {
			event.setAccent(!event.getAccent());
			updateEventList();
		}
	}

	/**
	 * Return a message describing a pan value
	 *
	 * @param pan The pan level to describe
	 *
	 * @return The descriptive string
	 */
	private String getPanValueString(float pan) {

		// Exactly 0.5 counts as centre. Anything above it is right, and anything below it is left.
		return pan > 0.5f ? getString(R.string.propertiesPanMessageRight) : pan < 0.5f ? getString(R.string.propertiesPanMessageLeft) : getString(R.string.propertiesPanMessageCenter);
	}

	/**
	 * Return a message describing a pitch value
	 *
	 * @param pitch The pitch to describe
	 *
	 * @return The descriptive string
	 */
	private String getPitchValueString(int pitch) {

		// Plus or minus one uses the singular wording.
		if (pitch == 0)
			return getString(R.string.propertiesPitchMessageNone);
		else if (pitch == 1 || pitch == -1)
			return getString(R.string.propertiesPitchMessageSingular, pitch);
		else
			return getString(R.string.propertiesPitchMessagePlural, pitch);
	}

	/**
	 * Request to set looping parameters (first/last parts to loop between)
	 */
	private void setLooping() {
		// Get the number of parts
		final int partCount = mParts.size();

		// Truncate existing values to match acceptable parameters
		if (mLoopFirstPart >= partCount)
			mLoopFirstPart = partCount - 1;
		// The last loop part is raised to at least the first before the values are shown.
		if (mLoopLastPart < mLoopFirstPart)
			mLoopLastPart = mLoopFirstPart;

		// Prepare the custom layout
		ScrollView layout = (ScrollView) getLayoutInflater().inflate(R.layout.track_loop_dialog,
				null);
		final EditText firstPart = (EditText) layout.findViewById(R.id.trackLoopFirstPartEdit);
		final EditText lastPart = (EditText) layout.findViewById(R.id.trackLoopLastPartEdit);

		// The fields show 1-based part numbers.
		firstPart.setText(Integer.toString(mLoopFirstPart + 1));
		lastPart.setText(Integer.toString(mLoopLastPart + 1));

		// Prepare the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.trackLoopTitle);
		builder.setIcon(android.R.drawable.ic_dialog_info);

		// Set some values when OK is selected
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Get the values from the two edit fields
				int loopFirstPart = 1;
				// Empty or non-numeric input falls back to part 1.
				try {
					loopFirstPart = Integer.parseInt(firstPart.getText().toString());
				} catch (NumberFormatException e) {
					// Use defaults
				}
				int loopLastPart = 1;
				try {
					loopLastPart = Integer.parseInt(lastPart.getText().toString());
				} catch (NumberFormatException e) {
					// Use defaults
				}

				// Validate; 0-based
				mLoopFirstPart = loopFirstPart - 1;
				mLoopLastPart = loopLastPart - 1;
				// Both values are clamped below, and the first part is also clamped to the part
				// list. The last part is not capped above. A reversed range is swapped, so
				// entering 5 and 2 loops parts 2 to 5 (indices 1 to 4).
				if (mLoopFirstPart < 0)
					mLoopFirstPart = 0;
				if (mLoopFirstPart >= partCount)
					mLoopFirstPart = partCount - 1;
				if (mLoopLastPart < 0)
					mLoopLastPart = 0;
				if (mLoopLastPart < mLoopFirstPart) {
					int temp = mLoopFirstPart;
					mLoopFirstPart = mLoopLastPart;
					mLoopLastPart = temp;
				}
			}
		});

		// Cancel does nothing
		builder.setNegativeButton(R.string.cancel, null);
		// getButton is called after show() because the dialog's buttons exist only once it is
		// shown.
		final Button okButton = builder.show().getButton(DialogInterface.BUTTON_POSITIVE);

		// Watcher which will enable/disable the OK button based on its having text in it
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Checks only the field that changed, so the OK state follows the last edited
				// field.
				String text = s.toString().trim();
				okButton.setEnabled(text.length() > 0);
			}
		};

		// Attach the watcher to both edit fields
		firstPart.addTextChangedListener(watcher);
		lastPart.addTextChangedListener(watcher);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.track_menu, menu);
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Get the menu items which may be enabled or disabled
		MenuItem saveMenu = menu.findItem(R.id.trackMenuSave);
		MenuItem loopMenu = menu.findItem(R.id.trackMenuLoop);
		MenuItem lockMenu = menu.findItem(R.id.trackMenuLock);

		// Prevent saving or loop editing while playing
		saveMenu.setEnabled(!mIsPlaying);
		loopMenu.setEnabled(!mIsPlaying);

		// Adjust the menu text to account for current lock
		if (mParts.isPartLocked(mCurrentPart))
			lockMenu.setTitle(R.string.trackMenuUnlock);
		else
			lockMenu.setTitle(R.string.trackMenuLock);
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.trackMenuSave:
				saveTrack();
				Toast.makeText(this, R.string.trackSaveMessage, Toast.LENGTH_SHORT).show();
				break;

			case R.id.trackMenuLoop:
				setLooping();
				break;

			case R.id.trackMenuLock:
				mParts.togglePartLock(mCurrentPart);
				updateUI();
				break;

			default:
				// Nothing to do
		}

		return true;
	}
}
