/*
 * Holds the settings of one copied event: its step and channel position, pan and pitch with flags
 * telling whether they override the channel values, and the accent. It has no tie to a part, so
 * Clipboard can paste it into any part at the same step and channel.
 */
package net.sf.obvofen.android.tractivate.model;

public class ClipboardEvent {

    public ClipboardEvent(int step, int channel, float pan, boolean panOverride,
                          int pitch, boolean pitchOverride, boolean accent) {
        mStep = step;
        mChannel = channel;
        mPan = pan;
        mPanOverride = panOverride;
        mPitch = pitch;
        mPitchOverride = pitchOverride;
        mAccent = accent;
    }

    /**
     * Returns a separate instance with the same field values; every field is a primitive, so
     * nothing is shared with the source.
     */
    public ClipboardEvent copy() {
        return new ClipboardEvent(mStep, mChannel, mPan, mPanOverride, mPitch, mPitchOverride, mAccent);
    }

    public int getStep() {
        return mStep;
    }

    public int getChannel() {
        return mChannel;
    }

    public float getPan() {
        return mPan;
    }

    public boolean isPanOverride() {
        return mPanOverride;
    }

    public int getPitch() {
        return mPitch;
    }

    public boolean isPitchOverride() {
        return mPitchOverride;
    }

    public boolean getAccent() {
        return mAccent;
    }

    private int mStep;
    private int mChannel;
    private float mPan;
    private boolean mPanOverride;
    private int mPitch;
    private boolean mPitchOverride;
    private boolean mAccent;
}
