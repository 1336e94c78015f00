/*
 * Draws the selected part as a grid with one column per step and one row per channel. It fills the
 * cells that hold an event, marks the current step while playing, and edits the part by touch.
 * Editing has two modes, picked by mIsLocked, which onDraw sets from the part's lock flag and the
 * enabled state. Unlocked, a tap toggles a cell and a drag paints that tap's result across other
 * cells. Locked, a tap grabs a row and a drag onto a neighbouring row swaps their events step by
 * step. onDraw also sets the layout fields that getStep and getChannel use, so touch mapping
 * follows the last draw.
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
import net.sf.obvofen.android.tractivate.model.Part;
import net.sf.obvofen.android.tractivate.model.PartList;
import net.sf.obvofen.android.tractivate.model.db.Event;

/**
 * Represents the composer view
 */
public class ComposerView extends View {
	private boolean mIsEnabled;
	private boolean mIsLocked;
	/**
	 * Result of the tap that began a drag; every cell the drag crosses is set to it.
	 */
	private boolean mTouchLastState;
	private PartList mParts;
	private Part mSelectedPart;
	private boolean mIsPlaying;
	private int mCurrentStep;
	
	/**
	 * Row being dragged in locked mode, and whether a drag is in progress; onDraw outlines this
	 * row.
	 */
	private boolean mIsMoving;
	private int mMovingChannel;
	
	private float mOffsetLeft;
	private float mOffsetTop;
	private float mStepWidth;
	private float mChannelHeight;
	
	private int mColorEvent;
	private int mColorLockedEvent;
	private int mColorGrid;
	private int mColorGridQuarter;
	private int mColorBorder;
	private int mColorPlayback;
	
	private Paint mGridPaint;
	private Paint mGridQuarterPaint;
	private Paint mEventPaint;
	private Paint mGridBorderPaint;
	private Paint mPlaybackPaint;
	
	private Rect mBounds;
	private RectF mEventMarker;
	
	private ComposerViewUpdateListener mUpdateListener;
	
	public ComposerView(final Context context) {
		super(context);
		
		onCreate(context);
	}
	
	public ComposerView(final Context context, final AttributeSet attrs) {
		super(context,attrs);
		
		onCreate(context);
	}
	
