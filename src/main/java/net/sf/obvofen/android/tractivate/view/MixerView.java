/*
 * Draws one vertical fader per channel of a ChannelList, side by side, each filled from the bottom
 * to the channel's level or its playback level. A fader is drawn in the theme colour when its
 * sound is loaded and in gray otherwise, and the selected channel is outlined. Touching down
 * selects the channel under the finger and unmutes it, and dragging up or down then changes that
 * channel's level in proportion to the drag distance. Touch handling reuses mChannelWidth,
 * mOffsetLeft and mTouchIncrement as the last onDraw computed them, and setChannelList must be
 * called before the first draw.
 */
package net.sf.obvofen.android.tractivate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.model.ChannelList;
import net.sf.obvofen.android.tractivate.model.db.Channel;

public class MixerView extends View {
	private ChannelList mChannels;
	private MixerViewUpdateListener mUpdateListener;
	/**
	 * Kept in step with setEnabled, and when false every touch goes to the default View handling.
	 */
	private boolean mIsEnabled;
	private int mColorActiveFader;
	private int mColorInactiveFader;
	private int mColorSelector;
	private Paint mActiveFaderPaint;
	private Paint mInactiveFaderPaint;
	private Paint mSelectPaint;

	private Rect mBounds;
	private RectF mFaderBounds;
	private float mChannelWidth;
	private float mOffsetLeft;
	private int mSelectedChannel;
	private boolean mShowPlaybackLevel;
	private boolean mShowSelectedChannel;
	/**
	 * mTouchIncrement is the level change per pixel of drag, and an mLastTouchY of -1 means no
	 * earlier move position has been recorded yet.
	 */
	private float mTouchIncrement, mLastTouchY;
	
	public MixerView(Context context) {
		super(context);
		mIsEnabled = true;
		onCreate(context);
	}

