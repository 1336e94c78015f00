/*
 * Builds WAV files byte by byte in a temporary folder. It checks that WaveReader accepts a minimal
 * valid file and rejects each broken header with a matching message, and that it skips a chunk
 * after the data. It also checks that WaveWriter writes 8-bit samples unsigned with a pad byte,
 * and that 16- and 24-bit output reads back within one quantum.
 */
package net.sf.obvofen.android.tractivate.wave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 16-bit mono 44.1 kHz, two samples: 12 bytes RIFF header, 24 fmt chunk (format at 20,
	 * block align at 32, bits at 34), 8 data header, 4 data. */
	private static byte[] validFile() {
		// The RIFF size 40 is the file length 48 minus the first 8 bytes; the byte rate 88200 is
		// 44100 × 2 and the block align is 2 for one 2-byte channel.
		ByteBuffer b = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
		b.put(ascii("RIFF")).putInt(40).put(ascii("WAVE"));
		b.put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100)
				.putInt(88200).putShort((short) 2).putShort((short) 16);
		b.put(ascii("data")).putInt(4).putShort((short) 1000).putShort((short) -1000);
		return b.array();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] patch(byte[] file, int offset, int value, int size) {
		// Writes the low size bytes of value little-endian at offset and returns the same array,
		// so patches can be chained.
		for (int i = 0; i < size; i++) file[offset + i] = (byte) (value >> (8 * i));
		return file;
	}

	private File write(byte[] bytes) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** Values spread over -1..1, both ends included. */
	private static float[] signal(int count) {
		float[] s = new float[count];
		for (int i = 0; i < count; i++) s[i] = (float) Math.sin(i * 0.37);
		s[0] = 1f;
		s[1] = -1f;
		return s;
	}

	@Test
	public void readerRejectsMalformedOrUnsupportedFiles() throws Exception {
		Wave ok = WaveReader.read(write(validFile()));
		// 16-bit values are scaled by 32767, so ±1000 reads as ±1000/32767.
		assertArrayEquals(new float[] { 1000 / 32767f, -1000 / 32767f }, ok.getSamples(), 1e-7f);

		byte[] v = validFile();
		// The file is rebuilt as the RIFF header, then the data chunk from bytes 36 to 47, then
		// the fmt chunk from bytes 12 to 35, so the data comes before the format.
		byte[] dataFirst = ByteBuffer.allocate(48).put(v, 0, 12).put(v, 36, 12).put(v, 12, 24).array();
		// Each case pairs a broken file with text its exception message must contain. Byte 3
		// breaks "RIFF", byte 8 breaks "WAVE", and a size of 42 no longer matches 48. Format code
		// 3 replaces PCM's 1; 8 bits with block align 1 expects a sample-size error, and block
		// align 4 for 16-bit mono a block-align error.
		Object[][] cases = {
				{ patch(validFile(), 3, 'X', 1), "not RIFF" },
				{ patch(validFile(), 8, 'X', 1), "not WAVE" },
				{ patch(validFile(), 4, 42, 4), "file size" },
				{ patch(validFile(), 20, 3, 2), "PCM" },
				{ patch(patch(validFile(), 32, 1, 2), 34, 8, 2), "sample size" },
				{ patch(validFile(), 32, 4, 2), "block align" },
				{ dataFirst, "before format" },
		};
		for (Object[] c : cases) {
			File file = write((byte[]) c[0]);
			WaveException e = assertThrows((String) c[1], WaveException.class, () -> WaveReader.read(file));
			// Matching the message makes sure each file fails for its own reason and not for an
			// earlier check.
			assertTrue(e.getMessage(), e.getMessage().contains((String) c[1]));
		}
	}

	@Test
	public void chunkAfterTheDataChunkIsSkipped() throws Exception {
		// A LIST chunk that, read along with the data, would leave only 6 bytes for its header.
		ByteBuffer b = ByteBuffer.allocate(48 + 8 + 4090).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is raised to cover the 8-byte LIST header and its 4090 zero bytes, so the
		// file size check still passes.
		b.put(patch(validFile(), 4, 40 + 8 + 4090, 4)).put(ascii("LIST")).putInt(4090);
		Wave wave = WaveReader.read(write(b.array()));
		assertArrayEquals(new float[] { 1000 / 32767f, -1000 / 32767f }, wave.getSamples(), 1e-7f);
	}

	@Test
	public void waveWriterWritesEightBitSamplesUnsignedAndPadsOddData() throws Exception {
		Wave wave = new Wave(1, 8000, 8, 1);
		wave.setSamples(new float[] { 0f, 1f, -1f });
		File file = tmp.newFile();
		WaveWriter.write(wave, file);
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Three 8-bit samples take 3 data bytes plus one pad byte, making 44 + 4 = 48 bytes with a
		// RIFF size of 40.
		assertEquals(8 + 40, bytes.length);
		assertEquals(40, ByteBuffer.wrap(bytes, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		// 0, 1 and -1 become 128, 255 and 1 around the unsigned midpoint 128, and the pad byte is
		// 0.
		assertArrayEquals(new byte[] { (byte) 128, (byte) 255, 1, 0 }, java.util.Arrays.copyOfRange(bytes, 44, 48));
	}

	private void assertRoundTrip(Wave wave) throws Exception {
		File file = tmp.newFile();
		WaveWriter.write(wave, file);
		Wave back = WaveReader.read(file);
		assertEquals(wave.getChannelCount(), back.getChannelCount());
		assertEquals(wave.getSampleRate(), back.getSampleRate());
		assertEquals(wave.getSampleBitSize(), back.getSampleBitSize());
		// The tolerance is one step of the wave's own float scale, with a little slack for
		// rounding.
		assertArrayEquals(wave.getSamples(), back.getSamples(), 1.0001f / wave.getFloatScale());
	}

	@Test
	public void waveWriterOutputReadsBackWithinOneQuantum() throws Exception {
		// Both sizes run over the 4 KiB buffers; 3-byte samples straddle their ends.
		Wave stereo16 = new Wave(2);
		// 6000 stereo 16-bit samples fill 12000 bytes; 2000 mono 24-bit samples fill 6000, and
		// since 4096 is not a multiple of 3, samples cross buffer ends.
		stereo16.setSamples(signal(6000));
		assertRoundTrip(stereo16);
		Wave mono24 = new Wave(1, 48000, 24, 3);
		mono24.setSamples(signal(2000));
		assertRoundTrip(mono24);
	}
}
