/*
 * Drives a serial-attached receipt printer and runs loopback checks on two other serial ports. The
 * constructor opens the printer port once, and every print method writes to its output stream.
 * Text is sent GBK-encoded. Barcodes either use the printer's own barcode commands (XP58A path) or
 * are rendered with ZXing into a bitmap, packed into column bytes by getBytes and streamed band by
 * band (the default path). printerType chooses the path for printCode, but printCodeText and
 * printImage always take the bitmap path. TestSerial1 and TestSerial2 open, test and close their
 * own ports, separately from the printer port.
 */
package com.elveria.serialport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class SerialUtil {
	/**
	 * Printer port; its output stream is shared by every print method and by setSerial.
	 */
	private SerialPort sp;
	private FileOutputStream mOutputStream;
	private FileInputStream mInputStream;

	/**
	 * Set only while TestSerial1 runs and reset to null after it closes the port.
	 */
	private SerialPort com1;
	private FileOutputStream mCom1OutputStream;
	private FileInputStream mCom1InputStream;

	private SerialPort com2;
	private FileOutputStream mCom2OutputStream;
	private FileInputStream mCom2InputStream;

	public static final int BARCODETYPE_QRCODE = 1;
	public static final int BARCODETYPE_EAN_13 = 2;
	public static final int BARCODETYPE_EAN_8 = 3;
	public static final int BARCODETYPE_CODE_128 = 4;
	public static final int BARCODETYPE_CODE_39 = 5;

	public static final int PRINTER_TYPE_RG485 = 0;
	public static final int PRINTER_TYPE_XP58A = 1;

	/**
	 * Selects the branch in printString and printCode; any value other than PRINTER_TYPE_XP58A
	 * takes the RG485 bitmap path.
	 */
	private int mPrinter = PRINTER_TYPE_RG485;

	public SerialUtil() {

		try {

			// If opening fails the exception is only printed, so mOutputStream stays null and
			// later print calls throw NullPointerException.
			sp = new SerialPort(new File("/dev/ttymxc4"), 115200, 0);
			mOutputStream = (FileOutputStream) sp.getOutputStream();
			mInputStream = (FileInputStream) sp.getInputStream();

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void delay(int value) {
		try {
			// An interrupt ends the sleep early and is only logged, so the wait can be shorter
			// than requested.
			Thread.sleep(value);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loopback check: writes a 7-byte string to /dev/ttymxc1, waits 222 ms, and returns true only
	 * if the same 7 bytes have come back by then.
	 */
	public boolean TestSerial1() throws UnsupportedEncodingException,
			IOException {

		com1 = new SerialPort(new File("/dev/ttymxc1"), 115200, 0);

		mCom1OutputStream = (FileOutputStream) com1.getOutputStream();
		mCom1InputStream = (FileInputStream) com1.getInputStream();

		String send = "123abc!";
		mCom1OutputStream.write(send.getBytes("GBK"));
		delay(222);
		
		int size = 0;
		String rev = "";
		boolean rst = false;
		// Prefilled with '-' so a read shorter than 7 bytes cannot match; receiving only "123a"
		// gives "123a---".
		byte[] buf = new byte[7];
		for (int i = 0; i < buf.length; ++i) {
			buf[i] = '-';
		}

		// Only data already buffered after the wait counts; with none available the result stays
		// false and read is never called.
		size = mCom1InputStream.available();

		if (size == 0) {
			Log.d("serial1=+++=", size + "");
		} else {

			size = mCom1InputStream.read(buf);

			rev = new String(buf, "GBK");

			Log.d("serial1=rev=", rev + "");

			if (send.equals(rev)) {
				rst = true;

			}

		}

		com1.close();
		com1 = null;

		return rst;
	}

	/**
	 * Same loopback test as TestSerial1, on /dev/ttymxc0.
	 */
	public boolean TestSerial2() throws UnsupportedEncodingException,
			IOException {

		com2 = new SerialPort(new File("/dev/ttymxc0"), 115200, 0);

		mCom2OutputStream = (FileOutputStream) com2.getOutputStream();
		mCom2InputStream = (FileInputStream) com2.getInputStream();

		String send = "123abc!";
		mCom2OutputStream.write(send.getBytes("GBK"));
		delay(222);
		
		int size = 0;
		String rev = "";
		boolean rst = false;
		byte[] buf = new byte[7];
		for (int i = 0; i < buf.length; ++i) {
			buf[i] = '-';
		}

		size = mCom2InputStream.available();

		if (size == 0) {
			Log.d("serial2=+++=", size + "");
		} else {

			size = mCom2InputStream.read(buf);

			rev = new String(buf, "GBK");

			Log.d("serial2=rev=", rev + "");

			if (send.equals(rev)) {
				rst = true;

			}

		}

		com2.close();
		com2 = null;

		return rst;
	}

	public void printerType(int type){
		mPrinter = type;
	}
	public void printerConfig() {

	}

	
	/**
	 * Both branches send identical bytes: the GBK-encoded text followed by a newline.
	 */
	public void printString(String str) throws UnsupportedEncodingException,
			IOException {

		switch (mPrinter) {
		case PRINTER_TYPE_XP58A:
			mOutputStream.write(str.getBytes("GBK"));
			mOutputStream.write("\n".getBytes("GBK"));
			break;
		default:
			mOutputStream.write(str.getBytes("GBK"));
			mOutputStream.write("\n".getBytes("GBK"));
			break;
		}

	}

	public void printCode(String content, int width, int height, int offset,
			int type) throws Exception {

		switch (mPrinter) {
		case PRINTER_TYPE_XP58A:
			printBarCode_x58a(content, width, height, offset, type);
			break;
		default:
			printCode_rg485(content, width, height, offset, type);
			break;
		}

	}

	/**
	 * Sends printer barcode commands built from the content; only height and type affect the
	 * output here.
	 */
	private void printBarCode_x58a(String content, int width, int height,
			int offset, int type) throws Exception {

		int[] start = new int[30];
		int i = 0;
		// 条码内容
		char[] codeChars = content.toCharArray();

		// 设置 HRI打印方式

		int[] pos = new int[3];
		pos[0] = 0X1D;
		pos[1] = 0X48;
		pos[2] = 0x32;

		for (i = 0; i < pos.length; i++) {
			mOutputStream.write(pos[i]);
		}
		// 设置高度
		if (height > 255 || height < 1) {
			height = 162;

		} // 高度范围为1-255

		int[] pos1 = new int[3];
		pos1[0] = 0X1D;
		pos1[1] = 0X68;
		pos1[2] = height;

		for (i = 0; i < pos1.length; i++) {
			mOutputStream.write(pos1[i]);
		}

		i = 0;

		// start collects the barcode command and i counts its bytes, so only the filled part is
		// written at the end.
		switch (type) {
		case BARCODETYPE_QRCODE:
			break;
		case BARCODETYPE_EAN_13:
			// EAN13
			start[i++] = 0X1D;
			start[i++] = 0X6B;
			start[i++] = 0x02;
			for (int j = 0; j < codeChars.length; j++)
				start[i++] = codeChars[j];
			start[i++] = 0x00;
			break;
		case BARCODETYPE_EAN_8:
			// EAN8
			start[i++] = 0X1D;
			start[i++] = 0X6B;
			start[i++] = 0x03;
			for (int j = 0; j < codeChars.length; j++)
				start[i++] = codeChars[j];
			start[i++] = 0x00;
			break;
		case BARCODETYPE_CODE_128:
			// CODE128，字符集B，最多8个字符
			start[i++] = 0X1D;
			start[i++] = 0X6B;
			start[i++] = 0x49;
			// The length byte counts the two-byte "{B" prefix plus the characters, capped at 10 to
			// match the 8-character copy limit; "ABC" gives 5, followed by 0x7B 0x42 'A' 'B' 'C'.
			if ((codeChars.length + 2) <= 10)
				start[i++] = (codeChars.length + 2);
			else
				start[i++] = 10;
			start[i++] = 0x7B;
			start[i++] = 0x42;// {B
			for (int j = 0; j < codeChars.length && j < 8; j++)
				start[i++] = codeChars[j];
			break;
		case BARCODETYPE_CODE_39:
			start[i++] = 0X1D;
			start[i++] = 0X6B;
			start[i++] = 0x04;
			// The length byte counts "{B", at most 8 characters and the closing '*', so it is
			// capped at 11.
			if ((codeChars.length + 3) <= 11)
				start[i++] = (codeChars.length + 3);
			else
				start[i++] = 11;
			start[i++] = 0x7B;
			start[i++] = 0x42;
			for (int j = 0; j < codeChars.length && j < 8; j++)
				start[i++] = codeChars[j];
			start[i++] = '*';
			break;
		default:
			start[i++] = 0X1D;
			start[i++] = 0X6B;
			start[i++] = 0x04;
			start[i++] = '*';
			start[i++] = '1';
			start[i++] = '2';
			start[i++] = '3';
			start[i++] = '*';
			break;

		}

		for (int j = 0; j < i; j++) {
			mOutputStream.write(start[j]);

		}

	}

	private void printCode_rg485(String content, int width, int height,
			int offset, int type) throws Exception {

		// Width 300 with offset 84 passes (384), offset 85 throws.
		if ((width + offset) > 384) // width + offset 不能 超过384个像素
		 {
			throw new Exception("width + offset should be under 384 px");
		}

		Bitmap bitmap = createCode(content, width, height, offset, type);
		int nWidth = bitmap.getWidth();
		int nHeight = bitmap.getHeight();
		// Only whole 8-pixel bands are sent; a 100-pixel-high code gives 12 bands and its last 4
		// rows are not printed.
		int k = nWidth * (nHeight / 8);
		int[] codecontent = getBytes(bitmap);

		// Header sent before each band; its last two bytes are the column count as low and high
		// byte, so width 300 gives 44 then 1 and width 200 gives 200 then 0.
		int[] bandHeader = {
				0x1b,
				0x31,
				0x00,
				0x1b,
				0x4b,
				nWidth >= 256 ? (nWidth - 256) & 0xff : nWidth & 0xff,
				nWidth >= 256 ? 1 : 0 }; // 选择每行条形码图片点数
										// 以 0x0a 0x0d
										// 结束

		int[] divline = { 0x0a, 0x0d };

		int p = 0;

		for (int k1 : bandHeader) {
			mOutputStream.write(k1);

		}
		while (p < k) {
			mOutputStream.write(codecontent[p]);

			p++;

			// After every nWidth column bytes the line is ended and the next header is sent, so a
			// header also follows the final band.
			if ((p % nWidth) == 0) {

				for (int d : divline) {
					mOutputStream.write(d);

				}

				for (int k1 : bandHeader) {
					mOutputStream.write(k1);

				}
			}
		}

		// Supplies nWidth blank columns for the header sent after the last band, then ends that
		// line.
		for (int l = 0; l < nWidth; l++) {
			mOutputStream.write(0);

		}
		for (int d : divline)
			mOutputStream.write(d);

	}

	/**
	 * Streams the same band format as printCode_rg485, with the content drawn as text centred
	 * below the code; mPrinter is not consulted.
	 */
	public void printCodeText(String content, int width, int height,
			int offset, int type, int fontsize) throws Exception {

		if ((width + offset) > 384) // width + offset 不能 超过384个像素
		 {
			throw new Exception("width + offset should be under 384 px");
		}

		Bitmap bm = createCode(content, width, height, offset, type);

		int bmWidth = bm.getWidth();
		int bmHeight = bm.getHeight();

		Paint paint = new Paint();
		paint.setTextSize(fontsize);
		Paint.FontMetrics fm = paint.getFontMetrics();

		int cheight = (int) Math.ceil(fm.descent - fm.top) + 2;

		int textWidth = getTextWidth(paint, content);

		// The new bitmap adds room for one text line plus 10 pixels; it starts fully transparent,
		// which getBytes treats as blank.
		Bitmap codeTextBitmap = Bitmap.createBitmap(bmWidth, bmHeight + cheight
				+ 10, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(codeTextBitmap);

		canvas.drawBitmap(bm, 0, 0, null);

		// For a 300-pixel-wide code and 120-pixel-wide text the text starts at x = 90; text wider
		// than the code gives a negative start and is clipped on both sides.
		int offsetleft = (bmWidth - textWidth) / 2;

		// 条码下方居中绘制文本
		canvas.drawText(content, offsetleft, bmHeight + cheight, paint);
		bm = codeTextBitmap;

		int nWidth = bm.getWidth();
		int nHeight = bm.getHeight();
		int k = nWidth * (nHeight / 8);
		int[] codecontent = getBytes(bm);

		int[] bandHeader = {
				0x1b,
				0x31,
				0x00,
				0x1b,
				0x4b,
				nWidth >= 256 ? (nWidth - 256) & 0xff : nWidth & 0xff,
				nWidth >= 256 ? 1 : 0 }; // 选择每行条形码图片点数
										// 以 0x0a 0x0d
										// 结束

		int[] divline = { 0x0a, 0x0d };

		int p = 0;

		for (int k1 : bandHeader) {
			mOutputStream.write(k1);

		}
		while (p < k) {
			mOutputStream.write(codecontent[p]);

			p++;

			if ((p % nWidth) == 0) {

				for (int d : divline) {
					mOutputStream.write(d);

				}

				for (int k1 : bandHeader) {
					mOutputStream.write(k1);

				}
			}
		}

		for (int l = 0; l < nWidth; l++) {
			mOutputStream.write(0);

		}
		for (int d : divline)
			mOutputStream.write(d);

	}

	// 打印图片

	public void printImage(Drawable drawable) throws IOException {

		// The cast accepts only a BitmapDrawable. Pixels that are not exactly white or transparent
		// print as dots, so the image should already be black and white.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		int nWidth = bitmap.getWidth();
		int nHeight = bitmap.getHeight();
		int k = nWidth * (nHeight / 8);
		int[] codecontent = getBytes(bitmap);

		int[] bandHeader = {
				0x1b,
				0x31,
				0x00,
				0x1b,
				0x4b,
				nWidth >= 256 ? (nWidth - 256) & 0xff : nWidth & 0xff,
				nWidth >= 256 ? 1 : 0 }; // 选择每行条形码图片点数
										// 以 0x0a 0x0d
										// 结束

		int[] divline = { 0x0a, 0x0d };

		int p = 0;

		for (int k1 : bandHeader) {
			mOutputStream.write(k1);

		}
		while (p < k) {
			mOutputStream.write(codecontent[p]);
			p++;

			if ((p % nWidth) == 0) {

				for (int d : divline) {
					mOutputStream.write(d);

				}

				for (int k1 : bandHeader) {
					mOutputStream.write(k1);

				}
			}
		}

		for (int l = 0; l < nWidth; l++) {
			mOutputStream.write(0);

		}
		for (int d : divline)
			mOutputStream.write(d);
	}

	/**
	 * Writes raw command values; OutputStream.write(int) sends only the low 8 bits, so 0x1B1 goes
	 * out as 0xB1.
	 */
	public void setSerial(int[] data) throws IOException {

		for (int i : data) {
			mOutputStream.write(i);
		}

	}

	// 按行获取图像的点阵数据

	private int[] getBytes(Bitmap bitmap) {
		// Packs pixels column by column: each byte holds 8 vertical pixels of one column with the
		// topmost in the highest bit, stored band after band and left to right within a band.
		int i, k;

		int intWidth = bitmap.getWidth();
		int intHeight = bitmap.getHeight();

		int number = 0;
		StringBuffer sb = new StringBuffer();
		int[] bandBytes = new int[(int) (intWidth * Math.ceil(intHeight / 8.0))];

		// 先按行遍历
		for (k = 0; k < intHeight / 8; k++) {
			for (i = 0; i < intWidth; i++) {
				sb.setLength(0); // 清空
				// 再按列，按8个像素为标准，分割处操作，得到一个完整的八位2进制数
				for (int j = 0; j < 8; j++) {
					number = 8 * k + j; // 计算当前像素点的Y轴坐标
					int color = bitmap.getPixel(i, number); // 读取图片的每个像素，按照ARGB格式读取

					if (color == Color.WHITE || color == Color.TRANSPARENT) // 透明背景按白色处理
						sb.append("0"); // 白色---按二进制表示---设为0
					else {
						sb.append("1"); // 其它颜色---设为1
					}
				}
				// A column whose top pixel alone is dark gives "10000000", i.e. 128; eight dark
				// pixels give 255.
				String strHEX = sb.substring(0, 8);
				bandBytes[k * intWidth + i] = Integer.parseInt(strHEX, 2); // 二进制数据--转10进制
			}
		}

		int j = 0; // 不足8行的剩余像素不处理

		if (j != 0) {

			for (i = 0; i < intWidth; i++) {
				String strHEX = "";
				for (k = 0; k < j; k++) {
					number = 8 * (intHeight / 8) + k;
					int color = bitmap.getPixel(i, number);
					// 白色补0
					if (color != Color.WHITE)
						strHEX = strHEX + "1";
					else
						strHEX = strHEX + "0";
				} // for_k
				for (k = j; k < 8; k++)
					strHEX = strHEX + "0"; // 填充0
				bandBytes[(intHeight / 8) * intWidth + i] = Integer
						.parseInt(strHEX, 2); // 二进制数据--转10进制
			}

		}

		return bandBytes;
	}

	/**
	 * Encodes content with ZXing into a width×height black-and-white image placed offset pixels
	 * from the left of a wider bitmap. The left strip stays transparent and so prints blank.
	 */
	private Bitmap createCode(String content, int width, int height,
			int offset, int type) throws WriterException {
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

		BarcodeFormat barcodeFormat = null;
		switch (type) {
		case BARCODETYPE_QRCODE:
			barcodeFormat = BarcodeFormat.QR_CODE;
			break;
		case BARCODETYPE_EAN_13:
			barcodeFormat = BarcodeFormat.EAN_13;
			break;
		case BARCODETYPE_EAN_8:
			barcodeFormat = BarcodeFormat.EAN_8;
			break;
		case BARCODETYPE_CODE_128:
			barcodeFormat = BarcodeFormat.CODE_128;
			break;
		case BARCODETYPE_CODE_39:
			barcodeFormat = BarcodeFormat.CODE_39;
			break;
		}

		// 通过MultiFormatWriter编码，生成一个矩阵工具
		BitMatrix bitMatrix = new MultiFormatWriter().encode(content,
				barcodeFormat, width, height, hints);
		// 将bitMatrix转换为像素数组
		int[] pixels = new int[width * height];
		// Only the top-left width×height cells of the matrix are read.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (bitMatrix.get(x, y)) {
					// getBytes treats only exact Color.WHITE (or transparent) as blank.
					pixels[y * width + x] = Color.BLACK; // 黑色

				} else {
					pixels[y * width + x] = Color.WHITE; // 白色
				}
			}
		}

		// 新建一个Bitmap
		Bitmap bitmap = Bitmap.createBitmap(width + offset, height,
				Bitmap.Config.ARGB_8888); // 图片宽度增加预设定之值

		// 将传入的width, height作为bitmap的宽高
		bitmap.setPixels(pixels, 0, width, offset, 0, width, height); // 宽度偏移offset
		// Every generated code is also written to storage, replacing the previous file; failures
		// there are only logged and do not stop printing.
		saveImage(bitmap);
		return bitmap;

	}

	/**
	 * Writes PNG-compressed data under the fixed name qrcode.bmp in the external storage root, so
	 * each call overwrites the previous image.
	 */
	private static void saveImage(Bitmap bmp) {
		String dirPath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(dirPath, "qrcode.bmp");
		if (file.exists()) {
			file.delete();
		}

		try {
			FileOutputStream out;
			try {
				out = new FileOutputStream(file);

				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 计算文本字符串的像素宽度

	private int getTextWidth(Paint paint, String str) {
		// Sums the per-character widths, each rounded up, so the total can exceed the width of the
		// whole string as drawn; null or empty input gives 0.
		int iRet = 0;
		if (str != null && str.length() > 0) {
			int len = str.length();
			float[] widths = new float[len];
			paint.getTextWidths(str, widths);
			for (int j = 0; j < len; j++) {
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;
	}

}
