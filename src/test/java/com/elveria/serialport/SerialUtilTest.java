/*
 * Tests drive SerialUtil against python3 device processes: the printer process at /dev/ttymxc4
 * appends every byte it receives to a temp file, and each test compares those bytes with a
 * sequence it builds itself. device() starts a process and records it in devices, and
 * stopDevices() ends each one after the test. printer() must run before printed(), since printed()
 * reads the file that printer() creates.
 */
package com.elveria.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SerialUtilTest {
	/**
	 * Every process started in a test, so that stopDevices() can end them all.
	 */
	private final List<Process> devices = new ArrayList<Process>();
	private File printer;

	// Starts a stand-in device (stubs/serial_device.py) and waits until its link stands.
	private void device(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("python3",
				"stubs/serial_device.py"));
		command.addAll(Arrays.asList(args));
		Process device = new ProcessBuilder(command).redirectErrorStream(true).start();
		devices.add(device);
		// Because stderr is merged into this stream, an error line also ends the wait; if the
		// process exits silently, readLine returns null and the method returns anyway.
		new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
	}

	// Starts the printer stand-in at /dev/ttymxc4 and opens it as an app does.
	private SerialUtil printer() throws Exception {
		// The file starts empty and only grows, so printed() returns everything sent since
		// printer() was called.
		printer = File.createTempFile("printer", ".bin");
		device("/dev/ttymxc4", printer.getPath());
		return new SerialUtil();
	}

	// What the printer has received, once nothing more arrives.
	private byte[] printed() throws Exception {
		long size = -1;
		// size starts at -1, so there is at least one 200 ms wait. Polling stops once two reads
		// agree: lengths of 0, 120 and then 120 stop on the third read.
		while (size != printer.length()) {
			size = printer.length();
			Thread.sleep(200);
		}
		return Files.readAllBytes(printer.toPath());
	}

	private static byte[] header(int width) {
		// The width follows the five fixed bytes, low byte first: 80 gives 0x50, 0x00 and 384
		// gives 0x80, 0x01.
		return new byte[] { 0x1b, 0x31, 0x00, 0x1b, 0x4b, (byte) width, (byte) (width >> 8) };
	}

	@After
	public void stopDevices() throws Exception {
		for (Process device : devices) {
			device.destroy();
			// Waiting for each process to end means the next test's processes can reuse the same
			// device paths.
			device.waitFor();
		}
	}

	@Test
	public void printStringSendsGbkTextThenNewline() throws Exception {
		printer().printString("Hello 你好");
		assertArrayEquals("Hello 你好\n".getBytes("GBK"), printed());
	}

	@Test
	public void loopbackTestPassesOnlyWhenTheBytesComeBack() throws Exception {
		device("/dev/ttymxc1");
		device("/dev/ttymxc0", "/dev/null");
		// No printer at /dev/ttymxc4: the error is printed and the object still builds.
		SerialUtil util = new SerialUtil();
		// The test expects TestSerial1 to pass and TestSerial2 to fail; the /dev/ttymxc0 process
		// writes what it gets to /dev/null.
		assertTrue(util.TestSerial1());
		assertFalse(util.TestSerial2());
	}

	@Test
	public void xp58aCodesUseThePrintersCommands() throws Exception {
		SerialUtil util = printer();
		util.printerType(SerialUtil.PRINTER_TYPE_XP58A);
		util.printCode("6901234567892", 0, 80, 0, SerialUtil.BARCODETYPE_EAN_13);
		util.printCode("ABCDEFGHIJ", 0, 300, 0, SerialUtil.BARCODETYPE_CODE_128);
		util.printCode("ABC", 0, 80, 0, SerialUtil.BARCODETYPE_CODE_39);
		ByteArrayOutputStream want = new ByteArrayOutputStream();
		// EAN_13's data is followed by a 0x00 byte, while CODE_128 and CODE_39 instead put a
		// length byte (10, then 6) before their data.
		want.write(new byte[] { 0x1d, 0x48, 0x32, 0x1d, 0x68, 80, 0x1d, 0x6b, 0x02 });
		want.write("6901234567892".getBytes("GBK"));
		// Out of 1..255 the height is 162; CODE_128 takes "{B" and 8 characters.
		want.write(new byte[] { 0x00, 0x1d, 0x48, 0x32, 0x1d, 0x68, (byte) 162, 0x1d, 0x6b,
				0x49, 10, 0x7b, 0x42 });
		want.write("ABCDEFGH".getBytes("GBK"));
		// CODE_39's length counts "{B", the characters and the closing '*'.
		want.write(new byte[] { 0x1d, 0x48, 0x32, 0x1d, 0x68, 80, 0x1d, 0x6b, 0x04, 6, 0x7b,
				0x42 });
		want.write("ABC*".getBytes("GBK"));
		assertArrayEquals(want.toByteArray(), printed());
	}

	@Test
	public void rg485CodesGoOutAsRasterBands() throws Exception {
		SerialUtil util = printer();
		try {
			util.printCode("hello", 380, 60, 5, SerialUtil.BARCODETYPE_QRCODE);
			// The width plus the offset is 380 + 5 = 385, one over 384.
			fail("width + offset over 384 must throw");
		} catch (Exception expected) {
		}
		util.printCode("hello", 64, 60, 16, SerialUtil.BARCODETYPE_QRCODE);
		byte[] out = printed();
		BitMatrix code = new MultiFormatWriter().encode("hello", BarcodeFormat.QR_CODE, 64, 60,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		// 60 rows make 7 full bands of 80 bytes; the 4 rows left over are not sent.
		int band = 7 + 80 + 2;
		// Each band is 89 bytes: a 7-byte header, 80 data bytes (64 wide plus an offset of 16) and
		// 2 closing bytes.
		assertEquals(8 * band, out.length);
		for (int b = 0; b < 8; b++) {
			assertArrayEquals(header(80), Arrays.copyOfRange(out, b * band, b * band + 7));
			for (int x = 0; x < 80; x++) {
				int dots = 0;
				// For b = 7 the guard fails at once, so dots stays 0 and the last band's data must
				// be all zeros.
				for (int y = 8 * b; y < 8 * b + 8 && b < 7; y++) {
					// Row 8b ends in the high bit. Columns under 16 are the offset and stay 0, so
					// x = 16 reads column 0 of the code.
					dots = dots << 1 | (x >= 16 && code.get(x - 16, y) ? 1 : 0);
				}
				assertEquals((byte) dots, out[b * band + 7 + x]);
			}
			assertArrayEquals(new byte[] { 0x0a, 0x0d },
					Arrays.copyOfRange(out, b * band + 87, b * band + 89));
		}
		// Printing a QR code also leaves qrcode.bmp in external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "qrcode.bmp").isFile());
	}

	@Test
	public void codeTextPrintsTheTextUnderTheCode() throws Exception {
		SerialUtil util = printer();
		util.printCode("SERIAL42", 200, 40, 0, SerialUtil.BARCODETYPE_CODE_128);
		// The file keeps growing, so the second print's bytes are whatever follows this length.
		int plain = printed().length;
		util.printCodeText("SERIAL42", 200, 40, 0, SerialUtil.BARCODETYPE_CODE_128, 24);
		byte[] both = printed();
		byte[] out = Arrays.copyOfRange(both, plain, both.length);
		int band = 7 + 200 + 2;
		assertTrue(out.length > plain);
		// The code fills the first 5 bands; the text's dots stand in the bands after them.
		int dots = 0;
		// Only data positions 7 to 206 of each band are counted, from band 5 up to, but not
		// including, the last band.
		for (int i = 5 * band; i < out.length - band; i++) {
			if (i % band >= 7 && i % band < 207 && out[i] != 0) {
				dots++;
			}
		}
		assertTrue(dots > 0);
	}

	@Test
	public void printImageSendsTheBitmapAsBands() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 16; x++) {
			bitmap.setPixel(x, 0, Color.BLACK);
		}
		printer().printImage(new BitmapDrawable(null, bitmap));
		ByteArrayOutputStream want = new ByteArrayOutputStream();
		byte[] top = new byte[16];
		// The black top row is the high bit of each column; rows 1 to 7 are white. The test still
		// expects a second band of 16 zeros.
		Arrays.fill(top, (byte) 0x80);
		want.write(header(16));
		want.write(top);
		want.write(new byte[] { 0x0a, 0x0d });
		want.write(header(16));
		want.write(new byte[16]);
		want.write(new byte[] { 0x0a, 0x0d });
		assertArrayEquals(want.toByteArray(), printed());
	}

	@Test
	public void setSerialSendsTheLowByteOfEachValue() throws Exception {
		// 0x140 is sent as its low byte, 0x40.
		printer().setSerial(new int[] { 0x1b, 0x140 });
		assertArrayEquals(new byte[] { 0x1b, 0x40 }, printed());
	}
}
