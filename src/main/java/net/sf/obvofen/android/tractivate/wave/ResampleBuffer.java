package net.sf.obvofen.android.tractivate.wave;

/** 
 * <p>This class represents the conversion buffer at the lower end of the audio engine</p> 
 * 
 */
public interface ResampleBuffer {
	/**
	 * Returns the number of samples (streams) to store in the input (producing) buffer
	 * @return the number of samples in the input buffer
	 */
	public int getInputBufferLength();
	
	/**
	 * Returns the number of samples (streams) to store in the output (consuming) buffer
	 * @return the number of samples in the output buffer
	 */
	public int getOutputBufferLength();
	
	/**
	 * Fill up the buffer, starting from the given position, with the number of samples to produce 
	 * @param buffer the buffer to fill
	 * @param position the position in the buffer to start to fill
	 * @param length the length to fill
	 */
	public void produceInput(float[] buffer, int position, int length);
	
	/**
	 * Consume the number of samples from the buffer, starting at the given position
	 * @param buffer the buffer to consume the samples
	 * @param position the position in the buffer to start to consume
	 * @param length the length to consume
	 */
	public void consumeOutput(float[] buffer, int position, int length);
}
