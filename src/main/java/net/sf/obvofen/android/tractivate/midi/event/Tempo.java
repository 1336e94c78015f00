package net.sf.obvofen.android.tractivate.midi.event;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.obvofen.android.tractivate.midi.MidiFile;

public class Tempo extends MidiEvent {

    public Tempo (float tempo) {
        super(0L);
        // Microseconds per quarter note from beats per minute, e.g. 120 gives 500000. The result
        // must fit into the 3 bytes written.
        mMPQN = (int) (60000000.0f / tempo);
    }

    /**
     * FF, 51, length 3 and three value bytes.
     */
    @Override
    public int getEventSize() {
        return 6;
    }

    @Override
    public void write (OutputStream out) throws IOException {
        super.write(out);
        out.write(0xFF);

        // tempo meta event (51hex is decimal 81)
        out.write(0x51);

        // tempo length 3 bytes
        out.write(3);

        // tempo value
        out.write(MidiFile.intToByteArray(mMPQN, 3));
    }

    // MPQN = microseconds per quarter note
    private int mMPQN;
}
