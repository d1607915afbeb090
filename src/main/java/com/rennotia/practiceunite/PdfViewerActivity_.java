package com.rennotia.practiceunite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the PDF file and message ID from the intent and binds the viewer views. Several parent
 * methods run only through the wrappers below.
 */
public final class PdfViewerActivity_
    extends PdfViewerActivity
    implements i.a.a.d.a_2, i.a.a.d.b_2 {

  private final i.a.a.d.c_2 injector = new i.a.a.d.c_2();
  private final Map<Class<?>, Object> components = new HashMap<>();

  private void inject(Bundle savedInstanceState) {
    i.a.a.d.c_2.b(this);
    readIntentExtras();
  }

  private void readIntentExtras() {
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // The value must be a File; any other Serializable under this key throws ClassCastException
      // on the cast.
      if (extras.containsKey("tempPdfFile")) {
        this.pdfFile = (File)extras.getSerializable("tempPdfFile");
      }
      // "pm_id" is the key written by withPmId. A missing key leaves messageId unchanged.
      if (extras.containsKey("pm_id")) {
        this.messageId = extras.getInt("pm_id");
      }
    }
  }

  public static PdfViewerIntentBuilder intentBuilder(Context context) {
    return new PdfViewerIntentBuilder(context);
  }

  @Override
  void showGenerateError() {
    i.a.a.b_2.d("", new Runnable() {
      @Override
      public void run() {
        // The qualified super is required because inside the anonymous Runnable a plain super
        // would refer to Object.
        PdfViewerActivity_.super.showGenerateError();
      }
    }, 0L);
  }

  @Override
  protected void updateNavButtons() {
    // Same wrapping as showGenerateError; the parent body runs only from the Runnable.
    i.a.a.b_2.d("", new Runnable() {
      @Override
      public void run() {
        PdfViewerActivity_.super.updateNavButtons();
      }
    }, 0L);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T l(int id) {
    return (T)findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    i.a.a.d.c_2 previousActivityInjector = i.a.a.d.c_2.c(injector);
    inject(savedInstanceState);
    super.onCreate(savedInstanceState);
    i.a.a.d.c_2.c(previousActivityInjector);
    setContentView(R.layout.activity_pdf_viewer);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.a(this);
  }

  @Override
  public void setIntent(Intent intent) {
    super.setIntent(intent);
    readIntentExtras();
  }

  @Override
  void generatePdf(final Bitmap bitmap) {
    i.a.a.a_2.e(new i.a.a.a_2.b_2("", 0L, "") {
      @Override
      public void g() {
        // Any Throwable from the parent's generatePdf goes to the default uncaught exception
        // handler for the current thread instead of being dropped.
        try {
          PdfViewerActivity_.super.generatePdf(bitmap);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @SuppressLint({
      "SetJavaScriptEnabled",
      "AddJavascriptInterface"
  })
  @Override
  public void showPdf() {
    i.a.a.b_2.d("", new Runnable() {
      @Override
      public void run() {
        PdfViewerActivity_.super.showPdf();
      }
    }, 0L);
  }

  @Override
  public void z(i.a.a.d.a_2 finder) {
    this.webView = finder.l(R.id.web_view);
    this.nextButton = finder.l(R.id.next);
    this.prevButton = finder.l(R.id.previous);
    this.pager = finder.l(R.id.view_pager);
    this.container = finder.l(R.id.web_container);
    this.progressBar = finder.l(R.id.pdf_progress_bar);
    // Each listener is attached only if its button exists in the layout.
    if (prevButton != null) {
      prevButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          prevPage();
        }
      });
    }
    if (nextButton != null) {
      nextButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          nextPage();
        }
      });
    }
    // This runs last, after every view field and listener is set.
    showPdf();
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    injector.a(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    injector.a(this);
  }

  public static class PdfViewerIntentBuilder extends i.a.a.c.a_2<PdfViewerIntentBuilder> {

    private Fragment fragment;
    private a.l.a.d_2 supportFragment;

    public PdfViewerIntentBuilder(Context context) {
      super(context, PdfViewerActivity_.class);
    }

    /**
     * Start the activity to get a result
     */
    @Override
    public i.a.a.c.e_2 h(int requestCode) {
      if (supportFragment != null) {
        supportFragment.startActivityForResult(b, requestCode);
      } else {
        if (fragment != null) {
          fragment.startActivityForResult(b, requestCode, c);
        } else {
          if (a instanceof Activity) {
            Activity activity = (Activity)a;
            // A non-Activity caller cannot get a result, so the request code is dropped.
            ActivityCompat.startActivityForResult(activity, b, requestCode, c);
          } else {
            a.startActivity(b, c);
          }
        }
      }

      return new i.a.a.c.e_2(a);
    }

    public PdfViewerIntentBuilder withTempPdfFile(File tempPdfFile) {
      // The file is stored as a Serializable and read back with a cast to File.
      return super.b("tempPdfFile", tempPdfFile);
    }

    public PdfViewerIntentBuilder withPmId(int pmId) {
      return super.a("pm_id", pmId);
    }

  }
}
