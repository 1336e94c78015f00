/*
 * Builds one MIDI note-on or note-off channel event and writes its status, note and velocity bytes
 * after what the base class writes.
 */
package net.sf.obvofen.android.tractivate.midi.event;

import java.io.IOException;
import java.io.OutputStream;

public class NoteOnOff extends MidiEvent {

    public NoteOnOff (long ticks, boolean on, int channel, int value, int velocity) {
        super(ticks);
        mChannel = channel & 0x0F;
        mNoteOnOff  = (on) ? 0x09 : 0x08;
        mNoteValue = value & 0xFF;
        mNoteVelocity = velocity & 0xFF;
    }

    public int getType() {
        return mNoteOnOff;
    }

    public int getChannel() {
        return mChannel;
    }

    @Override
    public int getEventSize() {
        return 3;
    }

    @Override
    public void write (OutputStream out) throws IOException {
        super.write(out);
        // For a note on at channel 3 the status byte is (9 << 4) + 3 = 0x93; the mask in the
        // constructor keeps the channel within the low four bits.
        out.write((mNoteOnOff << 4) + mChannel);
        out.write(mNoteValue);
        out.write(mNoteVelocity);
    }

    private int mChannel;
    private int mNoteOnOff;
    private int mNoteValue;
    private int mNoteVelocity;
}
