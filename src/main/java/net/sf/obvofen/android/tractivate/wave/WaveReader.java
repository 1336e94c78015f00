/*
 * Parses a RIFF WAVE stream of uncompressed PCM into a Wave. Each public entry point opens a
 * stream, and a fresh reader walks the chunks in order: a format chunk creates the Wave, each
 * later data chunk is decoded to floats and appended, and other chunks are skipped. All reads
 * share one buffer. For sample data, mBufferIndex, mSampleBytesRead and mDataBytesLeft track how
 * much of that buffer is valid. The stream is closed on return or on any exception.
 */
package net.sf.obvofen.android.tractivate.wave;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WaveReader {

	private static final int BUFFER_SIZE = 0x1000;

	/**
	 * Null until a format chunk is read; a data chunk seen while it is null is rejected.
	 */
	private Wave mWave;
	private FileInputStream mInStream;
	private int mWaveChannelCount;
	private int mWaveSampleRate;
	private int mWaveFrameSize;
	private int mWaveSampleBitSize;
	private int mWaveSampleByteSize;
	private byte[] mBuffer = new byte[BUFFER_SIZE];
	private int mBufferIndex;
	private int mSampleBytesRead;
	private int mFrameCounter;
	/**
	 * Bytes of the current data chunk not yet pulled into the buffer.
	 */
	private long mDataBytesLeft;

	private WaveReader() {
	}

	public static Wave read(AssetFileDescriptor afd) throws IOException, WaveException {
		FileInputStream fis = afd.createInputStream();
		return new WaveReader().readFile(fis, afd.getLength(), false);
	}

	/**
	 * Header-only reads stop after the format chunk, so the returned Wave has no samples.
	 */
	public static Wave readHeader(AssetFileDescriptor afd) throws IOException, WaveException {
		FileInputStream fis = afd.createInputStream();
		return new WaveReader().readFile(fis, afd.getLength(), true);
	}

	public static Wave read(File file) throws IOException, WaveException {
		FileInputStream fis = new FileInputStream(file);
		return new WaveReader().readFile(fis, file.length(), false);
	}

	public static Wave readHeader(File file) throws IOException, WaveException {
		FileInputStream fis = new FileInputStream(file);
		return new WaveReader().readFile(fis, file.length(), true);
	}

	private Wave readFile(FileInputStream dataStream, long dataSize, boolean headerOnly) throws IOException, WaveException {
		try {
			mInStream = dataStream;
			if (mInStream.read(mBuffer, 0, 12) != 12) {
				throw new WaveException("not enough bytes for header");
			}

			long riffChunkID = WaveUtils.readDataLE(mBuffer, 0, 4);
			long chunkSize = WaveUtils.readDataLE(mBuffer, 4, 4);
			long riffTypeID = WaveUtils.readDataLE(mBuffer, 8, 4);

			if (riffChunkID != Wave.RIFF_CHUNK_ID)
				throw new WaveException("not RIFF format");
			if (riffTypeID != Wave.RIFF_TYPE_ID)
				throw new WaveException("not WAVE format");
			// The RIFF size counts everything after its own 8-byte id and size, so a 1044-byte
			// file must declare 1036.
			if (dataSize != chunkSize + 8)
				throw new WaveException("WAVE chunk count and file size don't match");

			// Runs until the stream ends exactly on a chunk boundary; several data chunks are
			// appended in order, and without a format chunk the result is null.
			while (true) {
				// read the next chunk
				int read = mInStream.read(mBuffer, 0, 8);
				if (read == -1)
					break;
				if (read != 8)
					throw new WaveException("could not read WAVE chunk header");
				int chunkID = (int) WaveUtils.readDataLE(mBuffer, 0, 4);
				chunkSize = WaveUtils.readDataLE(mBuffer, 4, 4);
				if (chunkID == Wave.FMT_CHUNK_ID) {
					readFormatChunk(chunkSize);
					if (headerOnly) break;
				} else if (chunkID == Wave.DATA_CHUNK_ID) {
					// check for corrupted WAVE format with no format chunk
					if (mWave == null) {
						throw new WaveException("WAVE data chunk found before format chunk");
					} else if (chunkSize > dataSize) {
						throw new WaveException("WAVE data chunk size exceeds file size");
					} else {
						readDataChunk(chunkSize);
					}
				} else {
					// Odd sizes are rounded up so the pad byte is skipped too.
					mInStream.skip(WaveUtils.alignChunkSize(chunkSize));
				}
			}

			return mWave;

		} finally {
			if (mInStream != null) {
				mInStream.close();
			}
		}
	}

	private void readFormatChunk(long chunkSize) throws IOException, WaveException {
		long numChunkBytes = WaveUtils.alignChunkSize(chunkSize);
		// read the format chunk
		int bytesRead = mInStream.read(mBuffer, 0, 16);
		if (bytesRead != 16)
			throw new WaveException("premature end of WAVE format chunk");

		int formatId = (int) WaveUtils.readDataLE(mBuffer, 0, 2);
		if (formatId != 1) {
			throw new WaveException("not uncompressed PCM format");
		}

		mWaveChannelCount = (int) WaveUtils.readDataLE(mBuffer, 2, 2);
		mWaveSampleRate = (int) WaveUtils.readDataLE(mBuffer, 4, 4);
		// read the block alignment
		mWaveFrameSize = (int) WaveUtils.readDataLE(mBuffer, 12, 2);
		mWaveSampleBitSize = (int) WaveUtils.readDataLE(mBuffer, 14, 2);
		mWave = new Wave(mWaveChannelCount, mWaveSampleRate, mWaveSampleBitSize, mWaveFrameSize);
		mWaveSampleByteSize = mWave.getSampleByteSize();

		if (mWave.getChannelCount() == 0) {
			throw new WaveException("WAVE channel count cannot be 0");
		}

		if (mWave.getFrameByteSize() == 0) {
			throw new WaveException("WAVE block alignment cannot be 0");
		}

		if (mWave.getSampleBitSize() < 16 || mWave.getSampleBitSize() > 64) {
			throw new WaveException("invalid sample size: " + mWave.getSampleBitSize());
		}

		// Block alignment must equal whole bytes per sample times channels, e.g. 2 * 2 = 4 for
		// 16-bit stereo.
		if (mWave.getSampleByteSize() * mWave.getChannelCount() != mWave.getFrameByteSize()) {
			throw new WaveException("incorrect WAVE block align");
		}

		// Whatever follows the 16 bytes, such as extension fields, is skipped, along with any pad
		// byte.
		numChunkBytes -= 16;

		long bytesSkipped = mInStream.skip(numChunkBytes);
		if (bytesSkipped != numChunkBytes) {
			throw new WaveException("premature end of WAVE format chunk");
		}
	}

	private void readDataChunk(long chunkSize) throws IOException, WaveException {
		if (chunkSize % mWave.getFrameByteSize() != 0) {
			throw new WaveException("incorrect WAVE data chunk size");
		}

		// For 16-bit stereo, a 4000-byte chunk holds 1000 frames and 2000 samples.
		long frameCount = chunkSize / mWave.getFrameByteSize();
		// Dividing by this scale maps 16-bit values into about [-1, 1]: 32767 becomes 1.0 and
		// -32768 a little below -1.
		float floatScale = mWave.getFloatScale();

		long sampleCount = frameCount * mWave.getChannelCount();
		if (sampleCount > Integer.MAX_VALUE) {
			throw new WaveException("WAVE data chunk too large");
		}

		float[] samples = new float[(int)sampleCount];
		int index = 0;

		mBufferIndex = 0;
		mSampleBytesRead = 0;
		mFrameCounter = 0;
		// Buffer refills stop at the end of the chunk, so the next chunk's header is read next.
		mDataBytesLeft = chunkSize;

		for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
			// once we have used up the valid number of frames, stop
			if (mFrameCounter == frameCount)
				break;

			// for each sample in the frame...
			int channelCount = mWave.getChannelCount();
			for (int channelIndex = 0; channelIndex < channelCount; ++channelIndex) {
				// read the sample as a long (signed)
				samples[index++] = readSample() / floatScale;
			}
			mFrameCounter++;

		}
		mWave.addSamples(samples);
		// An odd-sized chunk is followed by a pad byte.
		mInStream.skip(WaveUtils.alignChunkSize(chunkSize) - chunkSize);
	}

	private long readSample() throws IOException, WaveException {
		long val = 0;

		// Bytes come low byte first; when the buffer is used up it is refilled with at most the
		// chunk's remaining bytes.
		for (int byteIndex = 0; byteIndex < mWave.getSampleByteSize(); ++byteIndex) {
			if (mBufferIndex == mSampleBytesRead) {
				int read = mInStream.read(mBuffer, 0, (int) Math.min(BUFFER_SIZE, mDataBytesLeft));

				if (read == -1) {
					throw new WaveException("not enough data available");
				} else {
					mSampleBytesRead = read;
					mBufferIndex = 0;
					mDataBytesLeft -= read;
				}
			}

			// only the most significant byte keeps its sign
			int v = mBuffer[mBufferIndex];
			// Lower bytes are masked to 0..255 while the top byte stays signed, so the 16-bit
			// bytes 0x00, 0x80 give -128 << 8 = -32768.
			if (byteIndex < mWaveSampleByteSize - 1 || mWaveSampleByteSize == 1) {
				v &= 0xFF;
			}

			val += v << (byteIndex * 8);

			mBufferIndex++;
		}

		return val;
	}

}
