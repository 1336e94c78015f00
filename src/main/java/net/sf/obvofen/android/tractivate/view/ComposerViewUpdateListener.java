/*
 * Callback from ComposerView asking for a preview of a channel when a tap adds an event.
 */
package net.sf.obvofen.android.tractivate.view;

public interface ComposerViewUpdateListener {
	public void onChannelPreviewRequest(int channel);
}
