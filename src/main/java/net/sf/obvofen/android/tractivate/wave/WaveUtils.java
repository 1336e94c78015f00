/*
 * Little-endian integer packing, chunk-size padding and constant-power pan gains for wave data.
 */
package net.sf.obvofen.android.tractivate.wave;

public class WaveUtils {

	private static final double HALF_PI = Math.PI / 2;

	/**
	 * Builds the value from the last byte back, each byte unsigned, so the bytes 0x34, 0x12 give
	 * 0x1234.
	 */
	public static long readDataLE(byte[] buffer, int pos, int numBytes) {
		int last = numBytes - 1;
		int index = pos + last;

		long result = buffer[index] & 0xFF;
		for (int i = 0; i < last; ++i) {
			index--;
			result = (result << 8) + (0xFF & buffer[index]);
		}

		return result;
	}

	public static void writeDataLE(long val, byte[] buffer, int pos, int numBytes) {
		for (int i = 0; i < numBytes; ++i) {
			buffer[pos] = (byte) (val & 0xFF);
			val = val >> 8;
			pos++;
		}
	}

	/**
	 * RIFF chunks are word-aligned: 5 becomes 6.
	 */
	public static long alignChunkSize(long chunkSize) {
		if (chunkSize % 2 == 1)
			chunkSize++;
		return chunkSize;
	}

	/**
	 * Position 0 gives left 1 and right near 0; 0.5 gives about 0.707 to each side.
	 */
	public static float getLeftPanLevel(float panPosition)
	{
		return (float)Math.cos(panPosition * HALF_PI);
	}

	public static float getRightPanLevel(float panPosition)
	{
		return (float)Math.cos((1.0 - panPosition) * HALF_PI);
	}
}
