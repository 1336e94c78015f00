package net.sf.obvofen.android.tractivate.midi.event;

/**
 * Value converter for integers to a byte array with a variable length according to
 * the MIDI specification.
 */
public class IntegerByteArray {

    /**
     * Constructs an instance by the given integer value.
     *
     * @param value the value to convert (must be a non-negative integer)
     */
    public IntegerByteArray (int value) {
        setValue(value);
    }

    /**
     * Returns the integer value.
     *
     * @return the value
     */
    public int getValue() {
        return mValue;
    }

    /**
     * Sets the integer value.
     *
     * @param value the value to set
     */
    public void setValue(int value) {
        mValue = value;
        convertToBytes();
    }

    /**
     * Returns the number of bytes for the array.
     *
     * @return the byte count
     */
    public int getByteCount() {
        return mByteCount;
    }

    /**
     * Returns the byte array representation.
     *
     * @return the byte array
     */
    public byte[] getByteData() {
        return mByteData;
    }

    /**
     * Encodes mValue as a MIDI variable-length quantity, 7 bits per byte, most significant group
     * first. Example: 200 gives the groups 72 and 1, written as 0x81 0x48.
     */
    private void convertToBytes() {
        if (mValue != 0) {
            // for any value != 0
            mByteCount = 0;
            // determine the number of bytes, take at most 4 bytes,
            // each byte holds 7 bits of the value
            int[] bits = new int[4];
            int rest = mValue;
            // At most 4 bytes are produced, so only the low 28 bits of the value are encoded.
            while ((mByteCount < 4) && (rest > 0)) {
                // add lower 7 bits (ignore higher 25 bits)
                bits[mByteCount] = rest & 0x7F;
                mByteCount++;
                // divide value by 128 (right shift 7 bits)
                rest = rest >> 7;
            }
            // all bytes except the lowest one get the highest bit set to indicate
            // that a next byte follows
            for (int i=1 ; i < mByteCount ; i++) {
                // bits[0] is written last, so it is the only byte that keeps the continuation bit
                // clear.
                bits[i] = bits[i] | 0x80;
            }
            // allocate byte array and put the values into the array
            mByteData = new byte[mByteCount];
            for (int i=0 ; i < mByteCount ; i++) {
                // reversed order (high to low)
                byte value = (byte) (bits[mByteCount - 1 - i]);
                mByteData[i] = value;
            }
        }
        else {
            // use one byte for the value 0
            mByteCount = 1;
            // The loop would produce no byte at all for 0, so a single zero byte is set here.
            mByteData = new byte[1];
            mByteData[0] = 0;
        }
    }

    private int mValue;
    private int mByteCount;
    private byte[] mByteData;
}
