/*
 * Drives a CameraView capture screen. takePicture asks for a shot unless one is already running.
 * The listener set up in setupCamera hands each picture to ImageEditActivity and opens the image
 * preview for a result, and finishWithResult closes this screen with what the preview returns.
 * Flash and lens facing are toggled in place on the same view. setupCamera has to run after
 * cameraView is assigned, because every method here uses it.
 */
package com.rennotia.practiceunite;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Flash;

public class CameraActivity extends PracticeUniteActivity {

  CameraView cameraView;
  ViewGroup previewContainer;
  ImageButton captureButton;
  ImageButton flashButton;
  /**
   * Passed to the preview builder with each picture; nothing shown here sets it to true.
   */
  boolean returnToCaller = false;
  
  void takePicture() {
    // Taps during a capture are ignored, so at most one picture request is pending.
    if (cameraView.isTakingPicture()) return;
    cameraView.takePicture();
  }

  public void finishWithResult(int resultCode, Intent data) {
    // Any other result code leaves this screen open, so backing out of the preview returns to the
    // camera.
    if (resultCode == RESULT_OK) {
      setResult(RESULT_OK, data);
      finish();
    }
  }
  
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }
   
   void setupCamera() {
     // Listen to new pictures.
     cameraView.setLifecycleOwner(this);
     cameraView.addCameraListener(new CameraListener() {
      
       @Override 
       public void onPictureTaken(PictureResult result) {
        super.onPictureTaken(result);
        // Hands the picture over through a static setter before the preview starts, so the next
        // screens can read it.
        ImageEditActivity.setCameraController(result);
        ImagePreviewActivity_.newImagePreviewBuilder(CameraActivity.this)
           .returnToCaller(returnToCaller)
           .startForResult(12345);
      }
     });

     // Camera options.
     cameraView.setUseDeviceOrientation(false);
     cameraView.setFlash(Flash.OFF);
   }
   
   void logCameraSwitch() {
     // Switching lenses during a photo or video capture is skipped.
     if (cameraView.isTakingPicture() || cameraView.isTakingVideo()) {
      return;
     }
     switch (cameraView.toggleFacing()) {
       case BACK: {
         Log.d(getClass().getName(), "Switched to back camera!");
         break;
       }
       case FRONT: {
         Log.d(getClass().getName(), "Switched to front camera!");
         break;
       }
     }
   }
   
   void toggleFlash() {
      // Any mode other than OFF counts as on, so the toggle always ends in ON or OFF with a
      // matching icon.
      if (cameraView.getFlash() == Flash.OFF) {
        flashButton.setImageResource(R.drawable.ic_action_flash_on);
        cameraView.setFlash(Flash.ON);
      } else {
        flashButton.setImageResource(R.drawable.ic_action_flash_off);
        cameraView.setFlash(Flash.OFF);
      }
   }
   
}
