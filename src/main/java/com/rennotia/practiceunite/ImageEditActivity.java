/*
 * Previews a picture and, in crop mode, lets the user crop and rotate it before returning it as
 * two saved files. The picture comes either from imagePath or from a static CameraView
 * PictureResult that must be set with setCameraController before the screen opens. cropMode
 * decides whether the picture goes to the Scissors CropView or the full-screen PhotoView.
 * confirmResult writes a full image and a thumbnail on CameraView's worker thread. It then posts
 * back through a Handler to return their paths as StoragePaths under "image_result", or to cancel,
 * and finishes.
 */
package com.rennotia.practiceunite;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.TempFileManager;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.misc.image.SecureImageLoader;
import com.rennotia.practiceunite.util.ImageFileUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lyft.android.scissors.CropView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.internal.WorkerHandler;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class ImageEditActivity extends PracticeUniteActivity implements ImageLoadingListener {

    /**
     * Both fields are torn down in onPause so neither outlives the visible screen.
     */
    AsyncTask loadTask;
    Dialog waitDialog;

    /**
     * The returned bitmap is new and sized to the rotated bounds, so a 400x300 source turned 90
     * degrees becomes 300x400; the final true enables filtering while transforming.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    String imagePath;

    boolean cropMode = false;

    ViewGroup previewContainer;


    PhotoView photoView;

    FloatingActionButton retakeFab;

    FloatingActionButton acceptFab;

    CropView cropView;

    /**
     * Static, so the picture is shared by every instance and outlives the screen that set it until
     * it is replaced.
     */
    private static PictureResult cameraController = null;

    public static void setCameraController(PictureResult cameraController) {
        ImageEditActivity.cameraController = cameraController;
    }

    void showPreview() {
        // With neither source available, an error toast is shown and the screen closes.
        if (imagePath == null && cameraController == null) {
            App.showErrorToast("No Image to preview", this);
            finish();
        }
        else {
            if (imagePath != null) {
                if (cropMode) {
                    // Passes this as the listener, so onLoadingComplete can reveal the accept
                    // button once the image is in the crop view.
                    ImageLoader.getInstance().displayImage(imagePath, cropView, ImageOptions.loadingOptions(), this);
                    previewContainer.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);
                }
                else {
                    // Hides the action bar so the photo viewer has the whole screen.
                    if (getSupportActionBar() != null)
                        getSupportActionBar().hide();

                    SecureImageLoader.sharedInstance().displayImage(imagePath, photoView, this);
                }
            }
            else {
                previewContainer.setVisibility(View.VISIBLE);
                if (cropMode) {
                    cropView.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);
                    // toBitmap delivers the bitmap later through the callback, so the view is
                    // filled asynchronously.
                    cameraController.toBitmap(new BitmapCallback() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap) {
                            cropView.setImageBitmap(bitmap);
                        }
                    });
                }
                else {
                    cropView.setVisibility(View.GONE);
                    // The retake button is offered only for a camera picture outside crop mode.
                    retakeFab.show();
                    cameraController.toBitmap(new BitmapCallback() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap) {
                            photoView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }
    }

    void close() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (cropMode) {
            // The menu is inflated only in crop mode; returning false below means no options menu
            // is shown otherwise.
            getMenuInflater().inflate(R.menu.activity_image_edit, menu);
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.cancel();
        }
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Passing true allows the running task's thread to be interrupted, not just skip
            // pending work.
            loadTask.cancel(true);
        }
    }

    void cancelWithResult() {
        // Temporary files are deleted before reporting RESULT_CANCELED.
        TempFileManager.deleteTempFiles();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // This keeps a load that fails after finish() from opening a dialog on a closing screen.
        if (!isFinishing())
            App.showErrorDialog(this, "Unable to display image");
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (cropMode) {
            // Accepting in crop mode becomes possible only once the image has loaded into the crop
            // view.
            acceptFab.show();
        }
    }

    void confirmResult()
    {
        if (!cropMode) {
            // Outside crop mode with no camera picture, confirming does nothing.
            if (cameraController != null) {
                // The Handler is bound to the calling thread's looper, so the posted runnables set
                // the result and finish back on that thread instead of the worker.
                final Handler handler = new Handler();
                WorkerHandler.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both files come from the same raw picture data: a full-size image
                            // and a thumbnail.
                            final File fullImageFile = ImageFileUtils.createFullImageFile(cameraController.getData());
                            final File thumbFile = ImageFileUtils.createThumbFile(cameraController.getData());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // If either file could not be created, the user sees an error
                                    // and the screen returns RESULT_CANCELED.
                                    if (fullImageFile != null && thumbFile != null) {
                                        Intent returnIntent = new Intent();
                                        StoragePaths paths = new StoragePaths();
                                        paths.setPrimaryPath(fullImageFile.toString());
                                        paths.setBackupPath(thumbFile.toString());
                                        // Primary path holds the full image and backup path holds
                                        // the thumbnail.
                                        returnIntent.putExtra("image_result", paths);

                                        setResult(RESULT_OK, returnIntent);
                                    }
                                    else {
                                        App.showToast(getString(R.string.error_camera_picture_failed));
                                        setResult(RESULT_CANCELED);
                                    }
                                    finish();
                                }
                            });
                        }
                        catch (Exception ex) {
                            // Any failure while writing still ends the screen, with
                            // RESULT_CANCELED posted to the handler's thread.
                            ex.printStackTrace();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    App.showToast(getString(R.string.error_camera_picture_failed));
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            });
                        }
                    }
                });
            }
        }
        else {
            // Cropping reads the view, so it runs here before the file work is sent to the worker
            // thread.
            final Bitmap croppedBitmap = cropView.crop();
            if (croppedBitmap == null)
                App.showErrorToast("Error cropping image", this);

            final Handler handler = new Handler();
            WorkerHandler.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Unlike the camera path, which uses raw picture data, the files here are
                        // built from the cropped bitmap.
                        final File fullImageFile = ImageFileUtils.createCaptureFile(croppedBitmap);
                        final File thumbFile = ImageFileUtils.createSelfieThumbFile(croppedBitmap);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fullImageFile != null && thumbFile != null) {
                                    Intent returnIntent = new Intent();
                                    StoragePaths paths = new StoragePaths();
                                    paths.setPrimaryPath(fullImageFile.toString());
                                    paths.setBackupPath(thumbFile.toString());
                                    returnIntent.putExtra("image_result", paths);

                                    setResult(RESULT_OK, returnIntent);
                                }
                                else {
                                    App.showToast(getString(R.string.error_camera_picture_failed));
                                    setResult(RESULT_CANCELED);
                                }
                                finish();
                            }
                        });
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                App.showToast(getString(R.string.error_camera_picture_failed));
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                    }
                }
            });
        }
    }

    void rotateLeft() {
        if (!cropMode)
            return;

        // Reads the bitmap currently in the crop view, so repeated taps add up: two left turns
        // give 180 degrees.
        Bitmap bitmap = cropView.getImageBitmap();
        if (bitmap != null) {
            Bitmap rotated = rotateBitmap(bitmap, -90);
            cropView.setImageBitmap(rotated);
        }
    }

    void rotateRight() {
        if (!cropMode)
            return;

        Bitmap bitmap = cropView.getImageBitmap();
        if (bitmap != null) {
            Bitmap rotated = rotateBitmap(bitmap, 90);
            cropView.setImageBitmap(rotated);
        }
    }
}
