/*
 * Callback invoked by ChannelControlView after each handled tap, with the computed channel number.
 */
package net.sf.obvofen.android.tractivate.view;

public interface ChannelControlViewUpdateListener {
	public void onChannelControlChanged(int channel);
}
