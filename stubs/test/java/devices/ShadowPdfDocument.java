package devices;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the platform's PDF renderer (native in Android, absent on this host): each document keeps its pages'
 * sizes and is written as a plain PDF with one empty page per started page (what is drawn is not rendered).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
	private static final Map<Long, List<int[]>> documents = new HashMap<>();
	private static long next = 1;

	@Implementation
	protected synchronized long nativeCreateDocument() {
		synchronized (documents) {
			documents.put(next, new ArrayList<>());
			return next++;
		}
	}

	@Implementation
	protected static long nativeStartPage(long doc, int width, int height, int left, int top, int right, int bottom) {
		synchronized (documents) {
			documents.get(doc).add(new int[] { width, height });
		}
		// the page's canvas: a plain one of the host's graphics
		return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
	}

	@Implementation
	protected void nativeFinishPage(long doc) {
	}

	@Implementation
	protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
		List<int[]> pages;
		synchronized (documents) {
			pages = documents.get(doc);
		}
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++)
			kids.append(i + 3).append(" 0 R ");
		List<String> objects = new ArrayList<>();
		objects.add("<</Type/Catalog/Pages 2 0 R>>");
		objects.add("<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>");
		for (int[] p : pages)
			objects.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + p[0] + " " + p[1] + "]>>");
		write(pdf, "%PDF-1.4\n");
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(pdf.size());
			write(pdf, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}
		int xref = pdf.size();
		write(pdf, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int o : offsets)
			write(pdf, String.format("%010d 00000 n \n", o));
		write(pdf, "trailer\n<</Size " + (objects.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + xref + "\n%%EOF\n");
		pdf.writeTo(out);
	}

	private static void write(ByteArrayOutputStream out, String s) {
		out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Implementation
	protected void nativeClose(long doc) {
		synchronized (documents) {
			documents.remove(doc);
		}
	}
}
