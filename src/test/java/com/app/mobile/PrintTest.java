package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import devices.SocketPrinter;
import engine.Engine;
import engine.ShadowBluetoothConnection;
import engine.ShadowPrinterDriverPCL3;
import engine.ShadowPrinterDriverZPL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowPrinterDriverZPL.class, ShadowPrinterDriverPCL3.class, ShadowBluetoothConnection.class })
public class PrintTest {
	static final String STATUS = "\u0002030,0,0,1245,000,0,0,0,000,0,0,0\u0003\r\n\u0002000,0,0,0,1,2,6,0,00000000,1,000\u0003\r\n\u00021234,0\u0003\r\n";

	@Before
	public void setUp() throws Exception {
		Engine.reset();
		PrinterConnectionHolder.current = null;
	}

	/** Left half black, right half white. */
	static Bitmap halfBlack(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w / 2; x++)
				b.setPixel(x, y, Color.BLACK);
		return b;
	}

	@Test
	public void zplLabelIsPrintedOverTcp() throws Exception {
		try (SocketPrinter printer = new SocketPrinter()) {
			assertTrue(PrintToolsImpl.connectToPrinter("printer", printer.host(), printer.port(), 1, 9, 1));
			assertEquals(0, PrintToolsImpl.startPrinting());
			assertEquals(0, PrintToolsImpl.sendImageToPrinter(halfBlack(16, 2)));
			assertEquals(0, PrintToolsImpl.newPage());
			assertEquals(0, PrintToolsImpl.endPrinting());
			String got = printer.received("^XZ~HS");
			assertTrue(got, got.startsWith("~HS~DGRIMAGE1.GRF,4,2,FF00FF00\n^XA^MNN^LL2^LH0,0^JUS^XZ^XA^POI^FO0,0^XGRIMAGE1.GRF,1,1^FS^XZ"
					+ "^XA^IDR:RIMAGE1.GRF^FS^XZ"));
			assertTrue(got, got.endsWith("~HS"));

			printer.paperOut = true;
			assertTrue(PrintToolsImpl.connectToPrinter("printer", printer.host(), printer.port(), 1, 9, 1));
			assertEquals("out of paper", 5, PrintToolsImpl.startPrinting());
			assertEquals(0, PrintToolsImpl.disconnectLastConnection());
		}
	}

	@Test
	public void pcl3PageCarriesSizeAndRasterRows() throws Exception {
		try (SocketPrinter printer = new SocketPrinter()) {
			assertTrue(PrintToolsImpl.connectToPrinter("printer", printer.host(), printer.port(), 1, 9, 0));
			assertEquals(0, PrintToolsImpl.startPrinting());
			assertEquals(0, PrintToolsImpl.sendImageToPrinter(halfBlack(16, 2)));
			assertEquals(0, PrintToolsImpl.endPrinting());
			String row = "\u0001\u0000\u00ff";
			assertEquals("\u001b%-12345X\u001bE\u001b&l26A\u001b&l0E\u001b&l0L\u001b*t300R\u001b*r3U\u001b*r0F\u001b*r1A\u001b*b2M"
					+ ("\u001b*b3V" + row + "\u001b*b3V" + row + "\u001b*b3W" + row).repeat(2) + "\u001b*rC\u001b%-12345X\u001bE",
					printer.received("\u001b*rC\u001b%-12345X\u001bE"));
			assertTrue(PrintToolsImpl.connectToPrinter("printer", printer.host(), printer.port(), 1, 1, 0));
			assertEquals(0, PrintToolsImpl.startPrinting());
			assertEquals(0, PrintToolsImpl.connectToPrinter("printer", printer.host(), printer.port(), 1, 12345, 0) ? PrintToolsImpl.startPrinting() : -1);
			PrintToolsImpl.disconnectLastConnection();
			String end = "\u001bE\u001b&l26A\u001b&l0E\u001b&l0L\u001b*t300R\u001b*r3U\u001b*r0F\u001b*r1A\u001b*b2M";
			assertTrue(printer.received(end).endsWith(end));
			assertTrue(printer.received().contains("\u001bE\u001b&l2A"));
		}
	}

	@Test
	public void aFailedSwitchToAnotherPrinterHoldsNoConnection() throws Exception {
		try (SocketPrinter printer = new SocketPrinter()) {
			SocketPrinter off = new SocketPrinter();
			off.close();
			assertTrue(PrintToolsImpl.connectToPrinter("printer", printer.host(), printer.port(), 1, 9, 0));
			assertFalse(PrintToolsImpl.connectToPrinter("printer", off.host(), off.port(), 1, 9, 0));
			assertNull("the closed link is not kept", PrinterConnectionHolder.current);
		}
	}

	@Test
	public void bluetoothPrintersAreFoundAndPrintedTo() throws Exception {
		App app = Robolectric.buildActivity(App.class).get();
		App.sActivity = app;
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothConnection.adapter).setEnabled(true);
		assertEquals("scanning not granted", 1, PrintToolsImpl.startSearchingPrinters(77));
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
		assertEquals(0, PrintToolsImpl.startSearchingPrinters(77));
		assertEquals("a search is running", 2, PrintToolsImpl.startSearchingPrinters(77));
		for (String address : new String[] { "00:11:22:33:44:55", "00:11:22:33:44:66" }) {
			BluetoothDevice device = BluetoothConnection.adapter.getRemoteDevice(address);
			shadowOf(device).setName("P" + address.charAt(16));
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[nativeOnPrinterFound[P5, 00:11:22:33:44:55, 77], nativeOnPrinterFound[P6, 00:11:22:33:44:66, 77]]",
				Engine.calls("nativeOnPrinterFound").toString());
		assertEquals(false, BluetoothConnection.discoveryActive);

		assertTrue(PrintToolsImpl.connectToPrinter("", "00:11:22:33:44:55", 0, 0, 9, 1));
		BluetoothConnection bt = (BluetoothConnection) PrinterConnectionHolder.current;
		OutputStream feeder = shadowOf(bt.socket).getInputStreamFeeder();
		feeder.write(STATUS.getBytes(StandardCharsets.ISO_8859_1));
		feeder.flush();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		InputStream sink = shadowOf(bt.socket).getOutputStreamSink();
		Thread drain = new Thread(() -> {
			try {
				for (int b; (b = sink.read()) != -1;)
					printed.write(b);
			} catch (Exception e) {
				// closed
			}
		});
		drain.start();
		assertEquals(0, PrintToolsImpl.startPrinting());
		assertEquals(0, PrintToolsImpl.sendImageToPrinter(halfBlack(16, 2)));
		for (int i = 0; i < 300 && printed.size() < 36; i++)
			Thread.sleep(10);
		assertTrue(printed.toString(), printed.toString().startsWith("~HS~DGRIMAGE1.GRF,4,2,FF00FF00\n"));
		assertTrue("the open link to the same printer is kept", PrintToolsImpl.connectToPrinter("", "00:11:22:33:44:55", 0, 0, 9, 1));
		assertSame(bt, PrinterConnectionHolder.current);
	}
}
