/*
 * Base for track-chunk events: each holds its absolute tick, fixed at construction, and a delta
 * time that starts at 0 and is replaced by setDelta, so getDataSize and write both reflect
 * whatever delta was set last.
 */
package net.sf.obvofen.android.tractivate.midi.event;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of all events in a track chunk. Each event is written as its delta time, a MIDI
 * variable-length quantity, followed by the subclass's own bytes.
 */
public abstract class MidiEvent {

    public MidiEvent (long ticks) {
        mTick = ticks;
        mDelta = new IntegerByteArray(0);
    }

    /**
     * Returns the absolute position of the event in ticks.
     */
    public long getTick() {
        return mTick;
    }

    /**
     * Sets the ticks since the previous event of the track.
     */
    public void setDelta(long delta) {
        mDelta = new IntegerByteArray((int) delta);
    }

    /**
     * The bytes the event takes in the track chunk: the delta time plus the event itself.
     */
    public int getDataSize() {
        return mDelta.getByteCount() + getEventSize();
    }

    /**
     * The bytes the subclass writes after the delta time.
     */
    public abstract int getEventSize();

    public void write (OutputStream out) throws IOException {
        // Writes only the delta bytes; the event's own getEventSize bytes must follow for
        // getDataSize to match what reaches the stream.
        out.write(mDelta.getByteData());
    }

    private long mTick;
    private IntegerByteArray mDelta;
}
