/*
 * Draws a row of equal boxes, one per channel in the ChannelList, and lets a tap cycle the tapped
 * channel's play state. Each onDraw recomputes the box width and left margin from the clip bounds.
 * onTouchEvent maps a tap's x back through those same values to a channel. It then calls
 * shiftPlayState on that channel, asks the list to updatePlaybackState, notifies the listener and
 * redraws. setChannelList must be called before the view first draws, and taps only map correctly
 * after a draw has set the layout fields.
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

/**
 * Represents the channel control view
 */
public class ChannelControlView extends View {
	private boolean mIsEnabled = true;
	private ChannelList mChannels;
	/**
	 * Layout from the last onDraw, reused by updateChannelState to turn a touch x into a channel
	 * index.
	 */
	private float mOffsetLeft;
	private float mChannelWidth;
	
	private int mColorButtonText;
	private int mColorButtonBorder;
	
	private Paint mButtonTextPaint;
	private Paint mButtonBorderPaint;
	
	private Rect mBounds;
	
	private ChannelControlViewUpdateListener mUpdateListener;
	
	public ChannelControlView(final Context context) {
		super(context);
		
		onCreate(context);
	}
	
	public ChannelControlView(final Context context, final AttributeSet attrs) {
		super(context,attrs);
		
		onCreate(context);
	}
	
	public ChannelControlView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context,attrs,defStyle);
		
		onCreate(context);
	}
	
	private void onCreate(final Context context) {
		mColorButtonText = Constants.getThemeColor();
		mColorButtonBorder = Color.GRAY;
		
		mBounds = new Rect();
		
		mButtonBorderPaint = new Paint();
		mButtonBorderPaint.setStyle(Paint.Style.STROKE);
		mButtonBorderPaint.setColor(mColorButtonBorder);
		
		mButtonTextPaint = new Paint();
		// Stroke style with round caps: the state glyphs are drawn as thick line segments, not as
		// text.
		mButtonTextPaint.setStyle(Paint.Style.STROKE);
		mButtonTextPaint.setStrokeWidth(4);
		mButtonTextPaint.setColor(mColorButtonText);
		mButtonTextPaint.setAntiAlias(true);
		mButtonTextPaint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	public void setUpdateListener(final ChannelControlViewUpdateListener value) {
		mUpdateListener = value;
	}
	
	public void setChannelList(final ChannelList value) {
		mChannels = value;
	}
	
	@Override
	public void setEnabled(final boolean value) {
		mIsEnabled = value;
		super.setEnabled(value);
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		
		int count = mChannels.size();
		if (count == 0) { return; }
		
		canvas.getClipBounds(mBounds);
		// Integer division rounds the box width down to whole pixels, and the leftover is split as
		// a margin. For a 500-pixel clip and 8 channels, each box is 62 wide, 8 × 62 = 496, and
		// the left margin is 2.
		mChannelWidth = mBounds.width() / count;
		mOffsetLeft = (mBounds.width() - (count * mChannelWidth)) / 2;
		
		for (int i = 0; i < count; i++) {
			drawChannel(canvas,i);
		}
	}
	
	private void drawChannel(final Canvas canvas, final int channelNumber) {
		float left = mOffsetLeft + (channelNumber * mChannelWidth);
		// The box spans one channel slot less a pixel at the right and top and bottom. It is then
		// shrunk by one more pixel and by the channel padding on each side, so neighbouring
		// borders don't touch.
		RectF channelBounds = new RectF(left,mBounds.top+1,left+mChannelWidth-1,mBounds.bottom-1);
		channelBounds.inset(1,1);
		
		//Add a margin to the channel
		channelBounds.inset(Constants.CHANNEL_PADDING, Constants.CHANNEL_PADDING);
		canvas.drawRect(channelBounds,mButtonBorderPaint);
		
		//Draw the state for the channel (0 draws nothing)
		int state = mChannels.get(channelNumber).getPlayState();
		if (state != Channel.STATE_PLAY) {
			drawState(canvas,channelBounds,state);
		}
	}
	
	private void drawState(final Canvas canvas, final RectF channelBounds, final int state) {
		// Shrinks the glyph area to the middle half of the box in each direction; this changes the
		// caller's RectF, which is not used again afterwards.
		channelBounds.inset(channelBounds.width()/4, channelBounds.height()/4);
		if (state == Channel.STATE_MUTE) {
			// drawLines reads four floats per segment, so these points give four strokes forming
			// an M: up the left side, down to the centre, up to the top right and down the right
			// side.
			float[] pointArray = new float[]{
					channelBounds.left,channelBounds.bottom,
					channelBounds.left,channelBounds.top,
					channelBounds.left,channelBounds.top,
					channelBounds.centerX(),channelBounds.centerY(),

					channelBounds.centerX(),channelBounds.centerY(),
					channelBounds.right,channelBounds.top,
					channelBounds.right,channelBounds.top,
					channelBounds.right,channelBounds.bottom		
			};
			
			canvas.drawLines(pointArray, mButtonTextPaint);
			
		} else if (state == Channel.STATE_SOLO) {
			// Five strokes tracing an S: across the top, down the upper left, across the middle,
			// down the lower right and across the bottom.
			float[] pointArray = new float[]{
					channelBounds.right,channelBounds.top,
					channelBounds.left,channelBounds.top,
					channelBounds.left,channelBounds.top,
					channelBounds.left,channelBounds.centerY(),

					channelBounds.left,channelBounds.centerY(),
					channelBounds.right,channelBounds.centerY(),
					channelBounds.right,channelBounds.centerY(),
					channelBounds.right,channelBounds.bottom,
					
					channelBounds.right,channelBounds.bottom,
					channelBounds.left,channelBounds.bottom,
			};
			
			canvas.drawLines(pointArray, mButtonTextPaint);
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean retValue;
		
		if (!mIsEnabled || (event.getAction() != MotionEvent.ACTION_DOWN)) {
			retValue = super.onTouchEvent(event);
		} else {
			// Only a single-pointer ACTION_DOWN is acted on; with more pointers the tap is
			// ignored, but true is still returned so the gesture is consumed.
			int pointerIndex = event.getPointerCount() - 1;
			if (pointerIndex == 0) {
				// Looks up the index of pointer id 0, which is -1 if that id is not in the event.
				pointerIndex = event.findPointerIndex(pointerIndex);
				if (pointerIndex != -1) {
					updateChannelState(event.getX(pointerIndex),event.getY(pointerIndex));
					invalidate();
				}
			}
			retValue = true;
		}
		
		return retValue;
	}
	
	private void updateChannelState(final float x, final float y) {
		int number;
		
		// The cast truncates toward zero, so an x up to one box width left of the margin still
		// gives 0; an x past the last box gives a number that fails the range check.
		number = (int)((x-mOffsetLeft) / mChannelWidth);
		if ((number >= 0) && (number < mChannels.size())) {
			mChannels.get(number).shiftPlayState();
		}
		// The list is refreshed and the listener told even when the number is out of range and no
		// channel changed, so a listener must accept any index.
		mChannels.updatePlaybackState();
		
		if (mUpdateListener != null) {
			mUpdateListener.onChannelControlChanged(number);
		}
	}
}
