package net.sf.obvofen.android.tractivate.model;

import java.util.Locale;

import net.sf.obvofen.android.tractivate.model.db.Channel;
import net.sf.obvofen.android.tractivate.model.db.Event;

/**
 * Model class for a single event within an event list view.
 */
public class EventListItem {

    /**
     * Constructs a new event item for a list by the given channel, event and name
     * and the control settings for the preset. The constructor does not read the settings from
     * the database.
     *
     * @param channel the channel the event occurs on
     * @param event the event to display
     * @param name the name of the preset
     */
    public EventListItem(Channel channel, Event event, String name) {
        // Pan and pitch are resolved once here, from the event's override if set and otherwise
        // from the channel. Later channel changes do not show until a new item is built.
        mStep = event.getStep();
        mChannel = event.getChannel();
        mName = name;
        mPanOverride = event.isPanOverride();
        mPan = mPanOverride ? event.getPan() : channel.getPan();
        mPitchOverride = event.isPitchOverride();
        mPitch = mPitchOverride ? event.getPitch() : channel.getPitch();
        mAccent = event.getAccent();
    }

    public int getStep() {
        return mStep;
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is; step 0 shows as "01".
     */
    public String getStepString() {
        // output formatted step number (from 1 to 16)
        return String.format(Locale.US, "%02d", mStep + 1);
    }

    public int getChannel() {
        return mChannel;
    }

    public String getChannelString() {
        // output formatted channel number (1 to 8)
        return String.format(Locale.US, "Ch %d", mChannel + 1);
    }

    public String getName() {
        return mName;
    }

    public boolean isPanOverride() {
        return mPanOverride;
    }

    /**
     * Pan below 0.5 shows "L", above 0.5 "R", and exactly 0.5 "C".
     */
    public String getPanString() {
        String pan = "C";
        if (mPan < 0.5f) {
            pan = "L";
        }
        else if (mPan > 0.5f) {
            pan = "R";
        }
        return pan;
    }

    public boolean isPitchOverride() {
        return mPitchOverride;
    }

    public String getPitchString() {
        // Zero is shown without a sign, since %+d would give "+0". Other values show as e.g. "+3"
        // or "-2".
        return (mPitch == 0) ? "0" : String.format(Locale.US,"%+d", mPitch);
    }

    public String getAccentString() {
        return mAccent ? "*" : "";
    }

    private int mStep;
    private int mChannel;
    private String mName;
    private boolean mPanOverride;
    private float mPan;
    private boolean mPitchOverride;
    private int mPitch;
    private boolean mAccent;
}
