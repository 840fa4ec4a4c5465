/*
 * Builds a multi-page PDF file at a fixed page size with Android's PdfDocument. create sets the
 * size and the target path. Each createPage finishes any open page, starts the next one and
 * returns a GraphicsImpl drawing on that page's canvas. close finishes the last page and writes
 * the whole document to path. A GraphicsImpl from an earlier page belongs to a finished page once
 * createPage or close runs again.
 */
package com.app.mobile;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.FileOutputStream;

class PDFDoc {

    public String path;
    public int width;
    public int height;
    public PdfDocument document;
    public PdfDocument.Page currentPage;
    public GraphicsImpl graphics;
    public int pageCount;

    /**
     * Returns 0 on success and 1 on any failure; the open page is finished first because writeTo
     * needs all pages finished. The file and the document are closed either way.
     */
    public int close() {
        try {
            if (currentPage != null) {
                document.finishPage(currentPage);
                currentPage = null;
            }
            graphics = null;
            // Opened with append set to false, so any existing file at path is overwritten.
            FileOutputStream fileOutputStream = new FileOutputStream(path, false);
            try {
                document.writeTo(fileOutputStream);
            } finally {
                fileOutputStream.close();
            }
            return 0;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 1;
        }
        finally {
            document.close();
        }
    }

    public GraphicsImpl createPage() {
        if (currentPage != null) {
            document.finishPage(currentPage);
            currentPage = null;
        }
        graphics = null;
        // The pre-increment numbers pages from 1: the first call creates page 1 and the third
        // creates page 3.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, ++pageCount).create();
        currentPage = document.startPage(pageInfo);
        Canvas canvas = currentPage.getCanvas();
        graphics = GraphicsImpl.create(canvas);
        return graphics;
    }

    public static PDFDoc create(int width, int height, String path) {
        PDFDoc pdfDoc = new PDFDoc();
        pdfDoc.width = width;
        pdfDoc.height = height;
        pdfDoc.path = path;
        pdfDoc.document = new PdfDocument();
        return pdfDoc;
    }
}
