/*
 * Checks PDF output on two paths: PDFDoc writing pages straight to a file, and
 * MobilePrintDocumentAdapter asking Engine for pages when Android calls its layout and write
 * methods. Each test resets Engine, then builds a fresh App activity and publishes it through
 * App.sActivity. Written files are decoded as ISO-8859-1, which maps every byte to one char, so
 * PDF markers such as "/Count" can be searched in binary output. Engine.calls records native
 * callbacks with their arguments, and tests compare its string form to pin down both order and
 * values.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.pdf.PdfDocument;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import devices.ShadowPdfDocument;
import engine.Engine;
import engine.ShadowMobilePrintDocumentAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowMobilePrintDocumentAdapter.class, ShadowPdfDocument.class })
public class PdfPrintTest {
	App app;

	@Before
	public void setUp() {
		Engine.reset();
		// get() without create() runs no lifecycle callbacks; the instance is used for its files
		// directory and as the static activity.
		app = Robolectric.buildActivity(App.class).get();
		App.sActivity = app;
	}

	@Test
	public void pdfFileGetsItsPages() throws Exception {
		File out = new File(app.getFilesDir(), "out.pdf");
		// The 200x100 size passed here reappears as "/MediaBox[0 0 200 100]" in the output.
		PDFDoc doc = PDFDoc.create(200, 100, out.getPath());
		doc.createPage().drawRect(10, 10, 50, 50);
		doc.createPage().drawRect(20, 20, 60, 60);
		// close reports 0 when the file was written; the failing case in the next test gets 1.
		assertEquals(0, doc.close());
		String pdf = new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
		// Two createPage calls give "/Count 2"; passing the whole text as the message shows it
		// when the check fails.
		assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("/Count 2") && pdf.contains("/MediaBox[0 0 200 100]"));
	}

	/** Whether this process holds a file descriptor open on the file (Linux). */
	static boolean heldOpen(File file) throws IOException {
		// Links under /proc/self/fd hold resolved paths, so the target is made canonical first; a
		// files directory reached through a symlink would otherwise never match.
		Path target = file.getCanonicalFile().toPath();
		// Closing the listing releases its own directory descriptor, which points at the fd
		// directory rather than the file, so it cannot give a false match.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(target);
				} catch (IOException gone) {
					return false;
				}
			});
		}
	}

	@Test
	public void pdfFileAndDocumentAreClosedWhetherOrNotTheWriteSucceeds() throws Exception {
		File out = new File(app.getFilesDir(), "closed.pdf");
		PDFDoc doc = PDFDoc.create(200, 100, out.getPath());
		doc.createPage();
		assertEquals(0, doc.close());
		assertFalse("the file is left open", heldOpen(out));
		// The parent "no/such" does not exist, so writing this file fails on close.
		PDFDoc failed = PDFDoc.create(200, 100, new File(app.getFilesDir(), "no/such/dir.pdf").getPath());
		failed.createPage();
		assertEquals(1, failed.close());
		// PdfDocument.startPage throws IllegalStateException once the document is closed, so the
		// throw shows that the failed close still closed it.
		assertThrows("the document is left open", IllegalStateException.class,
				() -> failed.document.startPage(new PdfDocument.PageInfo.Builder(200, 100, 2).create()));
	}

	/** Writes the ranges with a fresh destination file and returns what was written. */
	String write(MobilePrintDocumentAdapter adapter, String name, PageRange... ranges) throws Exception {
		File out = new File(app.getFilesDir(), name);
		// MODE_CREATE makes the file if it is absent.
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
		// A one-element array lets the anonymous callback set a flag that this method can read.
		final boolean[] done = new boolean[1];
		adapter.onWrite(ranges, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
			@Override
			public void onWriteFinished(PageRange[] pages) {
				done[0] = true;
			}
		});
		// Checked right after onWrite returns, so the write must call its callback before
		// returning.
		assertTrue(done[0]);
		return new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
	}

	@Test
	public void everyChosenRangeIsWrittenAndAnotherChoiceNeedsNoNewLayout() throws Exception {
		// The page count Engine reports; the last test shows 2 here coming back as getPageCount 2.
		Engine.data.put("printPages", 3);
		// 11 comes back as the last argument of every native call recorded for this adapter.
		MobilePrintDocumentAdapter adapter = new MobilePrintDocumentAdapter(app, 11);
		PrintAttributes attrs = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(new PrintAttributes.Resolution("r", "r", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
		// Layout runs once here; both writes below reuse it.
		adapter.onLayout(null, attrs, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
		}, null);
		// PageRange is zero-based while nativeOnDrawPage gets one-based numbers: ranges 0 and 2
		// draw pages 1 and 3, and the later range 1 draws page 2.
		assertTrue(write(adapter, "ranges.pdf", new PageRange(0, 0), new PageRange(2, 2)).contains("/Count 2"));
		assertTrue(write(adapter, "again.pdf", new PageRange(1, 1)).contains("/Count 1"));
		// Three draws in request order, none repeated.
		assertEquals("[nativeOnDrawPage[1, 11], nativeOnDrawPage[3, 11], nativeOnDrawPage[2, 11]]", Engine.calls("nativeOnDrawPage").toString());
	}

	@Test
	public void androidPrintAsksTheEngineForPages() throws Exception {
		Engine.data.put("printPages", 2);
		MobilePrintDocumentAdapter adapter = new MobilePrintDocumentAdapter(app, 11);
		PrintAttributes attrs = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(new PrintAttributes.Resolution("r", "r", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS)
				.setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
		final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
		adapter.onLayout(null, attrs, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
				info[0] = i;
			}
		}, null);
		assertEquals(2, info[0].getPageCount());
		File out = new File(app.getFilesDir(), "print.pdf");
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
		final boolean[] done = new boolean[1];
		adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
			@Override
			public void onWriteFinished(PageRange[] pages) {
				done[0] = true;
			}
		});
		// onFinish is what adds nativeOnComplete[11] to the recorded calls.
		adapter.onFinish();
		assertTrue(done[0]);
		// Android's ISO_A4 is 8267x11692 mils; in points that is 8267*72/1000 = 595.2 and
		// 11692*72/1000 = 841.8, recorded as 595 and 841, so the fraction is dropped; then
		// ALL_PAGES draws pages 1 and 2.
		assertEquals("[nativeOnPaginatePage[595, 841, 0, 0, 72, 11], nativeOnDrawPage[1, 11], nativeOnDrawPage[2, 11], nativeOnComplete[11]]",
				Engine.calls.toString());
		assertTrue(new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").contains("/Count 2"));
		// the host's print manager has no print service behind it: the job reaches it and goes no further
		MobilePrintDocumentAdapter.doPrint(12, true, true);
	}
}
