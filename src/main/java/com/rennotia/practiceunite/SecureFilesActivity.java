/*
 * Lists the user's secure files as a grid of thumbnails fetched from the server, and lets the user
 * preview one or return its id to the calling screen. loadFiles replaces the shared files array
 * with the server's list and refreshes the adapter, which reads that array directly. Only ten
 * files are requested until reloadAllFiles sets showAll. A preview downloads the full file, or in
 * release builds reuses it from the image loader's encrypted disk cache, then decrypts it and
 * opens the preview screen when the bytes are detected as an image. setupGrid creates the adapter
 * that loadFiles notifies, so it must run before any load completes.
 */
package com.rennotia.practiceunite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.misc.TempFileManager;
import com.rennotia.practiceunite.misc.image.SecureImageLoader;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.LinkActions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.crypto.CipherInputStream;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecureFilesActivity extends PracticeUniteActivity {
    String pendingPath;

    GridView gridView;

    FileGridAdapter adapter;
    boolean showAll = false;
    /**
     * Starts empty, so the grid shows nothing before the first load. Each successful load replaces
     * it wholesale.
     */
    JSONArray files = new JSONArray();
    ProgressDialog loadingDialog;
    /**
     * URL of the file chosen for preview. openPreviewIfImage passes this URL, not the decrypted
     * bytes, to the preview screen.
     */
    String selectedUrl = "";

    public class FileGridAdapter extends BaseAdapter {
        private Context context;

        public FileGridAdapter(Context c) {
            context = c;
        }

        /**
         * Counts straight from the shared files array, so calling notifyDataSetChanged after
         * replacing it is enough to refresh the grid.
         */
        public int getCount() {
            return files.length();
        }

        /**
         * getView reads entries by position from files, so no item object or stable id is
         * provided.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * New cells are square, sized to a third of the grid's width minus 40 pixels; for example,
         * a 1080-pixel-wide grid gives 320-pixel cells. Recycled views keep their earlier size.
         * Each cell loads the thumbnail URL built from the file's id.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(context);
                int imageWidth = (int) (parent.getWidth() / 3) - 40;
                imageView.setLayoutParams(new GridView.LayoutParams(imageWidth, imageWidth));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(20, 20, 20, 20);
            } else {
                imageView = (ImageView) convertView;
            }
            JSONObject fileInfo = files.optJSONObject(position);
            String url = ServerApi.buildApiUrl("secure-file/" + fileInfo.optString("id") + "/thumb");
            SecureImageLoader.sharedInstance().displayImage(url, imageView);

            return imageView;
        }
    }

    /**
     * Offers two actions for the tapped file. Preview (0) builds the full image URL, keeps it in
     * selectedUrl and opens it. Select (1) returns the file's id as image_id with result code 1
     * and closes the screen.
     */
    private void showOptions(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Options");
        String[] options = {
                "Preview",
                "Select",
        };
        builder.setItems(options, (dialog, which) -> {
            JSONObject fileInfo = files.optJSONObject(position);
            switch (which) {
                case 0:
                    selectedUrl = ServerApi.buildApiUrl("secure-file/" + fileInfo.optString("id") + "/image");
                    openSecureFile(selectedUrl);
                    break;
                case 1:
                    Intent intent = new Intent();
                    // optInt yields 0 when the id is missing or not numeric.
                    intent.putExtra("image_id", fileInfo.optInt("id"));
                    setResult(1, intent);
                    finish();
                    break;
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });
        progressDialog = builder.show();
    }

    public void onFileSelected(int position) {
        showOptions(position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void setupGrid() {
        adapter = new FileGridAdapter(this);
        gridView.setAdapter(adapter);
        loadFiles();
    }

    void reloadAllFiles() {
        showAll = true;
        loadFiles();
    }

    /**
     * Shows a loading dialog and fetches the list, adding limit=10 to the query unless showAll is
     * set. A response with a body replaces files and redraws the grid. A failure keeps the current
     * list and shows the error.
     */
    public void loadFiles() {
        loadingDialog = ProgressDialog.show(this, "Please wait", "Loading");
        String url = "user/load-secure-files";
        if (!showAll) {
            url += "?limit=10";
        }
        ApiClient client = RetrofitFactory.createApi(ApiClient.class);
        retrofit2.Call<ResponseBody> call = client.callDynamicLink("/api.php/" + url, ServerApi.addCommonParams(null));
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                App.showErrorToast(t.getLocalizedMessage(), getApplicationContext());
                t.printStackTrace();
            }

            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }

                if (response.body() != null) {
                    try {
                        ServerResponse sr = new ServerResponse(response.body().string());
                        // The payload must be a JSON array. Otherwise the cast throws, the error
                        // is logged and the old list stays.
                        files = (JSONArray) sr.response;
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Streams the file through the decrypt cipher from AesCrypto in 32 KB chunks into memory, then
     * checks the type of the plain bytes. Any failure is reported and shown as a generic error
     * toast.
     */
    void decryptFile(File f){
        try (FileInputStream in = new FileInputStream(f);
             CipherInputStream fis = new CipherInputStream(in, AesCrypto.newDecryptCipher())) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[32 * 1024];
            int data;
            while ((data = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, data);
            }
            byte[] fileBytes = baos.toByteArray();
            baos.close();
            fis.close();
            openPreviewIfImage(fileBytes);
        } catch (Exception e) {
            App.reportError("SecurePhotoAlbum.TESTPOINT", e, "Error getting byte[] from encrypted file");
            App.showErrorToast("Error", App.getAppContext());
        }
    }

    /**
     * Only bytes detected as pu_image open the preview; any other type does nothing.
     */
    void openPreviewIfImage(byte[] fileBytes){
        try {
            String type = TempFileManager.detectFileType(fileBytes);
            switch(type){
                case "pu_image":
                    ImagePreviewActivity_.newImagePreviewBuilder(SecureFilesActivity.this).imageUrl(selectedUrl).start();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Opens the file from the encrypted disk cache when possible, otherwise downloads it first
    public void openSecureFile(final String url) {

        // The disk cache is consulted only in release builds, so other builds always download.
        if(LinkActions.isReleaseBuild() ) {
            if (SecureImageLoader.sharedInstance().getDiskCache() != null) {
                File cachedFile = SecureImageLoader.sharedInstance().getDiskCache().get(url);
                if (cachedFile != null && cachedFile.exists()) {
                    decryptFile(cachedFile);
                    return;
                }
            }
        }

        // Downloads the whole file body into memory.
        loadingDialog = ProgressDialog.show(this, "Please Wait...", null);
        ApiClient client = RetrofitFactory.createApi(ApiClient.class);
        retrofit2.Call<ResponseBody> call = client.downloadFileWithDynamicUrlSync(url, ServerApi.addCommonParams(null));
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                App.showErrorToast("Error opening attachment", SecureFilesActivity.this);
            }

            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> rawResponse) {
                if (rawResponse.body() != null) {
                    // If the screen is closing, the response is dropped.
                    if (isFinishing()) {
                        return;
                    }
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    byte[] fileBytes = new byte[0];
                    try {
                        fileBytes = ServerApi.readAllBytes(rawResponse.body().byteStream());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // An empty body or a read error leaves zero bytes and stops here.
                    if (fileBytes == null || fileBytes.length == 0) {
                        App.showErrorToast("Unable to open file", App.getAppContext());
                        return;
                    }

                    try{
                        // In release builds the downloaded bytes are cached first and then read
                        // back through decryptFile. If caching fails or the cached file can't be
                        // found, the code falls through to checking the downloaded bytes directly.
                        if(LinkActions.isReleaseBuild() && SecureImageLoader.sharedInstance().getDiskCache() != null){
                            SecureImageLoader loader = SecureImageLoader.sharedInstance();
                            boolean added = loader.cacheBytes(url, fileBytes);
                            if(added) {
                                File cachedFile = loader.getDiskCache().get(url);
                                if (cachedFile != null && cachedFile.exists()) {
                                    decryptFile(cachedFile);
                                    return;
                                }
                            }else {
                                App.reportError("SecurePhotoAlbum.TESTPOINT", new Exception("Unable to cache secure file"), "Unable to cache secure file");
                            }
                        }
                    } catch (Exception e) {
                        App.reportError("SecurePhotoAlbum.TESTPOINT", e, "Error caching secure file");
                    }
                    openPreviewIfImage(fileBytes);
                } else if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
            }

        });
    }
}
