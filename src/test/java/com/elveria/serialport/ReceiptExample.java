package com.elveria.serialport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: what an app does with SerialUtil, run under Robolectric with the
 * stand-in devices started as the README shows. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

	@Test
	public void printReceipt() throws Exception {
		SerialUtil util = new SerialUtil();
		System.out.println("TestSerial1: " + util.TestSerial1());
		System.out.println("TestSerial2: " + util.TestSerial2());

		util.printString("Receipt 收据 No. 1024");
		util.printCode("receipt 1024", 200, 200, 92, SerialUtil.BARCODETYPE_QRCODE);
		util.printCodeText("R1024", 300, 60, 42, SerialUtil.BARCODETYPE_CODE_128, 24);

		util.printerType(SerialUtil.PRINTER_TYPE_XP58A);
		util.printCode("6901234567892", 0, 80, 0, SerialUtil.BARCODETYPE_EAN_13);
	}
}
