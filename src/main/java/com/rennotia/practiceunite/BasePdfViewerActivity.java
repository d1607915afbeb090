/*
 * Shows a PDF file page by page and lets the user draw a signature, which is added to the file as
 * a new last page. On Lollipop and later, a PdfRenderer opened on a read-only file descriptor sets
 * the page count for a ViewPager of PdfPageFragment pages. On older versions, a WebView loads a
 * bundled viewer page that reports back through JsBridge, and the prev/next buttons drive it.
 * Signing turns the gesture pad into a bitmap, rewrites pdfFile with PDFBox, sets state to 9 and
 * reopens the file. State 9 also changes the back button and the options menu.
 */
package com.rennotia.practiceunite;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rennotia.practiceunite.fragments.PdfPageFragment;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.TempFileManager;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.util.LinkActions;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.util.Matrix;

public class BasePdfViewerActivity extends PUFragmentActivity {
    /**
     * Read in onCreate: a positive id loads the matching PrivateMessage into message, and
     * otherwise the title becomes "PDF Viewer".
     */
    int messageId;
    PrivateMessage message;
    /**
     * Rewritten in place by generatePdf; when null, showPdf only shows an error toast.
     */
    File pdfFile;

    @ViewById(R.id.pdfWeb)
    WebView webView;

    @ViewById(R.id.progress)
    ProgressBar progressBar;

    @ViewById(R.id.buttonLayout)
    ViewGroup container;

    /**
     * Opened together in openPdf, which closes any earlier pair first; onDestroy closes both.
     */
    PdfRenderer renderer;
    ParcelFileDescriptor descriptor;

    /**
     * pageIndex is zero-based and pageCount is the total; updateNavButtons and PageAdapter read
     * both.
     */
    private int pageIndex = 0;
    private int pageCount = 0;
    /**
     * Starts at 1 and becomes 9 once generatePdf has added a signature page. At 9, openPdf jumps
     * to the last page, generatePdf drops the old last page before signing again, back asks for
     * confirmation, and the menu shows "Sign Again" plus Send.
     */
    private int state = 1;

    @ViewById(R.id.viewPager)
    ViewPager pager;

    @ViewById(R.id.prev)
    Button prevButton;

    @ViewById(R.id.next)
    Button nextButton;
    ProgressDialog progressDialog;

