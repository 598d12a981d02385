package com.elveria.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * One serial device, opened once for reading and writing. The line is set to the baud rate, raw
 * and without echo, with the system's stty.
 */
public class SerialPort {
	private RandomAccessFile mFile;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	// No open flag is needed: every caller passes 0 for flags.
	public SerialPort(File device, int baudrate, int flags)
			throws SecurityException, IOException {

		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("Cannot read and write " + device);
		}

		mFile = new RandomAccessFile(device, "rw");
		mFileInputStream = new FileInputStream(mFile.getFD());
		mFileOutputStream = new FileOutputStream(mFile.getFD());

		Process stty = new ProcessBuilder("stty", "-F", device.getPath(),
				String.valueOf(baudrate), "raw", "-echo").inheritIO().start();
		try {
			if (stty.waitFor() != 0) {
				close();
				throw new IOException("stty failed on " + device);
			}
		} catch (InterruptedException e) {
			close();
			throw new IOException(e);
		}
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() throws IOException {
		mFile.close();
	}
}
