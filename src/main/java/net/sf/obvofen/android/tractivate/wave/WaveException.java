/*
 * Checked exception that the wave reader and writer throw for malformed or out-of-range audio
 * format data.
 */
package net.sf.obvofen.android.tractivate.wave;

public class WaveException extends Exception {

	public WaveException() {
		super();
	}

	public WaveException(String description) {
		super(description);
	}

	public WaveException(Throwable cause) {
		super(cause);
	}

	public WaveException(String description, Throwable cause) {
		super(description, cause);
	}

}
