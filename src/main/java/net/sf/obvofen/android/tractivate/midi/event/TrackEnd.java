/*
 * Writes the MIDI end-of-track meta event at the given tick: a 0xFF marker, type 0x2F and a zero
 * length, the three bytes getEventSize reports.
 */
package net.sf.obvofen.android.tractivate.midi.event;

import java.io.IOException;
import java.io.OutputStream;

public class TrackEnd extends MidiEvent {

    public TrackEnd (long ticks) {
        super(ticks);
    }

    @Override
    public int getEventSize() {
        return 3;
    }

    @Override
    public void write (OutputStream out) throws IOException {
        super.write(out);
        out.write(0xFF);
        // end of track meta event (2Fhex is decimal 47)
        out.write(0x2F);
        // data length 0
        out.write(0);
    }

}