	public MixerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIsEnabled = true;
		onCreate(context);
	}

	public MixerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mIsEnabled = true;
		onCreate(context);
	}
	
	private void onCreate(Context context) {
		mColorActiveFader = Constants.getThemeColor();
		mColorInactiveFader = Color.GRAY;
		mColorSelector = Color.WHITE;
		
		mActiveFaderPaint = new Paint();
		mActiveFaderPaint.setStyle(Paint.Style.FILL);
		mActiveFaderPaint.setColor(mColorActiveFader);
		
		mInactiveFaderPaint = new Paint();
		mInactiveFaderPaint.setStyle(Paint.Style.FILL);
		mInactiveFaderPaint.setColor(mColorInactiveFader);

		mSelectPaint = new Paint();
		mSelectPaint.setStyle(Paint.Style.STROKE);
		mSelectPaint.setStrokeWidth(2);
		mSelectPaint.setColor(mColorSelector);
		mSelectPaint.setAntiAlias(true);

		mBounds = new Rect();
		mFaderBounds = new RectF();
		mSelectedChannel = 0;
		mShowPlaybackLevel = false;
		mShowSelectedChannel = true;
		mTouchIncrement = 0f;
		mLastTouchY = -1f;
	}
	
	public void setUpdateListener(MixerViewUpdateListener updateListener) {
		mUpdateListener = updateListener;
	}
	
	public void setChannelList(ChannelList channelList) {
		mChannels = channelList;
	}
	
	public int getSelectedChannel() {
		return mSelectedChannel;
	}
	
	public void setSelectedChannel(int channelNumber) {
		mSelectedChannel = channelNumber;
		if (mUpdateListener != null) {
			mUpdateListener.onChannelChanged(channelNumber);
		}
	}
	
	public void setShowPlaybackLevel(boolean showPlaybackLevel) {
		mShowPlaybackLevel = showPlaybackLevel;
	}
	
	public void setShowSelectedChannel(boolean showSelectedChannel) {
		mShowSelectedChannel = showSelectedChannel;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Stored before the super call so that onTouchEvent sees the new state.
		mIsEnabled = enabled;
		super.setEnabled(enabled);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int channelCount = mChannels.size();
		if (channelCount == 0) return;
		
		canvas.getClipBounds(mBounds);
		// The integer division leaves any remainder pixels unused, and the next line centres the
		// faders within them.
		mChannelWidth = mBounds.width() / channelCount;
		// For example, a width of 1003 and 4 channels give 250 pixels per channel, and the 3 spare
		// pixels give an offset of (int)1.5 = 1.
		mOffsetLeft = (int)((mBounds.width() - channelCount * mChannelWidth) / 2);
		for (int channel = 0; channel<channelCount; channel++) {
			drawChannel(canvas, channel);
		}
	}

	private void drawChannel(Canvas canvas, int channelNumber) {
		float leftOffset = mOffsetLeft + channelNumber * mChannelWidth;
		// Subtracting 1 from the right edge, then insetting by 1, leaves a gap between
		// neighbouring faders.
		mFaderBounds.set(leftOffset, mBounds.top + 1, mChannelWidth + leftOffset - 1, mBounds.bottom - 1);
		mFaderBounds.inset(1, 1);
		
		if (channelNumber == mSelectedChannel && mShowSelectedChannel) {
			// The outline is drawn before the padding inset, so it encloses the fader with
			// CHANNEL_PADDING of space.
			canvas.drawRoundRect(mFaderBounds, 2, 2, mSelectPaint);
		}
		
		mFaderBounds.inset(Constants.CHANNEL_PADDING, Constants.CHANNEL_PADDING);
		float height = mFaderBounds.height();
		// A drag of the whole fader height changes the level by 1, so a 200-pixel fader gives
		// 0.005 per pixel. The guard skips the update when padding leaves no height.
		if (height > 0f) mTouchIncrement = 1f / height;
		// This is the unfilled top portion of the fader: a level of 0.25 on a 200-pixel fader
		// moves the top down 150 pixels and fills the bottom 50.
		float volume = (mFaderBounds.bottom - mFaderBounds.top) * (1 - getChannelLevel(channelNumber));
		mFaderBounds.top += volume;
		
		if (mChannels.get(channelNumber).isSoundLoaded()) {
			canvas.drawRect(mFaderBounds, mActiveFaderPaint);
		} else {
			canvas.drawRect(mFaderBounds, mInactiveFaderPaint);
		}
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		if (!mIsEnabled) {
			return super.onTouchEvent(event);
		}
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int pointerIndex = event.getPointerCount() - 1;
			// Multi-touch gestures are still consumed by returning true, so they never reach the
			// default handling.
			if (pointerIndex != 0) return true; // Ignore if more than one pointer is used

			// The value passed here is 0 and is used as a pointer id, and the lookup returns -1 if
			// no pointer has that id.
			pointerIndex = event.findPointerIndex(pointerIndex);
			if (pointerIndex == -1) return true; // Ignore if unknown pointer index

			float x = event.getX(pointerIndex);
			float y = event.getY(pointerIndex);
			selectChannel(x, y);
			invalidate();
			
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int pointerIndex = event.getPointerCount() - 1;
			if (pointerIndex != 0) return true; // Ignore if more than one pointer is used

			pointerIndex = event.findPointerIndex(pointerIndex);
			if (pointerIndex == -1) return true; // Ignore if unknown pointer index

			float y = event.getY(pointerIndex);
			// The first move after a touch-down only records its position, so the level cannot
			// jump.
			if (mLastTouchY != -1f) {
				// Moving up lowers y and so raises the level; for example, going from 300 to 290
				// at 0.005 per pixel adds 0.05.
				float increment = (mLastTouchY - y) * mTouchIncrement;
				updateSelectedChannel(increment);
			}
			mLastTouchY = y;
			
			invalidate();
		} else {
			// Release and the other actions fall through here, and mLastTouchY is reset by the
			// next touch-down instead.
			return super.onTouchEvent(event);
		}
		
		return true;
	}

	private void selectChannel(float x, float y) {
		int channelNumber = (int)((x - mOffsetLeft) / mChannelWidth);
		// Touches in the side margins or past the last fader are ignored.
		if (channelNumber < 0 || channelNumber >= mChannels.size()) return;
		
		setSelectedChannel(channelNumber);
		// This drops the last position from the previous gesture so the next drag starts fresh.
		mLastTouchY = -1f;
		
		Channel channel = mChannels.get(mSelectedChannel);
		// Touching a muted channel switches it back to playing and asks the list to apply the new
		// playback state.
		if (channel.isMute()) {
			channel.setPlayState(Channel.STATE_PLAY);
			mChannels.updatePlaybackState();
		}
	}
	
	private void updateSelectedChannel(float increment) {
		Channel channel = mChannels.get(mSelectedChannel);
		// Channels with no sound loaded and muted channels keep their level while being dragged.
		if (channel.isSoundLoaded() && !channel.isMute()) {
			// The drag starts from whichever level is being drawn, so the bar moves on from where
			// it appears, and the result is clamped to the range 0 to 1.
			float level = mShowPlaybackLevel ? channel.getPlaybackLevel() : channel.getLevel();
			level += increment;
			if (level < 0f) level = 0f;
			if (level > 1f) level = 1f;
			channel.setLevel(level);
			if (mUpdateListener != null) {
				mUpdateListener.onChannelChanged(channel.getNumber());
			}
		}
	}
	
	private float getChannelLevel(int channelNumber) {
		return mShowPlaybackLevel ? mChannels.get(channelNumber).getPlaybackLevel() : mChannels.get(channelNumber).getLevel();
	}
}
