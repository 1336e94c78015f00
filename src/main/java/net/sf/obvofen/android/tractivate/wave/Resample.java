/*
 * Converts a float stream to another rate: each output sample is a windowed-sinc sum over input
 * samples on both sides of its position, with filter values interpolated from a one-sided table
 * built once in the constructor. Positions in process run through kept history and then the new
 * input. Output stops when its buffer fills or input runs short, and the tail plus a fractional
 * read position are kept for the next call. Finishing a last batch resets to a history of silence.
 */
package net.sf.obvofen.android.tractivate.wave;

import java.util.Arrays;

/**
 * Band-limited sample rate conversion of one stream of float samples, by interpolation with a
 * Kaiser-windowed sinc filter read from a precomputed table. The filter cutoff follows the new
 * rate when it drops, so frequencies above the new Nyquist limit are removed rather than aliased.
 * Input not yet needed is kept between calls to process; the stream starts afresh once a last
 * batch has been fully used.
 */
public class Resample {

	/** Table entries per zero crossing of the sinc; values in between are interpolated linearly. */
	private static final int RESOLUTION = 512;

	private final double mMinFactor;
	private final double mMaxFactor;
	private final int mZeroCrossings;
	private final double mRolloff;
	private final float[] mTable;
	private final float[] mTableDelta;
	private final int mHistoryPad;
	private float[] mHistory;
	private int mHistoryLen;
	private double mTime;

	/**
	 * @param highQuality true for a longer filter (32 zero crossings each side instead of 8)
	 * @param minFactor the smallest factor process accepts
	 * @param maxFactor the largest factor process accepts
	 */
	public Resample(boolean highQuality, double minFactor, double maxFactor) {
		// Written this way round so that NaN is refused too.
		if (!(minFactor > 0) || !(maxFactor >= minFactor) || Double.isInfinite(maxFactor))
			throw new IllegalArgumentException("bad factor range " + minFactor + ".." + maxFactor);
		mMinFactor = minFactor;
		mMaxFactor = maxFactor;
		mZeroCrossings = highQuality ? 32 : 8;
		// The cutoff sits a little below Nyquist so that the transition band of the finite filter
		// mostly lies under it.
		mRolloff = highQuality ? 0.93 : 0.88;
		double beta = highQuality ? 8.5 : 6.0;

		// One side of the symmetric filter, over the zero crossings plus one spare of zeros, so
		// that tap positions rounded up never read past the end.
		int end = mZeroCrossings * RESOLUTION;
		int size = end + RESOLUTION + 2;
		mTable = new float[size];
		mTableDelta = new float[size];
		double i0Beta = besselI0(beta);
		for (int k = 0; k < end; ++k) {
			double x = Math.PI * k / RESOLUTION;
			double r = (double)k / end;
			double sinc = (k == 0) ? 1.0 : Math.sin(x) / x;
			// Sinc at k / RESOLUTION zero crossings times a Kaiser window normalized to 1 at the
			// center; the entries from end on stay 0.
			mTable[k] = (float)(sinc * besselI0(beta * Math.sqrt(1.0 - r * r)) / i0Beta);
		}
		for (int k = 0; k < size - 1; ++k)
			mTableDelta[k] = mTable[k + 1] - mTable[k];

		// Input samples kept before the next output position: the widest filter half, which is
		// at the smallest factor.
		mHistoryPad = (int)Math.ceil(mZeroCrossings / (mRolloff * Math.min(1.0, minFactor))) + 1;
		mHistory = new float[mHistoryPad];
		reset();
	}

