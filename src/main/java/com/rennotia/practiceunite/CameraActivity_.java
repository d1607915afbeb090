/*
 * Prepares the camera screen. The "postCropPicture" extra is read into returnToCaller before the
 * base onCreate, and then the camera layout is set. The view-change callback binds the camera view
 * and buttons, attaches their click handlers and calls setupCamera. A result that comes back for
 * request code 12345 is forwarded to finishWithResult. The nested builder starts this screen from
 * a Context and can set the "postCropPicture" flag through setEditable.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;

import com.otaliastudios.cameraview.CameraView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class CameraActivity_ extends CameraActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewDelegate = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    /**
     * Registration must happen while viewDelegate is the installed notifier. The extras are read
     * next, so returnToCaller is set before the base onCreate.
     */
    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    private void loadExtras() {
        Bundle extras_ = getIntent().getExtras();
        // returnToCaller changes only when the key is present; otherwise it keeps its prior value.
        if (extras_!= null && extras_.containsKey("postCropPicture")) {
            returnToCaller = extras_.getBoolean("postCropPicture");
        }
    }

    public static CameraIntentBuilder builder(Context context) {
        return new CameraIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees every result first. Only request code 12345 is then passed on with
        // its result code and data; other codes get no further handling here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 12345:
                finishWithResult(resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier comes back once injection ends, so later injections elsewhere do
        // not register with this activity's viewDelegate.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(viewDelegate);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
        setContentView(R.layout.activity_camera);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewDelegate.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        loadExtras();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Field names and ids differ here. captureButton comes from toggle_camera and its click
        // calls logCameraSwitch, while previewContainer comes from capture_picture and its click
        // calls takePicture. Each listener is attached only when its view was found, so a layout
        // that lacks an id just leaves that action unwired.
        cameraView = (CameraView) finder.internalFindViewById(R.id.camera);
        this.previewContainer = (ViewGroup) finder.internalFindViewById(R.id.capture_picture);
        this.captureButton = (ImageButton) finder.internalFindViewById(R.id.toggle_camera);
        this.flashButton = (ImageButton) finder.internalFindViewById(R.id.toggle_flash);
        if (captureButton!= null) {
            captureButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    CameraActivity_.this.logCameraSwitch();
                }
            });
        }
        if (flashButton!= null) {
            flashButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    CameraActivity_.this.toggleFlash();
                }
            });
        }
        if (previewContainer!= null) {
            previewContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    CameraActivity_.this.takePicture();
                }
            });
        }
        // setupCamera is called after cameraView is looked up and the listeners are attached, so
        // it can use the bound view. It runs again on each setContentView.
        setupCamera();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewDelegate.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewDelegate.notifyViewChanged(this);
    }

    public static class CameraIntentBuilder extends ActivityIntentBuilder<CameraIntentBuilder> {

        private androidx.fragment.app.Fragment activity;
        private Fragment fragment;

        public CameraIntentBuilder(Context context) {
            super(context, CameraActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (activity!= null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Writes the "postCropPicture" boolean that loadExtras reads into returnToCaller.
         */
        public CameraIntentBuilder setEditable(boolean value) {
            return super.extra("postCropPicture", value);
        }
    }
}
