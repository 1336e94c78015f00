/*
 * Builds a ChannelList of channels with given play states and reads getPlaybackLevel after
 * updatePlaybackState or resetPlaybackState. This checks that solo overrides mute, that mute
 * silences only its own channel, and that a reset clears both.
 */
package net.sf.obvofen.android.tractivate.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import net.sf.obvofen.android.tractivate.model.db.Channel;

public class ChannelListTest {

	/**
	 * Level is left at a new Channel's default, so the expected "1"s rely on that default being
	 * above zero.
	 */
	private static ChannelList channels(int... states) {
		ChannelList list = new ChannelList();
		for (int i = 0; i < states.length; i++) {
			// Channel(0, i) gives channel i, so list position and channel order match the
			// characters audible() builds.
			Channel channel = new Channel(0, i);
			channel.setPlayState(states[i]);
			list.add(channel);
		}
		return list;
	}

	/** One character per channel: 1 if it plays (level above 0), else 0. */
	private static String audible(ChannelList list) {
		StringBuilder sb = new StringBuilder();
		for (Channel channel : list) sb.append(channel.getPlaybackLevel() > 0 ? '1' : '0');
		return sb.toString();
	}

	@Test
	public void updatePlaybackStateLetsSoloWinOverMuteAndMuteSilenceOnlyMuted() {
		ChannelList list = channels(Channel.STATE_PLAY, Channel.STATE_MUTE, Channel.STATE_SOLO);
		list.updatePlaybackState();
		// With a solo present, the playing channel and the muted one are both silent.
		assertEquals("only solo channels play", "001", audible(list));

		// Taking away the only solo leaves just the mute in force, so "001" becomes "101".
		list.get(2).setPlayState(Channel.STATE_PLAY);
		list.updatePlaybackState();
		assertEquals("muted channel is silent", "101", audible(list));

		list.get(1).setPlayState(Channel.STATE_PLAY);
		list.updatePlaybackState();
		assertEquals("all play", "111", audible(list));
	}

	@Test
	public void resetPlaybackStateMakesAllChannelsActiveAndPlaying() {
		ChannelList list = channels(Channel.STATE_MUTE, Channel.STATE_SOLO, Channel.STATE_PLAY);
		// Updating first lets mute and solo silence channels, so the reset has levels to restore
		// as well as states to clear.
		list.updatePlaybackState();
		list.resetPlaybackState();
		assertEquals("111", audible(list));
		for (Channel channel : list) assertEquals(Channel.STATE_PLAY, channel.getPlayState());
	}
}
