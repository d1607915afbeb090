/*
 * Displays a PDF file passed in the intent, with previous and next page buttons, and keeps PDF
 * generation and UI updates on their proper threads. The "tempPdfFile" and "pm_id" extras fill
 * pdfFile and messageId before the base onCreate. After the layout is set, onViewChanged binds the
 * views, wires the buttons to prevPage and nextPage, and calls showPdf. The showPdf,
 * updateNavButtons and showGenerateError overrides post the base method to the UI thread through
 * UiThreadExecutor. The generatePdf override runs the base method on BackgroundExecutor instead.
 */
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
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PdfViewerActivity_
    extends BasePdfViewerActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> components = new HashMap<>();

  private void inject(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    readIntentExtras();
  }

  private void readIntentExtras() {
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      if (extras.containsKey("tempPdfFile")) {
        // The value is cast to File, so a "tempPdfFile" extra holding any other Serializable type
        // fails here with a ClassCastException.
        this.pdfFile = (File)extras.getSerializable("tempPdfFile");
      }
      if (extras.containsKey("pm_id")) {
        // Read as an int; a missing key leaves messageId unchanged.
        this.messageId = extras.getInt("pm_id");
      }
    }
  }

  public static PdfViewerIntentBuilder intentBuilder(Context context) {
    return new PdfViewerIntentBuilder(context);
  }

  @Override
  void showGenerateError() {
    // Calling PdfViewerActivity_.super reaches the base implementation directly; calling the
    // method by name would re-enter this override and post again without end. The empty id and
    // zero delay queue the task without grouping or waiting.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        PdfViewerActivity_.super.showGenerateError();
      }
    }, 0L);
  }

  @Override
  protected void updateNavButtons() {
    // Lets the base code call updateNavButtons from any thread, because the real work is always
    // handed to UiThreadExecutor.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        PdfViewerActivity_.super.updateNavButtons();
      }
    }, 0L);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    return (T)findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousActivityInjector = OnViewChangedNotifier.replaceNotifier(injector);
    inject(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousActivityInjector);
    setContentView(R.layout.activity_pdf_viewer);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setIntent(Intent intent) {
    super.setIntent(intent);
    readIntentExtras();
  }

  @Override
  void generatePdf(final Bitmap bitmap) {
    // The task has an empty id, zero delay and an empty serial, so it is not grouped or ordered
    // with other background tasks. Its work happens off the UI thread, which is why the results
    // come back through the posted showPdf and showGenerateError overrides.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          PdfViewerActivity_.super.generatePdf(bitmap);
        } catch (Throwable e) {
          // Anything thrown on the background thread is passed to the default uncaught-exception
          // handler, rather than being lost inside the executor.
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
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        PdfViewerActivity_.super.showPdf();
      }
    }, 0L);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    this.webView = finder.internalFindViewById(R.id.web_view);
    this.nextButton = finder.internalFindViewById(R.id.next);
    this.prevButton = finder.internalFindViewById(R.id.previous);
    this.pager = finder.internalFindViewById(R.id.view_pager);
    this.container = finder.internalFindViewById(R.id.web_container);
    this.progressBar = finder.internalFindViewById(R.id.pdf_progress_bar);
    // Buttons are wired only when the layout contains them, so a layout without R.id.previous or
    // R.id.next skips the listener without a NullPointerException.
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
    // Called last so that webView, pager, container and progressBar are all bound before the
    // posted display task runs.
    showPdf();
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    injector.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    injector.notifyViewChanged(this);
  }

  public static class PdfViewerIntentBuilder extends ActivityIntentBuilder<PdfViewerIntentBuilder> {

    private Fragment fragment;
    private androidx.fragment.app.Fragment supportFragment;

    public PdfViewerIntentBuilder(Context context) {
      super(context, PdfViewerActivity_.class);
    }

    /**
     * Start the activity to get a result
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (supportFragment != null) {
        supportFragment.startActivityForResult(intent, requestCode);
      } else {
        if (fragment != null) {
          fragment.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            Activity activity = (Activity)context;
            ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }

      return new PostActivityStarter(context);
    }

    public PdfViewerIntentBuilder withTempPdfFile(File tempPdfFile) {
      return super.extra("tempPdfFile", tempPdfFile);
    }

    public PdfViewerIntentBuilder withPmId(int pmId) {
      // Uses the key "pm_id", which readIntentExtras stores in messageId.
      return super.extra("pm_id", pmId);
    }

  }
}