	public ComposerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context,attrs,defStyle);
		
		onCreate(context);
	}
	
	private void onCreate(final Context context) {
		mIsEnabled = true;
		
		mColorGrid = 0xff383838;
		mColorGridQuarter = 0xff484848;
		mColorEvent = Constants.getThemeColor();
		mColorLockedEvent = Color.GRAY;
		
		mColorBorder = mColorEvent;
		mColorPlayback = Color.WHITE;
		
		mBounds = new Rect();
		
		mGridPaint = new Paint();
		mGridPaint.setStyle(Paint.Style.STROKE);
		mGridPaint.setColor(mColorGrid);
		
		mGridQuarterPaint = new Paint();
		mGridQuarterPaint.setStyle(Paint.Style.STROKE);
		mGridQuarterPaint.setColor(mColorGridQuarter);
		
		mGridBorderPaint = new Paint();
		mGridBorderPaint.setStyle(Paint.Style.STROKE);
		mGridBorderPaint.setColor(mColorBorder);
		
		mPlaybackPaint = new Paint();
		mPlaybackPaint.setStyle(Paint.Style.STROKE);
		mPlaybackPaint.setColor(mColorPlayback);
		
		mEventPaint = new Paint();
		mEventPaint.setStyle(Paint.Style.FILL);
		mEventMarker = new RectF();
	}
	
	public void setUpdateListener(final ComposerViewUpdateListener value) {
		mUpdateListener = value;
	}
	
	public void setPartList(final PartList value) {
		mParts = value;
	}
	
	/**
	 * Looks the part up by index in the list given to setPartList, so that must be set first.
	 */
	public void setSelectedPart(final int value) {
		mSelectedPart = mParts.get(value);
	}
	
	public void setCurrentStep(final int value) {
		mCurrentStep = value;
	}
	
	public void setIsPlaying(final boolean value) {
		mIsPlaying = value;
	}
	
	@Override
	public void setEnabled(final boolean value) {
		mIsEnabled = value;
		super.setEnabled(value);
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.getClipBounds(mBounds);
		
		int lineLength = 1;
		// One pixel is held back so the right and bottom border lines fall inside the clip.
		int width = mBounds.width() - lineLength;
		int height = mBounds.height() - lineLength;
		
		mStepWidth = width / Constants.STEP_COUNT;
		mChannelHeight = height / Constants.CHANNEL_COUNT;
		
		float gridWidth = (mStepWidth * Constants.STEP_COUNT);
		float gridHeight = (mChannelHeight * Constants.CHANNEL_COUNT);
		
		// Space left over from rounding the cell sizes is split evenly so the grid is centred,
		// then cut to whole pixels.
		mOffsetLeft = (int)((width - gridWidth) / 2);
		mOffsetTop = (int)((height - gridHeight) / 2);
		
		// Draw horizontal lines
		float hPos;
		for (int i = 1; i < Constants.CHANNEL_COUNT; i++) {
			hPos = mOffsetTop + (i * mChannelHeight);
			canvas.drawLine(mOffsetLeft,hPos,mOffsetLeft+gridWidth,hPos,mGridPaint);
		}
		// Draw vertical lines
		float vPos;
		for (int i = 1; i < Constants.STEP_COUNT; i++) {
			vPos = mOffsetLeft + (i * mStepWidth);
			// Every fourth step line uses the lighter quarter colour, grouping steps in fours.
			if (i % 4 == 0) {
				canvas.drawLine(vPos,mOffsetTop,vPos,mOffsetTop+gridHeight,mGridQuarterPaint);
			} else {
				canvas.drawLine(vPos,mOffsetTop,vPos,mOffsetTop+gridHeight,mGridPaint);
			}
		}
		// Draw border
		canvas.drawRect(mOffsetLeft,mOffsetTop,mOffsetLeft+gridWidth,mOffsetTop+gridHeight,mGridBorderPaint);
		
		if (mSelectedPart != null) {
			// Lock mode is recomputed here on each draw, and only while a part is selected;
			// onTouchEvent acts on the value from the last draw.
			mIsLocked = mSelectedPart.isLocked() || (!mIsEnabled);
			mEventPaint.setColor(mIsLocked ? mColorLockedEvent : mColorEvent);
			for (int i = 0; i < Constants.STEP_COUNT; i++) {
				vPos = mOffsetLeft + (i * mStepWidth);
				for (int j = 0; j < Constants.CHANNEL_COUNT; j++) {
					hPos = mOffsetTop + (j * mChannelHeight);
					if (mSelectedPart.getEvent(i,j) != null) {
						// The marker is inset from the cell edges so filled cells don't cover the
						// grid lines.
						mEventMarker.set(vPos+4,hPos+4,vPos+mStepWidth-3,hPos+mChannelHeight-3);
						canvas.drawRect(mEventMarker,mEventPaint);
					}
				}
				// The playing step is shown by short lines just inside the top and bottom border
				// of its column.
				if (mIsPlaying && (i == mCurrentStep)) {
					canvas.drawLine(vPos+2,mOffsetTop+1,vPos+mStepWidth-1,mOffsetTop+1,mPlaybackPaint);
					canvas.drawLine(vPos+2,mOffsetTop+gridHeight-1,vPos+mStepWidth-1,mOffsetTop+gridHeight-1,mPlaybackPaint);
				}
			}
		}
		
		// Leaving locked mode cancels any row drag so no stale outline is drawn.
		if (!mIsLocked) {
			mIsMoving = false;
		}
		
		if (mIsMoving) {
			hPos = mOffsetTop + (mMovingChannel * mChannelHeight);
			canvas.drawRect(mOffsetLeft+1,hPos+1,mOffsetLeft+gridWidth-1,hPos+mChannelHeight-1,mPlaybackPaint);
		}
	}
	
	/**
	 * Returns -1 when more than one pointer is down; otherwise the index of pointer id 0, which
	 * may also be -1.
	 */
	private int getPointerIndex(final MotionEvent event) {
		int retValue = -1;
		
		int pointerIndex = event.getPointerCount() - 1;
		if (pointerIndex == 0) {
			retValue = event.findPointerIndex(pointerIndex);
		}
		
		return retValue;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean retValue = true;
		int pointerIndex;
		
		if (!mIsLocked) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pointerIndex = getPointerIndex(event);
				if (pointerIndex != -1) {
					int step = getStep(event.getX(pointerIndex));
					int channel = getChannel(event.getY(pointerIndex));
					if ((step != -1) && (channel != -1)) {
						// Remembers whether this tap added or removed an event so the following
						// move events repeat the same action.
						mTouchLastState = toggleEvent(step,channel);
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				pointerIndex = getPointerIndex(event);
				if (pointerIndex != -1) {
					int step = getStep(event.getX(pointerIndex));
					int channel = getChannel(event.getY(pointerIndex));
					if ((step != -1) && (channel != -1)) {
						// Drag painting: touches outside the grid are skipped, and setEvent
						// returns early on cells already in that state.
						setEvent(step,channel,mTouchLastState);
					}
				}
			} else {
				retValue = super.onTouchEvent(event);
			}
		} else {
			// Locked mode: a tap on a row starts a drag of that row, unless a drag is already in
			// progress.
			if ((!mIsMoving) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
				pointerIndex = getPointerIndex(event);
				if (pointerIndex != -1) {
					int channel = getChannel(event.getY(pointerIndex));
					if (channel != -1) {
						mIsMoving = true;
						mMovingChannel = channel;
						invalidate();
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// A release ends the drag only when it lands on a row; otherwise mIsMoving stays
				// set.
				pointerIndex = getPointerIndex(event);
				if (pointerIndex != -1) {
					int channel = getChannel(event.getY(pointerIndex));
					if (channel != -1) {
						mIsMoving = false;
						invalidate();
					}
				}
			} else if ((mIsMoving) && (event.getAction() == MotionEvent.ACTION_MOVE)) {
				pointerIndex = getPointerIndex(event);
				if (pointerIndex != -1) {
					int channel = getChannel(event.getY(pointerIndex));
					if (channel != -1) {
						if (Math.abs(channel - mMovingChannel) == 1) {
							// swapChannels acts only on neighbouring rows; after a jump of more
							// than one row the moving row stays where it is.
							swapChannels(mMovingChannel,channel);
							mMovingChannel = channel;
						}
					} else {
						// Dragging off the grid ends the move.
						mIsMoving = false;
						invalidate();
					}
				}
			} else {
				retValue = super.onTouchEvent(event);
			}
		}
		
		return retValue;
	}
	
	/**
	 * Adds an event when the cell is empty and removes it otherwise, returning true for an add;
	 * the listener is asked for a preview only on an add.
	 */
	private boolean toggleEvent(final int stepNumber, final int channelNumber) {
		Event event = mSelectedPart.getEvent(stepNumber,channelNumber);
		boolean eventState = (event == null);
		if ((mUpdateListener != null) && eventState) {
			mUpdateListener.onChannelPreviewRequest(channelNumber);
		}
		
		mSelectedPart.setEvent(stepNumber,channelNumber,eventState);
		invalidate();
		
		return eventState;
	}
	
	private void setEvent(final int stepNumber, final int channelNumber, final boolean value) {
		// A cell already in that state keeps its event, with its accent and overrides.
		if ((mSelectedPart.getEvent(stepNumber,channelNumber) != null) == value) { return; }
		mSelectedPart.setEvent(stepNumber,channelNumber,value);
		invalidate();
	}
	
	private void swapChannels(final int fromChannel, final int toChannel) {
		// Invalid channel selection
		if ((toChannel < 0) || (toChannel >= Constants.CHANNEL_COUNT) || (fromChannel < 0) || (fromChannel >= Constants.CHANNEL_COUNT)) { return; }
		// Can only swap single rows
		if (Math.abs(fromChannel - toChannel) > 1) { return; }
		
		// Both cells are cleared before either event is re-added, so neither re-add lands on a
		// cell still holding the other event; the Event objects are kept, with only their channel
		// changed.
		for (int i = 0; i < Constants.STEP_COUNT; i++) {
			Event eventFrom = mSelectedPart.getEvent(i,fromChannel);
			mSelectedPart.setEvent(i,fromChannel,false);
			Event eventTo = mSelectedPart.getEvent(i,toChannel);
			mSelectedPart.setEvent(i,toChannel,false);
			
			if (eventFrom != null) {
				eventFrom.setChannel(toChannel);
				mSelectedPart.setEvent(eventFrom);
			}
			
			if (eventTo != null) {
				eventTo.setChannel(fromChannel);
				mSelectedPart.setEvent(eventTo);
			}
		}
		
		invalidate();
	}
	
	private int getStep(final float fpos) {
		int step;
		
		if (fpos < mOffsetLeft) {
			step = -1;
		} else {
			// For example, with a left offset of 2 and a step width of 30, x = 95 gives (95 - 2) /
			// 30 = 3.1, so step 3; only steps 0 through 15 are accepted.
			step = (int)((fpos - mOffsetLeft) / mStepWidth);
			if ((step < 0) || (step > 15)) {
				step = -1;
			}
		}
		
		return step;
	}
	
	private int getChannel(final float fpos) {
		int channel;
		
		if (fpos < mOffsetTop) {
			channel = -1;
		} else {
			// Same mapping on the vertical axis, where only rows 0 through 7 are accepted.
			channel = (int)((fpos - mOffsetTop) / mChannelHeight);
			if ((channel < 0) || (channel > 7)) {
				channel = -1;
			}
		}
		
		return channel;
	}
}
