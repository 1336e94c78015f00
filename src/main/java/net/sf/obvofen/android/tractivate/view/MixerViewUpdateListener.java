package net.sf.obvofen.android.tractivate.view;

/**
 * Receives a channel number whenever MixerView changes the selection or the selected channel's
 * level.
 */
public interface MixerViewUpdateListener {
	public void onChannelChanged(int channelNumber);
}
