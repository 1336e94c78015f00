/*
 * Checks that repeated play calls on SoundPlayer start at most one playback thread, and that a
 * stop made straight after play is not lost. The Listener holds the first sample request on a
 * latch. A second thread would therefore show up as a second call while the first is still held.
 */
package net.sf.obvofen.android.tractivate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.obvofen.android.tractivate.model.SoundPlayer;
import net.sf.obvofen.android.tractivate.model.SoundPlayerUpdateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

	/** Counts the calls for samples; the first one waits until released. */
	private static class Listener implements SoundPlayerUpdateListener {
		final AtomicInteger calls = new AtomicInteger();
		final CountDownLatch release = new CountDownLatch(1);

		public void onSoundPlayerStarted(int playerId) {
		}

		public void onSoundPlayerStopped(int playerId) {
		}

		public long[] getSamples(int playerId) {
			// After 1000 calls it returns null at once, without waiting.
			if (calls.incrementAndGet() > 1000) return null;
			try {
				// The wait gives up after ten seconds, so a request is never held longer than that
				// if the latch is not released.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			return new long[] { 0 };
		}
	}

	@Test
	public void aSecondPlayStartsNoOtherThreadAndAStopRightAfterPlayIsKept() throws Exception {
		Listener listener = new Listener();
		SoundPlayer player = new SoundPlayer(1, 0);
		player.setUpdateListener(listener);
		try {
			player.play();
			player.play();
			// Polls until the first request arrives or ten seconds pass. The extra 200 ms gives
			// any second thread time to call in.
			long deadline = System.currentTimeMillis() + 10000;
			while (listener.calls.get() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(5);
			Thread.sleep(200);
			assertEquals("threads asking for samples", 1, listener.calls.get());
		} finally {
			// Stop comes before the release, so the held request returns to a stopped player;
			// finish then joins the playback thread and runs what it posted.
			player.stop();
			listener.release.countDown();
			TestSupport.finish("Playback Thread");
		}

		Listener stopped = new Listener();
		player.setUpdateListener(stopped);
		player.play();
		player.stop();
		stopped.release.countDown();
		TestSupport.finish("Playback Thread");
		// The thread may ask once before the stop is made, but playback does not run on.
		assertTrue("calls after the stop: " + stopped.calls.get(), stopped.calls.get() <= 1);
		player.release();
	}
}