    /**
     * Reads the pageCount field on every call rather than holding a copy, and builds a new
     * PdfPageFragment for each position with its index under "page_index".
     */
    private class PageAdapter extends FragmentStatePagerAdapter {
        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position is zero-based, so position 0 of 5 pages gives "Page 1/5".
            return "Page " + (position + 1) + "/" + pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle b = new Bundle();
            b.putInt("page_index", position);
            Fragment f = new PdfPageFragment();
            f.setArguments(b);
            return f;
        }
    }

    /**
     * Registered on the WebView as "Android". JavascriptInterface methods run off the UI thread,
     * so the progress-bar updates are posted to the main looper.
     */
    private class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void onPageLoadFinished() {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the update while the activity is finishing, so the view is not touched
                    // during teardown.
                    if (isFinishing()) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        @JavascriptInterface
        public void onPageLoadStarted() {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void pageCount(int count, int currentPage) {
            Log.i("PdfViewerActivity", "PageCount: " + count + " Page:" + currentPage);
            pageCount = count;
            pageIndex = currentPage - 1;
            updateNavButtons();
        }
    }


    /**
     * Sets a minimum of 80% of screen width and 60% of screen height; a 1080x1920 screen gives
     * minimums of 864 and 1152. On SDK 13 and below, size stays 0,0, so both minimums are 0.
     */
    private void sizeToScreen(View v) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT > 13) {
            display.getSize(size);
        }

        v.setMinimumHeight((int) (size.y * 0.6));
        v.setMinimumWidth((int) (size.x * 0.8));
    }

    /**
     * Save stays disabled until a stroke with length above zero ends. Save then takes the pad's
     * drawing cache as a bitmap, passes it to addSignature and closes the dialog.
     */
    private void showSignatureDialog() {
        final View v = getLayoutInflater().inflate(R.layout.signature_layout, (ViewGroup) findViewById(R.id.mainContainer));
        sizeToScreen(v);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        final GestureOverlayView pad = (GestureOverlayView) v.findViewById(R.id.pad);
        final Button saveButton = (Button) v.findViewById(R.id.save);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawing cache exists because setDrawingCacheEnabled(true) is called on the
                // pad before the dialog is shown.
                Bitmap bm = Bitmap.createBitmap(pad.getDrawingCache());
                addSignature(bm);
                dialog.cancel();
            }
        });
        ((Button) v.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        pad.setBackgroundColor(getResources().getColor(android.R.color.white));
        if (Build.VERSION.SDK_INT > 14) {
            pad.setGestureColor(getResources().getColor(android.R.color.holo_blue_bright));
        }
        // Multiple-stroke mode lets separate strokes build up into one gesture, as a handwritten
        // signature needs.
        pad.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        pad.setDrawingCacheEnabled(true);

        pad.addOnGesturingListener(new GestureOverlayView.OnGesturingListener() {
            @Override
            public void onGesturingStarted(GestureOverlayView overlay) {
            }

            @Override
            public void onGesturingEnded(GestureOverlayView overlay) {
                // A tap that leaves no gesture, or one of zero length, keeps Save disabled.
                if (overlay.getGesture() != null && overlay.getGesture().getLength() > 0) {
                    saveButton.setEnabled(true);
                }
            }
        });

        dialog.setContentView(v);
        dialog.show();

    }

    /**
     * Builds a javascript: URL that calls the method with the arguments joined by commas, quoting
     * only Strings. callJs(w, "loadPdfFile", "file:/a.pdf", true) loads
     * javascript:try{loadPdfFile('file:/a.pdf',true)}catch(error){console.error(error.message);},
     * so a script error is logged to the console and not raised.
     */
    private void callJs(WebView w, String method, Object... args) {

        StringBuilder url = new StringBuilder();
        url.append("javascript:try{");
        url.append(method);
        url.append("(");

        String comma = "";
        for (Object arg : args) {
            url.append(comma);

            boolean isString = arg instanceof String;
            if (isString) {
                url.append("'");
            }
            url.append(arg);
            if (isString) {
                url.append("'");
            }

            comma = ",";
        }
        url.append(")}catch(error){console.error(error.message);}");

        w.loadUrl(url.toString());
    }

    private void cleanup() {
        TempFileManager.deleteTempFiles();
    }

    /**
     * Runs once the annotated views are injected, and again from generatePdf to reload the signed
     * file.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @AfterViews
    public void showPdf() {

        if (pdfFile != null) {
            openPdf();
        } else {
            App.showErrorToast("Nothing to display", this);
        }
    }

    private void openPdf() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // openPdf runs again after every signature on a rewritten file, so the old
                // renderer and descriptor are closed before new ones are opened.
                if (renderer != null) {
                    renderer.close();
                    renderer = null;
                }
                if (descriptor != null) {
                    descriptor.close();
                    descriptor = null;
                }
                descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(descriptor);
                // An empty document shows an error and finishes the activity instead of showing an
                // empty pager.
                if (renderer.getPageCount() == 0) {
                    App.showErrorToast("Unable to open document", this);
                    finish();
                    return;
                }
                pageCount = renderer.getPageCount();
                // A fresh adapter makes the pager rebuild every page from the reopened file.
                pager.setAdapter(new PageAdapter(getSupportFragmentManager()));
                // After signing, this jumps to the last page, where the signature now is.
                if (state == 9) {
                    pager.setCurrentItem(pageCount - 1, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                App.showErrorToast("Unable to open document", this);
                finish();
            }
        } else {
            // Fallback for versions before Lollipop: the pager is hidden, and the WebView and
            // button container show the file.
            pager.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                settings.setAllowUniversalAccessFromFileURLs(true);
            }
            settings.setBuiltInZoomControls(true);

            webView.setWebChromeClient(new WebChromeClient());
            // The bridge is added before the viewer page loads, so the page's calls to Android
            // find it.
            webView.addJavascriptInterface(new JsBridge(this), "Android");
            webView.loadUrl("file:///android_asset/pdfviewer/index.html");
            final String uri = pdfFile.toURI().toString();

            // Once the viewer page finishes loading, it is handed the file URI and whether the
            // file already has a signature page.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    callJs(webView, "loadPdfFile", uri, state == 9);
                }
            });
            // Reset here; the bridge's pageCount callback later sets the real position.
            pageIndex = 0;
        }
    }

    /**
     * Moves the local index along with the viewer so the buttons update at once.
     */
    @Click(R.id.next)
    public void nextPage() {
        pageIndex++;
        webView.loadUrl("javascript:onNextPage();");
        updateNavButtons();
    }

    @Click(R.id.prev)
    public void prevPage() {
        pageIndex--;
        webView.loadUrl("javascript:onPrevPage();");
        updateNavButtons();
    }

    /**
     * The progress dialog stays up while generatePdf runs on the calling thread; generatePdf or
     * showGenerateError dismisses it.
     */
    void addSignature(Bitmap bm) {
        progressDialog = ProgressDialog.show(this, "", "Please wait.");
        generatePdf(bm);
    }

    void showGenerateError() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        App.showErrorDialog(this, "Error occurred generating pdf.");
    }

    /**
     * Loads pdfFile, removes an earlier signature page if state is 9, then adds a page with the
     * signature image, the user's details and a footer. It saves back over pdfFile, sets state to
     * 9 and reloads the view. Any failure closes open resources and reports through
     * showGenerateError.
     */
    void generatePdf(Bitmap signatureImage) {
        // Loading an existing document
        PDDocument document = null;
        PDPageContentStream canvas = null;
        try {
            document = PDDocument.load(pdfFile);

            // An already signed document ends with the signature page; drop it before signing again
            if (state == 9) {
                // The trimmed file is saved and loaded again, so the new page is added to a copy
                // without the old signature page.
                document.removePage(document.getNumberOfPages() - 1);
                document.save(pdfFile);
                document.close();
                document = PDDocument.load(pdfFile);
            }

            PDFBoxResourceLoader.init(getApplicationContext());
            PDPage page = new PDPage();
            // Adding a new page
            document.addPage(page);

            PDImageXObject signatureXObject = LosslessFactory.createFromImage(document, signatureImage);

            // Creating the content stream of the new page
            canvas = new PDPageContentStream(document, page);
            PDType1Font font = PDType1Font.HELVETICA_BOLD;
            float y = 50;
            // PDF coordinates start at the bottom left, so the 250x100 image sits at x 50, y 650
            // to 750, near the top of a default PDPage.
            canvas.drawImage(signatureXObject, y, 650, 250, 100);

            // The lines in order are the physician, then specialty and department if not empty,
            // then hospital if found, then the signing time.
            List<String> s = new ArrayList<String>();
            try {
                Physician p = getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(this));
                s.add(p.toString());
                if (p.specialty != null && p.specialty.length() != 0) {
                    s.add("Speciality: " + p.specialty);
                }
                if (p.department != null && p.department.length() != 0) {
                    s.add("Department: " + p.department);
                }
                Hospital h = App.getHospital(getDatabaseHelper());
                if (h != null) {
                    s.add("Hospital Name: " + h.name);
                }
                // The pattern gives month/day and 12-hour time with AM/PM, with no year.
                s.add("Signed at: " + new SimpleDateFormat("M/d h:mma", Locale.getDefault()).format(new Date()));


                float fontSize = 20;
                // Each line is placed 25 units below the one before. With five lines, text sits at
                // y 600, 575, 550, 525 and 500, top ends at 475, and the footer lands at 450.
                int top = 600;
                for (String v : s) {
                    canvas.beginText();
                    canvas.setFont(font, fontSize);
                    canvas.setTextMatrix(Matrix.getTranslateInstance(y, top));
                    canvas.showText(v);
                    canvas.endText();
                    top -= 25;

                    canvas.beginText();
                    canvas.newLine();
                    canvas.endText();
                }

                canvas.beginText();
                canvas.setFont(PDType1Font.HELVETICA, 15f);
                top -= 25;
                canvas.setTextMatrix(Matrix.getTranslateInstance(y, top));
                canvas.showText("Electronically signed using PracticeUnite(Android)");
                canvas.endText();
            } catch (final Exception e) {
                // Missing user details do not stop signing: the error is reported and shown on the
                // main thread, and the page is still saved with the image and any lines already
                // drawn.
                App.reportError("PdfViewerActivity", e, "Unable to find user information for adding to signature page");
                Handler h = new Handler(getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        App.showErrorToast("Unable to find user information for adding to signature page", BasePdfViewerActivity.this);
                    }
                });
            }

            // The content stream must be closed before saving; setting it to null keeps the outer
            // catch from closing it a second time.
            canvas.close();
            canvas = null;

            document.save(pdfFile);
            document.close();

            // State is set before showPdf so openPdf jumps to the new last page, and the menu is
            // rebuilt to show "Sign Again" and Send.
            state = 9;

            invalidateOptionsMenu();

            showPdf();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        } catch (Exception e) {
            // Closes the stream and document quietly, then reports the error; showGenerateError
            // also dismisses the progress dialog.
            if (canvas != null) {
                try {
                    canvas.close();
                } catch (IOException ignored) {
                }
            }
            if (document != null) {
                try {
                    document.close();
                } catch (IOException ignored) {
                }
            }
            App.reportError("PdfViewerActivity", e, "Exception generating pdf file");
            showGenerateError();
        }
    }

    /**
     * With pageCount 3, index 0 disables prev and index 2 disables next; with pageCount 0, both
     * stay disabled.
     */
    protected void updateNavButtons() {
        prevButton.setEnabled(pageIndex != 0);
        nextButton.setEnabled(pageIndex + 1 < pageCount);
    }

    @Override
    public void onBackPressed() {
        // Once signed, leaving needs confirmation because unsent changes would be lost; temp files
        // are cleared on either path.
        if (state == 9) {
            App.showPositiveDialog(this, "Alert", "Want to discard the changes and exit?", "Discard Changes", "Cancel", new App.PositiveClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    cleanup();
                }
            });

        } else {
            cleanup();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes at once when attachments can't be opened, before any setup.
        if (!LinkActions.canOpenAttachment(this)) {
            this.finish();
            return;
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // On a SQLException the error is ignored and message stays null, so onPrepareOptionsMenu
        // shows no menu.
        if (messageId > 0) {
            try {
                message = getDatabaseHelper().getPrivateMessageDao().queryForId(messageId);
            } catch (SQLException e) {
            }
        } else {
            setTitle("PDF Viewer");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the renderer pair, the progress dialog and the WebView; the WebView is removed
        // from its container before it is destroyed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (renderer != null) {
                renderer.close();
            }
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        container.removeView(webView);
        webView.removeAllViews();
        webView.destroy();
    }

    /**
     * Null before openPdf has succeeded and on versions before Lollipop.
     */
    public PdfRenderer getRenderer() {
        return renderer;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();

        } else if (id == R.id.menu_sign) {

            showSignatureDialog();

        } else if (id == R.id.menu_send) {

            // Replies to whichever party isn't the current user. With my id 7, sender 7 and
            // receiver 12, replyId is 12 and the contact screen opens with the PDF attached; if
            // neither party qualifies, an error toast is shown.
            if (message != null && pdfFile != null && pdfFile.exists()) {
                int replyId = 0;
                int myId = App.getUserId(this);
                if (message.sender != null && message.sender.id != myId) {
                    replyId = message.sender.id;
                } else if (message.receiver != null && message.receiver.id != myId) {
                    replyId = message.receiver.id;
                }

                if (replyId > 0) {
                    MDContactActivity_.intent(this).attachmentPath(pdfFile.getPath()).physicianId(replyId).thumbUrl(message.getThumbUrl()).start();
                    finish();
                } else {
                    App.showErrorToast("Error", this);
                }

            }
        }

        return true;
    }

    /**
     * Without a loaded message no menu is shown; after signing, the sign item is renamed and the
     * send menu is added.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (message == null) {
            return false;
        }
        getMenuInflater().inflate(R.menu.menu_signature, menu);
        if (state == 9) {
            menu.findItem(R.id.menu_sign).setTitle("Sign Again");
            getMenuInflater().inflate(R.menu.simple_send, menu);
        }
        return true;
    }
}
