package net.sf.obvofen.android.tractivate.wave;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a Wave as PCM WAVE with a 16-byte format chunk, replacing the file.
 */
public class WaveWriter {

	private static final int BUFFER_SIZE = 0x1000;

	private Wave mWave;
	private FileOutputStream mOutStream;
	private byte[] mBuffer;
	private int mBufferIndex;
	private int mFrameCounter;

	private WaveWriter(Wave wave) {
		mWave = wave;
		mBuffer = new byte[BUFFER_SIZE];
	}

	public static void write(Wave wave, File file) throws IOException, WaveException {
		new WaveWriter(wave).write(file);
	}

	private void write(File file) throws IOException, WaveException {
		// check values for validity
		if (mWave.getChannelCount() < 1 || mWave.getChannelCount() > 0xFFFF) {
			throw new WaveException("channel count out of bounds");
		}
		if (mWave.getFrameCount() < 0) {
			throw new WaveException("number of frames must be positive");
		}
		if (mWave.getSampleBitSize() < 2 || mWave.getSampleBitSize() > 0xFFFF) {
			throw new WaveException("sample size out of bounds");
		}
		if (mWave.getSampleRate() < 0) {
			throw new WaveException("sample rate must be positive");
		}

		try {
			mOutStream = new FileOutputStream(file);

			// calculate the chunk sizes
			long dataChunkSize = mWave.getFrameByteSize() * mWave.getFrameCount();
			// Bytes after the RIFF size field: 36 of header plus the data.
			long mainChunkSize = 4 + // RIFF Type
					8 + // Format Chunk id and size
					16 + // Format Chunk data
					8 + // Data Chunk id and size
					dataChunkSize; // Data Chunk data
			// The size counts the pad byte that keeps chunks even-length.
			if (dataChunkSize % 2 == 1)
				mainChunkSize += 1;

			// collect the header data
			long bytesPerSecond = mWave.getSampleRate() * mWave.getFrameByteSize();

			// write the main chunk header
			WaveUtils.writeDataLE(Wave.RIFF_CHUNK_ID, mBuffer, 0, 4);
			WaveUtils.writeDataLE(mainChunkSize, mBuffer, 4, 4);
			WaveUtils.writeDataLE(Wave.RIFF_TYPE_ID, mBuffer, 8, 4);
			mOutStream.write(mBuffer, 0, 12);

			// write the format chunk
			WaveUtils.writeDataLE(Wave.FMT_CHUNK_ID, mBuffer, 0, 4);
			// Fixed 16-byte PCM format chunk with no extension.
			WaveUtils.writeDataLE(16, mBuffer, 4, 4);
			WaveUtils.writeDataLE(1, mBuffer, 8, 2);
			WaveUtils.writeDataLE(mWave.getChannelCount(), mBuffer, 10, 2);
			WaveUtils.writeDataLE(mWave.getSampleRate(), mBuffer, 12, 4);
			WaveUtils.writeDataLE(bytesPerSecond, mBuffer, 16, 4);
			WaveUtils.writeDataLE(mWave.getFrameByteSize(), mBuffer, 20, 2);
			WaveUtils.writeDataLE(mWave.getSampleBitSize(), mBuffer, 22, 2);
			mOutStream.write(mBuffer, 0, 24);

			// write the data header
			WaveUtils.writeDataLE(Wave.DATA_CHUNK_ID, mBuffer, 0, 4);
			WaveUtils.writeDataLE(dataChunkSize, mBuffer, 4, 4);
			mOutStream.write(mBuffer, 0, 8);

			// write the WAV data
			long frameCount = mWave.getFrameCount();
			float floatScale = mWave.getFloatScale();

			float[] samples = mWave.getSamples();
			int index = 0;

			mBufferIndex = 0;
			mFrameCounter = 0;

			for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
				// once we have used up the valid number of frames, stop
				if (mFrameCounter == frameCount)
					break;

				// for each sample in the frame...
				int channelCount = mWave.getChannelCount();
				for (int channelIndex = 0; channelIndex < channelCount; ++channelIndex) {
					// write the sample as a long (signed)
					writeSample((long) (floatScale * samples[index++]));
				}
				mFrameCounter++;

			}
			// Writes the bytes still left in the buffer, then the pad byte that the size counts.
			mOutStream.write(mBuffer, 0, mBufferIndex);
			if (dataChunkSize % 2 == 1)
				mOutStream.write(0);

		} finally {
			if (mOutStream != null) {
				mOutStream.close();
			}
		}
	}

	/**
	 * Buffers the low getSampleByteSize bytes of val, low byte first, writing the buffer out
	 * whenever it is full. 8-bit samples are unsigned, offset by 128.
	 */
	private void writeSample(long val) throws IOException {
		long maxValue = 0xFF;
		if (mWave.getSampleByteSize() == 1)
			val += 128;

		for (int byteIndex = 0; byteIndex < mWave.getSampleByteSize(); ++byteIndex) {
			if (mBufferIndex == BUFFER_SIZE) {
				mOutStream.write(mBuffer, 0, BUFFER_SIZE);
				mBufferIndex = 0;
			}

			// The arithmetic shift carries the sign into the higher bytes, so -1 is written as
			// 0xFF 0xFF.
			mBuffer[mBufferIndex] = (byte) (val & maxValue);
			val = val >> 8;

			mBufferIndex++;
		}
	}
}
