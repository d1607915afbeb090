/*
 * Subclass of ImageEditActivity that reads two extras into its fields, sets the edit layout, looks
 * up five views, attaches the two button handlers and routes four menu items. Extras are injected
 * in init_ and again whenever setIntent supplies a new intent, so imagePath and cropMode follow
 * the latest intent. onViewChanged ends with showPreview, so the preview starts only after every
 * view field is assigned. The builder writes each of the two extras through two setters that share
 * one key.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lyft.android.scissors.CropView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import uk.co.senab.photoview.PhotoView;

/**
 * Image preview built on ImageEditActivity: reads the image path (a file, content or server URL)
 * and the crop mode, binds the views, wires retake/accept and the crop menu, then shows the
 * image. Without an image path the picture stored by the camera screen is shown.
 */
public final class ImagePreviewActivity_ extends ImageEditActivity implements HasViews, OnViewChangedListener {

    /**
     * Listener registry for this instance; init_ registers the activity on it while onCreate has
     * it installed.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Returns a builder for this subclass; the extra setters below fill its intent.
     */
    public static ImagePreviewIntentBuilder newImagePreviewBuilder(Context context) {
        return new ImagePreviewIntentBuilder(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so cropMode is set when the menu is built.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_image_edit);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * A missing key leaves its field unchanged.
     */
    private void injectExtras_() {
        // getExtras is null when the intent carries no extras, and both fields then keep their
        // defaults.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("imagePath")) {
                // getString can still give null here if the key was stored with a null value.
                this.imagePath = extras_.getString("imagePath");
            }
            if (extras_.containsKey("cropMode")) {
                this.cropMode = extras_.getBoolean("cropMode");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras after the intent is replaced; no view is refreshed here, so the new
        // values take effect only where they are next read.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Notifying after inflation triggers onViewChanged, which ends by calling showPreview.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.previewContainer = (ViewGroup) hasViews.internalFindViewById(R.id.preview_container);
        this.photoView = (PhotoView) hasViews.internalFindViewById(R.id.photo_view);
        this.retakeFab = (FloatingActionButton) hasViews.internalFindViewById(R.id.retake_fab);
        this.acceptFab = (FloatingActionButton) hasViews.internalFindViewById(R.id.accept_fab);
        // Each lookup is cast to its expected type; a view of another class under the id throws
        // ClassCastException here.
        this.cropView = (CropView) hasViews.internalFindViewById(R.id.crop_view);
        // The null checks let a layout omit either button; showPreview below still runs.
        if (this.retakeFab != null) {
            this.retakeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retake goes to cancelWithResult, while the accept button and the done menu
                    // item share confirmResult.
                    ImagePreviewActivity_.this.cancelWithResult();
                }
            });
        }
        if (this.acceptFab != null) {
            this.acceptFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImagePreviewActivity_.this.confirmResult();
                }
            });
        }
        showPreview();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read once and compared against four ids; any other id falls through to the base class.
        int itemId_ = item.getItemId();
        if (itemId_ == android.R.id.home) {
            close();
            return true;
        }
        if (itemId_ == R.id.rotate_left) {
            rotateLeft();
            return true;
        }
        if (itemId_ == R.id.rotate_right) {
            rotateRight();
            return true;
        }
        if (itemId_ == R.id.menu_done) {
            // Done does the same as tapping the accept button.
            confirmResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ImagePreviewIntentBuilder extends ActivityIntentBuilder<ImagePreviewIntentBuilder> {

        public ImagePreviewIntentBuilder(Context context) {
            super(context, ImagePreviewActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A plain Context cannot receive a result, so requestCode is dropped on that path.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public ImagePreviewIntentBuilder setImagePath(String imagePath) {
            // Shares the "imagePath" key with imageUrl, so whichever is called last decides the
            // value; setImagePath(a) followed by imageUrl(b) leaves b.
            return super.extra("imagePath", imagePath);
        }

        /**
         * A server image, loaded through the secure image loader.
         */
        public ImagePreviewIntentBuilder imageUrl(String imageUrl) {
            return super.extra("imagePath", imageUrl);
        }

        /**
         * true: crop mode (crop, rotate, then return the cropped picture).
         */
        public ImagePreviewIntentBuilder setEditable(boolean cropMode) {
            // setEditable and returnToCaller both write "cropMode", and the last call wins;
            // setEditable(true).returnToCaller(false) opens without crop mode.
            return super.extra("cropMode", cropMode);
        }

        /**
         * The camera screen's "postCropPicture": crop mode for the picture just taken.
         */
        public ImagePreviewIntentBuilder returnToCaller(boolean cropMode) {
            return super.extra("cropMode", cropMode);
        }
    }
}
