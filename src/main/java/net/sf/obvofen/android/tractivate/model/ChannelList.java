package net.sf.obvofen.android.tractivate.model;

import java.util.ArrayList;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.model.db.Channel;

/**
 * Model class for a list of channels.
 */
public class ChannelList extends ArrayList<Channel> {

    /**
     * Resets the load state of all channels.
     */
    public void resetLoadState() {
        for (Channel channel : this) {
            channel.setLoadState(Constants.WAVE_EMPTY);
        }
    }

    /**
     * Resets the play state of all channels.
     */
    public void resetPlaybackState() {
        for (Channel channel : this) {
            // All channels become audible again and play state returns to 0, whatever their solo
            // or mute flags.
            channel.setActive(true);
            channel.setPlayState(Channel.STATE_PLAY);
        }
    }

    /**
     * Updates the active flag of all channels according to the solo state of each channel.
     * If any channel is marked as solo, all non-solo channels are not active (silent).
     * If no channel is marked as solo, a channel is active only if it is not muted.
     */
    public void updatePlaybackState() {
        // Solo wins over mute. A channel that is both solo and muted is active while any solo
        // channel exists.
        if (haveSoloChannels()) {
            for (Channel channel : this) {
                channel.setActive(channel.isSolo());
            }
        }
        else if (haveMuteChannels()) {
            for (Channel channel : this) {
                channel.setActive(!channel.isMute());
            }
        }
        else {
            for (Channel channel : this) {
                channel.setActive(true);
            }
        }
    }

    /**
     * Stops at the first solo channel; an empty list gives false.
     */
    private boolean haveSoloChannels() {
        boolean soloFlag = false;
        for (Channel channel : this) {
            if (channel.isSolo()) {
                soloFlag = true;
                break;
            }
        }
        return soloFlag;
    }

    private boolean haveMuteChannels() {
        boolean muteFlag = false;
        for (Channel channel : this) {
            if (channel.isMute()) {
                muteFlag = true;
                break;
            }
        }
        return muteFlag;
    }
}
