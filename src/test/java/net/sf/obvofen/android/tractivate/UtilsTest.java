/*
 * Checks that Utils.getFileSizeText picks a bytes, KB or MB band on 1024-based thresholds and
 * shows one decimal for small multiples of a unit but none for large ones.
 */
package net.sf.obvofen.android.tractivate;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UtilsTest {

	private Locale saved;

	@Before
	public void useUsLocale() {
		// The default locale is saved and forced to US so that 1.5 KB is formatted with a dot
		// whatever locale the machine uses, and the @After method puts the saved one back.
		saved = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(saved);
	}

	@Test
	public void fileSizeTextPicksBandAndPrecision() {
		// 1048575 bytes is 1023.999 KB yet expects "1023 KB", so a whole-number result is cut off
		// rather than rounded up into the MB band.
		Object[][] cases = {
				{ 500L, "500 b" }, { 1023L, "1023 b" }, { 1024L, "1.0 KB" }, { 1536L, "1.5 KB" },
				{ 204800L, "200 KB" }, { 1048575L, "1023 KB" }, { 1048576L, "1.0 MB" },
				{ 5242880L, "5.0 MB" }, { 157286400L, "150 MB" },
		};
		for (Object[] c : cases) {
			assertEquals("size " + c[0], c[1], Utils.getFileSizeText((Long) c[0]));
		}
	}
}
