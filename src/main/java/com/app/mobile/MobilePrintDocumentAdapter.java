/*
 * Connects the Android print framework to native rendering. doPrint turns the orientation and
 * colour flags into starting attributes and starts a print job with a new adapter. onLayout
 * converts the chosen media size and minimum margins from mils to points and asks native code for
 * a page count. onWrite draws each requested page through a GraphicsImpl canvas and writes the PDF
 * to the destination. The printing flag is cleared when the job finishes or fails, so
 * nativeOnComplete is sent at most once per adapter and later layout or write calls are refused.
 */
package com.app.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.io.IOException;

class MobilePrintDocumentAdapter extends PrintDocumentAdapter
{
    public final Context context;
    public final long printHandle;

    /**
     * Created by onLayout, or rebuilt by onWrite from printAttributes; onWrite closes it and sets
     * it to null after each write or cancellation.
     */
    public PrintedPdfDocument pdfDocument;
    /**
     * Attributes of the last layout, kept so onWrite can rebuild the document.
     */
    public PrintAttributes printAttributes;
    /**
     * Page count from native code for the last layout.
     */
    public int pageCount;
    /**
     * Printable width in points: media width minus the left and right minimum margins;
     * contentHeight is derived the same way.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * True from construction until the job finishes or an exception is caught.
     */
    public boolean printing;

    public MobilePrintDocumentAdapter(App app, long printHandle)
    {
        this.printHandle = printHandle;
        context = app.getApplicationContext();
        printing = true;
    }

