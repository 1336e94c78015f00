package net.sf.obvofen.android.tractivate.midi.event;

import java.io.IOException;
import java.io.OutputStream;

public class TrackName extends MidiEvent {

    public TrackName (String name) {
        super(0L);
        mName = name;
        // The name must not be null. The length prefix is a variable-length quantity, so its byte
        // count grows with the length of the encoded name, which write puts out.
        mSize = new IntegerByteArray(name.getBytes().length);
    }

    public String getName() {
        return mName;
    }

    /**
     * Example: "Drums" needs 2 + 1 + 5 = 8 bytes.
     */
    @Override
    public int getEventSize() {
        // 1 for MF event (FFhex), 1 for event type (3), byte array size for name length
        return 2 + mSize.getByteCount() + mSize.getValue();
    }

    @Override
    public void write (OutputStream out) throws IOException {
        super.write(out);
        out.write(0xFF);
        // track name 0x03
        out.write(3);
        out.write(mSize.getByteData());
        out.write(mName.getBytes());
    }

    private String mName;
    private IntegerByteArray mSize;
}
