package net.sf.obvofen.android.tractivate.impex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sf.obvofen.android.tractivate.wave.Wave;
import net.sf.obvofen.android.tractivate.wave.WaveUtils;

/**
 * A class to write an audio file in WAVE format.
 */
public class WaveExportWriter {
	
	private static final int BUFFER_SIZE = 4096;

	private int mSampleRate;
	
	private int mChannelCount;
	
	private int mSampleBitSize;
	
	private long mSizeInFrames;

	private int mSampleByteSize;

	private int mFrameByteSize;

	private float mFloatScale;

	private File mFile;
	
	private byte[] mBuffer;

	private int mBufferIndex;
	
	private FileOutputStream mOutStream;

	/**
	 * Construsts a new <code>WaveExportWriter</code>,
	 * 
	 * @param	channelCount	The number of audio channels.
	 * @param	sampleRate		The sample rate in Hz. 
	 * @param	sampleBitSize	The sample bit size in bits.
	 * @param	sizeInFrames	The size of the audio data in frames. 
	 * @param	file			The file to write the audio data to.
	 */
	public WaveExportWriter(int channelCount, int sampleRate, int sampleBitSize, int sizeInFrames, File file) {
	    mChannelCount = channelCount;
	    mSampleRate = sampleRate;
	    mSampleBitSize = sampleBitSize;
	    mSizeInFrames = sizeInFrames;
	    mFile = file;
	    mBuffer = new byte[BUFFER_SIZE];
	    mBufferIndex = 0;
		// This rounds up to whole bytes, so 12 bits takes 2 bytes. A 16-bit stereo frame is 2 * 2
		// = 4 bytes.
		mSampleByteSize = (mSampleBitSize + 7) / 8;
		mFrameByteSize = mSampleByteSize * mChannelCount;
		mFloatScale = Integer.MAX_VALUE >> (64 - mSampleBitSize);
	}
	
	/**
	 * Opens the audio file and writes the WAVE header.
	 * 
	 * @throws	IOException	If an error occurs opening or writing to the output file.
	 */
	public void open() throws IOException {
		// Open the file for writing ...
		mOutStream = new FileOutputStream(mFile);

		// Calculate header fields ...
		long mainChunkSize = 36 + (mFrameByteSize * mSizeInFrames);
		// The size after the first 8 bytes is 4 + 24 + 8 = 36 header bytes plus the data, rounded
		// up to even. For example, 3 one-byte frames give 36 + 3 = 39, which becomes 40.
		if (((mFrameByteSize * mSizeInFrames) % 2) == 1) mainChunkSize++;

		// Write the first chunk header ("RIFF" ... "WAVE") ...
		WaveUtils.writeDataLE(Wave.RIFF_CHUNK_ID, mBuffer, 0, 4);
		WaveUtils.writeDataLE(mainChunkSize, mBuffer, 4, 4);
		WaveUtils.writeDataLE(Wave.RIFF_TYPE_ID, mBuffer, 8, 4);
		mOutStream.write(mBuffer, 0, 12);

		// Calculate more header fields ...
		long byteRate = mSampleRate * mFrameByteSize;
		
		// Write the second chunk header ("fmt ") ...
		WaveUtils.writeDataLE(Wave.FMT_CHUNK_ID, mBuffer, 0, 4);
		WaveUtils.writeDataLE(16, mBuffer, 4, 4);
		// Format tag 1 is integer PCM, and the fmt body is 16 bytes long.
		WaveUtils.writeDataLE(1, mBuffer, 8, 2);
		WaveUtils.writeDataLE(mChannelCount, mBuffer, 10, 2);
		WaveUtils.writeDataLE(mSampleRate, mBuffer, 12, 4);
		WaveUtils.writeDataLE(byteRate, mBuffer, 16, 4);
		WaveUtils.writeDataLE(mFrameByteSize, mBuffer, 20, 2);
		WaveUtils.writeDataLE(mSampleBitSize, mBuffer, 22, 2);
		mOutStream.write(mBuffer, 0, 24);

		// Calculate more header fields ...
		long dataChunkSize = mFrameByteSize * mSizeInFrames;
		
		// Write the third chunk header ("data") ...
		WaveUtils.writeDataLE(Wave.DATA_CHUNK_ID, mBuffer, 0, 4);
		// Chunk sizes are written as 4 bytes, so the data size must fit in 32 bits.
		WaveUtils.writeDataLE(dataChunkSize, mBuffer, 4, 4);
		mOutStream.write(mBuffer, 0, 8);
	}

	/**
	 * Appends the audio data to the WAVE file.
	 * 
	 * @param	frameData	The audio data to be appended.
	 * @param	frameCount	The number of frames of audio data.
	 * 
	 * @throws	IOException	If an error occurs writing to the output file.
	 */
	public void appendFrames(float[] frameData, long frameCount) throws IOException {
		// frameData is interleaved by channel and must hold at least frameCount * channelCount
		// values.
		int dataOffset = 0;
	    for (int i = 0; i < frameCount; i++) {
			int remainingToCopy = mChannelCount;
			while (remainingToCopy != 0) {
				remainingToCopy--;
				long val = (long) (mFloatScale * frameData[dataOffset++]);
				// 8-bit samples are unsigned, offset by 128.
				if (mSampleByteSize == 1) val += 128;
				for (int j = 0; j < mSampleByteSize; j++) {
					// The buffer is flushed only when it is full and another byte is due, so the
					// remainder is left for close to write.
					if (mBufferIndex == BUFFER_SIZE) {
						mOutStream.write(mBuffer, 0, BUFFER_SIZE);
						mBufferIndex = 0;
					}
					// Samples are written little-endian, low byte first.
					mBuffer[mBufferIndex] = (byte) (val & 0xFF);
					val = val >> 8;
					mBufferIndex++;
				}
			}
	    }
	}

	/**
	 * Closes the output file.
	 * 
	 * @throws	IOException	If an error occurs writing the rest of the data or closing the file.
	 */
	public void close() throws IOException {
		if (mOutStream != null) {
			try {
				// The stream is closed even if writing the remainder fails, and the
				// IOException then goes to the caller.
				mOutStream.write(mBuffer, 0, mBufferIndex);
				// The pad byte that the header counts for odd-sized data.
				if (((mFrameByteSize * mSizeInFrames) % 2) == 1) mOutStream.write(0);
			} finally {
				mOutStream.close();
				mOutStream = null;
			}
		}
	}

}
