package net.sf.obvofen.android.tractivate.model;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.model.db.Event;

/**
 * Model for a musical part.
 */
public class Part {

    /**
     * Creates a new part. The {@code partId} must be unique within a track.
     *
     * @param trackId the track this part belongs to
     * @param partId the id of the part
     * @param locked {@code true} if the part is locked
     */
    public Part(long trackId, int partId, boolean locked) {
        // Events are indexed [step][channel], and an empty cell is null.
        mTrackId = trackId;
        mPartId = partId;
        // 16 steps by 8 channels
        mEvents = new Event[Constants.STEP_COUNT][Constants.CHANNEL_COUNT];
        // The lock is only stored. No method of this class checks it, so setEvent also changes a
        // locked part.
        setLocked(locked);
    }

    public long getTrackId() {
        return mTrackId;
    }

    public int getPartId() {
        return mPartId;
    }

    /**
     * Sets the id of this part to the given value.
     * Additionally sets the new part id for all events.
     *
     * @param partId the new part id
     */
    public void setPartId(int partId) {
        // Each event keeps its own part id, so the new id is pushed to all events to keep them
        // consistent with the part.
        mPartId = partId;
        for (int step = 0 ; step < Constants.STEP_COUNT ; step++) {
            for (int chan = 0 ; chan < Constants.CHANNEL_COUNT ; chan++) {
                if (mEvents[step][chan] != null) {
                    mEvents[step][chan].setPartId(partId);
                }
            }
        }
    }

    /**
     * Replaces whatever event sits at the event's step and channel. Its track and part ids are not
     * checked against this part. A step outside 0..15 or a channel outside 0..7 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setEvent(Event event) {
        mEvents[event.getStep()][event.getChannel()] = event;
    }

    /**
     * Sets or deletes a step by the given step number and channel.
     *
     * @param step the step to change (beginning with 0)
     * @param chan the channel for the step (beginning with 0)
     * @param gridON the new state for the step
     */
    public void setEvent(int step, int chan, boolean gridON) {
        // Turning a step on always creates a fresh event, discarding any earlier pan, pitch or
        // accent at that position.
        Event event = (gridON)? new Event(mTrackId, mPartId, step, chan) : null;
        mEvents[step][chan] = event;
    }

    public Event getEvent(int step, int chan) {
        return mEvents[step][chan];
    }

    /**
     * Checks the lock state for the part. The lock state for a part is usually used to mark
     * a part as protected against accidental changes within a song.
     *
     * @return the current lock state
     */
    public boolean isLocked() {
        return mIsLocked;
    }

    /**
     * Sets the lock state for this part. The lock state for a part is usually used to protect
     * a part against accidental changes within a song.
     *
     * @param lockState the new lock state
     */
    public void setLocked(boolean lockState) {
        mIsLocked = lockState;
    }

    /**
     * Checks whether the part is clear (no events) or not.
     *
     * @return {@code true} if there are no events for the part,
     *     {@code false} if there is at least one event for the part
     */
    public boolean isEmpty() {
        // Returns at the first event found.
        for (int step = 0 ; step < Constants.STEP_COUNT ; step++) {
            for (int chan = 0; chan < Constants.CHANNEL_COUNT; chan++) {
                if (mEvents[step][chan] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    private long mTrackId;
    private int mPartId;
    private Event[][] mEvents;
    private boolean mIsLocked;
}
