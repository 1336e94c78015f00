package net.sf.obvofen.android.tractivate.midi.event;

import java.io.IOException;
import java.io.OutputStream;

public class TimeSignature extends MidiEvent {

    public TimeSignature (int num, int den) {
        super(0L);
        mNum = num;
        // The file stores the denominator as a power of two, e.g. 4 becomes 2.
        mDen = asPowerOf2(den);
    }

    /**
     * FF, 58, length 4 and four data bytes.
     */
    @Override
    public int getEventSize() {
        return 7;
    }

    @Override
    public void write (OutputStream out) throws IOException {
        super.write(out);
        out.write(0xFF);
        // time signature meta event (58hex is decimal 88)
        out.write(0x58);
        // length 4
        out.write(4);
        out.write(mNum);
        out.write(mDen);
        // 24 - MIDI clocks per metronome click
        out.write(24);
        // 8 - Number of 32nd notes in a MIDI quarter note
        out.write(8);
    }

    private int asPowerOf2(int num) {
        switch (num) {
            case 2: return 1;
            case 4: return 2;
            case 8: return 3;
            case 16: return 4;
            case 32: return 5;
            // Denominators other than 2 to 32 give exponent 0, which the file reads as a
            // denominator of 1.
            default: return 0;
        }
    }

    private int mNum;
    private int mDen;
}