    @Override
    public void onFinish()
    {
        if(printing)
        {
            printing = false;
            nativeOnComplete(printHandle);
        }
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle metadata)
    {
    	// Once the job has ended, every layout fails.
    	if(!printing)
    	{
            callback.onLayoutFailed("Page count calculation failed.");
    		return;
    	}

        try
        {
        	// The document and attributes are replaced before the cancel check, so even a
        	// cancelled layout updates them.
        	pdfDocument = new PrintedPdfDocument(context, newAttributes);
        	printAttributes = newAttributes;

            if(cancellationSignal.isCanceled())
            {
                callback.onLayoutCancelled();
                return;
            }

            // Mils are thousandths of an inch, and multiplying by 72/1000 gives points. Example:
            // A4 width 8268 mils gives 8268*72/1000 = 595 after integer division.
            int w = newAttributes.getMediaSize().getWidthMils() * 72 / 1000;
            int h = newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
            System.out.println("/1C getMediaSize w=" + newAttributes.getMediaSize().getWidthMils() +
			    " h=" + newAttributes.getMediaSize().getHeightMils());
            int aLt = newAttributes.getMinMargins().getLeftMils() * 72 / 1000;
            int aTt = newAttributes.getMinMargins().getTopMils() * 72 / 1000;
            int aRt = newAttributes.getMinMargins().getRightMils() * 72 / 1000;
            int aBt = newAttributes.getMinMargins().getBottomMils() * 72 / 1000;
            System.out.println("/1C getMinMargins l=" + newAttributes.getMinMargins().getLeftMils() +
                 " t=" + newAttributes.getMinMargins().getTopMils());
            System.out.println("/1C getMinMargins r=" + newAttributes.getMinMargins().getRightMils() +
                 " b=" + newAttributes.getMinMargins().getBottomMils());

            contentWidth = w - aLt - aRt;
            contentHeight = h - aTt - aBt;

            // Native code gets the page size, the left and top margins in points, and 72 as the
            // resolution; a result of 0 or less fails the layout.
            pageCount = nativeOnPaginatePage(w, h, aLt, aTt, 72, printHandle);
            if(pageCount > 0)
            {
                // Return print information to print framework
                PrintDocumentInfo info = new PrintDocumentInfo
                        .Builder("print_output.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount)
                        .build();
                // Passing true reports changed content, so the framework requests a new write.
                callback.onLayoutFinished(info, true);
            }
            else
                callback.onLayoutFailed("Page count calculation failed.");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Reports completion before rethrowing, so native code is not left waiting.
            if(printing)
            {
                printing = false;
                nativeOnComplete(printHandle);
            }
            throw e;
        }
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback)
    {
    	if(!printing)
    	{
            // Once the job has ended, every write is reported as cancelled.
            callback.onWriteCancelled();
    		return;
    	}

        try
        {
            // A write without a new layout, e.g. for another page selection, starts a fresh
            // document with the last layout's attributes.
            if(pdfDocument == null)
                pdfDocument = new PrintedPdfDocument(context, printAttributes);

            // Every requested range is honoured.
            for(int i = 0; i < pageCount; i++)
            {
                boolean requested = false;
                // Page indexes are zero-based. Example: ranges [0-1] and [4-4] with pageCount 6
                // draw pages 0, 1 and 4, which native code receives as pages 1, 2 and 5.
                for(PageRange range : pages)
                    requested |= range.getStart() <= i && range.getEnd() >= i;
                if(requested)
                {
                    // The page number passed to startPage is the index in the full document.
                    PdfDocument.Page page = pdfDocument.startPage(i);

                    if(cancellationSignal.isCanceled())
                    {
                        callback.onWriteCancelled();
                        pdfDocument.finishPage(page);
                        // After cancellation the document is closed; the next write starts a
                        // fresh one.
                        pdfDocument.close();
                        pdfDocument = null;
                        return;
                    }

                    float scale = Math.min(
                            (float)pdfDocument.getPageContentRect().width() / this.contentWidth,
                            (float)pdfDocument.getPageContentRect().height() / this.contentHeight);
                    Canvas canvas = page.getCanvas();
                    System.out.println("/1C canvas scale=" + scale + " w=" + canvas.getWidth() +
                     " " + canvas.getHeight());

                    // The page canvas is wrapped for native drawing; native code draws on it
                    // before the page is finished.
                    GraphicsImpl c = GraphicsImpl.acquire(canvas);
                    nativeOnDrawPage(c, i + 1, printHandle);

                    pdfDocument.finishPage(page);
                }
            }

            try
            {
                pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            }
            catch(IOException e)
            {
                // A failed write is reported to the framework; printing stays true, so the job can
                // still retry.
                callback.onWriteFailed(e.toString());
                return;
            }
            finally
            {
                // Closed whether or not the write succeeded; the next write starts a fresh
                // document.
                pdfDocument.close();
                pdfDocument = null;
            }

            // Signal the print framework the document is complete
            callback.onWriteFinished(pages);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            if(printing)
            {
                printing = false;
                nativeOnComplete(printHandle);
            }
            throw e;
        }
    }

    /**
     * Landscape requests an unknown landscape media size and monochrome requests monochrome colour
     * mode; otherwise the framework defaults apply, and these are only starting values for the
     * print dialog.
     */
    public static void doPrint(long printHandle, boolean landscape, boolean monochrome)
    {
        PrintManager printManager = (PrintManager)App.sActivity.getSystemService(Context.PRINT_SERVICE);

        PrintAttributes.Builder attrb = new PrintAttributes.Builder();
        System.out.println("/1C landscape=" + landscape + " momochrome=" + monochrome);
        if(landscape) {
            attrb.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE);
        }
        if(monochrome) {
            attrb.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        }
        PrintAttributes atr = attrb.build();
        MobilePrintDocumentAdapter pda = new MobilePrintDocumentAdapter(App.sActivity, printHandle);

        // Starts the print job; the framework then calls onLayout and onWrite on the adapter.
        printManager.print(" Document", pda, atr);
    }

    /**
     * Sent once, when the job ends or fails.
     */
    private native static void nativeOnComplete(long printHandle);

    /**
     * Returns the number of pages for the given page geometry.
     */
    private native static int nativeOnPaginatePage(int w, int h, int aLeft, int aTop, int resolution,
                                                   long printHandle);

    private native static void nativeOnDrawPage(GraphicsImpl c, int pageNo, long printHandle);

}
