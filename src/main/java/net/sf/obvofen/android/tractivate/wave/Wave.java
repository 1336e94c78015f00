/*
 * Holds PCM audio as interleaved float samples together with its format, and offers in-place
 * edits: appending, pitch shifting, mono mixing and changing the declared sample width. The reader
 * builds one from a file's format chunk and appends sample arrays to it, and the writer scales the
 * samples back to integers with getFloatScale.
 */
package net.sf.obvofen.android.tractivate.wave;

public class Wave {

	public static final int RIFF_CHUNK_ID = 0x46464952; // "RIFF"
	public static final int RIFF_TYPE_ID = 0x45564157; // "WAVE"

	public static final int FMT_CHUNK_ID = 0x20746d66; // "fmt "
	public static final int DATA_CHUNK_ID = 0x61746164; // "data"

	private int mChannelCount;
	private int mSampleRate;
	private int mSampleBitSize;
	private int mSampleByteSize;
	private int mFrameByteSize;
	/**
	 * Interleaved by frame: sample i belongs to channel i % mChannelCount of frame i /
	 * mChannelCount; null until samples are set or added.
	 */
	private float mSamples[];

	public Wave(int channelCount) {
		mChannelCount = channelCount;
		mSampleRate = 44100;
		mSampleBitSize = 16;
		mSampleByteSize = (mSampleBitSize + 7) / 8;
		mFrameByteSize = mSampleByteSize * mChannelCount;
	}

	/**
	 * Unlike the single-argument constructor, this one takes the frame size as given instead of
	 * deriving it from channel count and sample size.
	 */
	public Wave(int channelCount, int sampleRate, int sampleBitSize, int frameByteSize) {
		mChannelCount = channelCount;
		mSampleRate = sampleRate;
		mSampleBitSize = sampleBitSize;
		mSampleByteSize = (mSampleBitSize + 7) / 8;
		mFrameByteSize = frameByteSize;
	}

	public Wave(Wave source)
	{
		mChannelCount = source.getChannelCount();
		mSampleRate = source.getSampleRate();
		mSampleBitSize = source.getSampleBitSize();
		mSampleByteSize = source.getSampleByteSize();
		mFrameByteSize = source.getFrameByteSize();

		// A source without samples, such as a header-only read, gives a copy without samples.
		if (source.getSamples() == null) return;
		int sampleCount = source.getSampleCount();
		mSamples = new float[sampleCount];
		System.arraycopy(source.getSamples(), 0, mSamples, 0, sampleCount);
	}

	public int getChannelCount() {
		return mChannelCount;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	public int getSampleBitSize() {
		return mSampleBitSize;
	}

	public int getSampleByteSize() {
		return mSampleByteSize;
	}

	public int getFrameByteSize() {
		return mFrameByteSize;
	}

	public float getSample(int index) {
		return mSamples[index];
	}

	public float[] getSamples() {
		return mSamples;
	}

	/**
	 * Keeps the given array itself, so later changes by the caller show through.
	 */
	public void setSamples(float[] samples) {
		mSamples = samples;
	}

	/**
	 * On a wave without samples the given array is adopted as is; otherwise a new array holds the
	 * old samples followed by the new ones, so each call copies everything held so far.
	 */
	public void addSamples(float[] samples) {
		if (mSamples == null)
			mSamples = samples;
		else
		{
			float[] newSamples = new float[mSamples.length + samples.length];
			System.arraycopy(mSamples, 0, newSamples, 0, mSamples.length);
			System.arraycopy(samples, 0, newSamples, mSamples.length, samples.length);
			mSamples = newSamples;
		}
	}

	public int getSampleCount() {
		return mSamples == null ? 0 : mSamples.length;
	}

	public int getFrameCount() {
		// Integer division drops a trailing partial frame.
		return mSamples == null ? 0 : (mSamples.length / mChannelCount);
	}

	/**
	 * Java uses only the low five bits of an int shift distance, so for 16 bits the shift of 48
	 * acts as 16 and gives 32767, and for 24 bits it gives 8388607.
	 */
	public float getFloatScale() {
		return Integer.MAX_VALUE >> (64 - mSampleBitSize);
	}

	public void convertPitch(int deltaSemitone, boolean highQuality) {
		if ((mSamples == null) || (deltaSemitone == 0))
			return;

		// Each semitone up shrinks the length by 2^(1/12); for +12 the scale is 0.5 and 1000
		// samples become 500.
		float scale = (float)Math.pow(2, -deltaSemitone / 12.0);
		int newSampleCount = (int)(mSamples.length * scale);
		float[] newSamples = new float[newSampleCount];
		Resample resample = new Resample(highQuality, 0.5, 2.0);
		resample.process(scale, mSamples, 0, mSamples.length, true, newSamples, 0, newSampleCount);
		mSamples = newSamples;
	}

	/**
	 * Only the format fields change; the float samples stay as they are, and the new width takes
	 * effect through getFloatScale when written.
	 */
	public void convertSampleBitSize(int bitSize)
	{
		if (mSampleBitSize == bitSize) return;
		mSampleBitSize = bitSize;
		mSampleByteSize = (mSampleBitSize + 7) / 8;
		mFrameByteSize = mSampleByteSize * mChannelCount;
	}

	public void convertToMono()
	{
		if (mSamples == null || mChannelCount == 1) return;
		int frameCount = getFrameCount();
		float[] newSamples = new float[frameCount];
		for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex)
		{
			float sum = 0.0f;
			for (int channelIndex = 0; channelIndex < mChannelCount; ++channelIndex)
				sum += mSamples[frameIndex * mChannelCount + channelIndex];
			// The channels of each frame are averaged and clamped to [-1, 1]; a stereo frame of
			// 0.6 and 0.2 gives 0.4.
			newSamples[frameIndex] = sum / mChannelCount;
			if (newSamples[frameIndex] > 1.0f) newSamples[frameIndex] = 1.0f;
			else if (newSamples[frameIndex] < -1.0f) newSamples[frameIndex] = -1.0f;
		}
		mSamples = newSamples;
		mChannelCount = 1;
		mFrameByteSize = mSampleByteSize;
	}

	public boolean is16bitMono44k()
	{
		return (mChannelCount == 1) && (mSampleBitSize == 16) && (mSampleRate == 44100);
	}

}