	/**
	 * Converts the input to outBufferLen samples at the rate given by factor (output samples per
	 * input sample, so 0.5 halves the count). Samples before the first input read as 0, as do
	 * samples past the end of the input when lastBatch is set. Without lastBatch, output stops
	 * early where the filter would need input not given yet; that input is kept for the next call.
	 * @return true if all input was used; false if the output buffer filled up first, in which case
	 * the rest is kept and continued by the next call
	 * @throws IllegalArgumentException if factor lies outside the range given to the constructor
	 */
	public boolean process(double factor, float[] inBuffer, int inBufferOffset, int inBufferLen,
			boolean lastBatch, float[] outBuffer, int outBufferOffset, int outBufferLen) {
		if (!(factor >= mMinFactor && factor <= mMaxFactor))
			throw new IllegalArgumentException("factor " + factor + " outside " + mMinFactor + ".."
					+ mMaxFactor);

		double step = 1.0 / factor;
		double cutoff = mRolloff * Math.min(1.0, factor);
		// Taps per side, widening as the cutoff drops. Low quality at factor 0.5: step 2, cutoff
		// 0.44, halfWidth ceil(8 / 0.44) = 19, gain 0.44; the factor range keeps halfWidth at most
		// mHistoryPad - 1.
		int halfWidth = (int)Math.ceil(mZeroCrossings / cutoff);
		// Table index is the distance in input samples times cutoff * RESOLUTION, 225.28 per
		// sample in the example above.
		float tableStep = (float)(cutoff * RESOLUTION);
		// Scaling by the cutoff keeps the passband gain near 1 when the sinc is stretched for a
		// lower cutoff.
		float gain = (float)cutoff;
		// Positions count through the kept history followed by the new input.
		int historyLen = mHistoryLen;
		int total = historyLen + inBufferLen;
		int inBase = inBufferOffset - historyLen;
		double start = mTime;

		int produced = 0;
		for (; produced < outBufferLen; ++produced) {
			double time = start + produced * step;
			int center = (int)time;
			// Without the last batch, wait for more input until the whole filter is covered.
			if (!lastBatch && center + halfWidth >= total)
				break;
			// Left taps center - k lie frac + k samples away and right taps center + 1 + k lie 1 -
			// frac + k away; times tableStep these distances become table positions.
			float frac = (float)(time - center);
			float leftPos = frac * tableStep;
			float rightPos = (1.0f - frac) * tableStep;
			float sum = 0;
			// Fast path when every tap, from center - halfWidth + 1 to center + halfWidth, lies in
			// the new input; otherwise getSample picks history, input or zero for each tap.
			if (center - halfWidth + 1 >= historyLen && center + halfWidth < total) {
				// All taps lie inside the input buffer
				int index = inBase + center;
				for (int k = 0; k < halfWidth; ++k) {
					float pos = leftPos + k * tableStep;
					int i = (int)pos;
					sum += inBuffer[index - k] * (mTable[i] + (pos - i) * mTableDelta[i]);
					pos = rightPos + k * tableStep;
					i = (int)pos;
					sum += inBuffer[index + 1 + k] * (mTable[i] + (pos - i) * mTableDelta[i]);
				}
			} else {
				for (int k = 0; k < halfWidth; ++k) {
					float pos = leftPos + k * tableStep;
					int i = (int)pos;
					sum += getSample(inBuffer, inBase, total, center - k)
							* (mTable[i] + (pos - i) * mTableDelta[i]);
					pos = rightPos + k * tableStep;
					i = (int)pos;
					sum += getSample(inBuffer, inBase, total, center + 1 + k)
							* (mTable[i] + (pos - i) * mTableDelta[i]);
				}
			}
			outBuffer[outBufferOffset + produced] = sum * gain;
		}

		double time = start + produced * step;
		// For the last batch, used up means less than one output step of input is left.
		boolean allUsed = lastBatch ? (total - time < step) : ((int)time + halfWidth >= total);
		if (lastBatch && allUsed) {
			reset();
			return true;
		}

		// Keep everything from the first sample the next output needs.
		int keepFrom = (int)time - mHistoryPad + 1;
		int keepLen = total - keepFrom;
		// The old array is reused when large enough, and System.arraycopy copies overlapping
		// ranges of one array correctly; a new array gets mHistoryPad spare slots.
		float[] history = (mHistory.length >= keepLen) ? mHistory : new float[keepLen + mHistoryPad];
		// Part of the kept range still in the old history; the remainder comes from inBuffer
		// starting at position max(keepFrom, historyLen).
		int fromHistory = Math.max(0, historyLen - keepFrom);
		if (fromHistory > 0)
			System.arraycopy(mHistory, keepFrom, history, 0, fromHistory);
		int inStart = Math.max(keepFrom, historyLen);
		if (total > inStart)
			System.arraycopy(inBuffer, inBase + inStart, history, fromHistory, total - inStart);
		mHistory = history;
		mHistoryLen = keepLen;
		mTime = time - keepFrom;
		return allUsed;
	}

	private float getSample(float[] inBuffer, int inBase, int total, int position) {
		if (position < mHistoryLen)
			return mHistory[position];
		return (position < total) ? inBuffer[inBase + position] : 0.0f;
	}

	/** Starts a new stream with silence before it. */
	private void reset() {
		Arrays.fill(mHistory, 0, mHistoryPad, 0.0f);
		mHistoryLen = mHistoryPad;
		// Position mHistoryPad is the first sample of the next input, so the first output is
		// centered there with only zeros to its left.
		mTime = mHistoryPad;
	}

	/** Modified Bessel function of the first kind, order 0, by its power series. */
	private static double besselI0(double x) {
		double sum = 1.0;
		double term = 1.0;
		double halfX = x / 2.0;
		for (int k = 1; k < 50; ++k) {
			// Each term is the last one times (x/2)^2 / k^2, summing ((x/2)^k / k!)^2; the loop
			// stops once a term falls below 1e-12 of the sum or after 49 terms.
			term *= (halfX / k) * (halfX / k);
			sum += term;
			if (term < sum * 1e-12)
				break;
		}
		return sum;
	}
}
