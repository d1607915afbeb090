/*
 * Link preview card built from an Open Graph JSON object. setOpenGraph hides the card for null;
 * otherwise it shows the ogUrl text when present and loads ogImage's "url" into the image while a
 * progress spinner shows. A tap can first mark a message read through the engagement API, using
 * the id given to setOpenGraphWithId, and then opens the URL in a Custom Tab if it is valid.
 */
package com.rennotia.practiceunite.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.net.EngagementApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OpenGraphView extends FrameLayout implements View.OnClickListener {
    /**
     * Display options shared by every image load in this view.
     */
    private DisplayImageOptions imageOptions;
    private JSONObject openGraph;
    private ImageView imageView;
    private TextView titleView;
    private TextView sourceView;
    private TextView descriptionView;
    private ProgressBar progressBar;
    private ViewGroup textContainer;
    /**
     * 0 means no message; only a positive id triggers the mark-read call.
     */
    private int messageId = 0;

    public OpenGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    private void initViews(AttributeSet attrs) {
        imageOptions = ImageOptions.exactlyOptions();

        // Inflates into this frame with attach, so the findViewById calls below find the children.
        LayoutInflater.from(getContext()).inflate(R.layout.open_graph_view, this);

        imageView = (ImageView) findViewById(R.id.og_image);
        descriptionView = (TextView) findViewById(R.id.og_description);
        titleView = (TextView) findViewById(R.id.og_title);
        sourceView = (TextView) findViewById(R.id.og_source);
        progressBar = (ProgressBar) findViewById(R.id.og_progress);
        textContainer = (ViewGroup) findViewById(R.id.og_text_container);
        setOnClickListener(this);

        // setup empty view by default
        setOpenGraph(null);
    }

    /**
     * Stores the id first. Calling setOpenGraph alone keeps whatever id was set before.
     */
    public void setOpenGraphWithId(JSONObject openGraph, int id) {
        this.messageId = id;
        setOpenGraph(openGraph);
    }

    public String getOpenGraphUrl() {
        // optString returns an empty string for a missing key, so this returns null only when no
        // object is set.
        return this.openGraph != null ? this.openGraph.optString("ogUrl") : null;
    }

    @Override
    public void onClick(View v) {
        // try to mark the message as read if an id is given
        if (messageId > 0) {
            // Both callbacks are empty, so the result is ignored and the URL opens regardless.
            RetrofitFactory.createIfV2Api(EngagementApiClient.class).postMarkRead(messageId).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }

        // Empty or malformed URLs fail isValidUrl, and then nothing is opened.
        if (openGraph != null &&
                getOpenGraphUrl() != null &&
                URLUtil.isValidUrl(getOpenGraphUrl())) {

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            // Uses the app's primary colour for the toolbar, and the URL bar hides on scroll.
            builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.primary));
            builder.enableUrlBarHiding();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(getContext(), Uri.parse(getOpenGraphUrl()));
        }
    }

    public void setOpenGraph(final JSONObject openGraph) {
        // Cancels any pending load and clears the old bitmap first, so a reused view neither shows
        // nor receives the previous image.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.setImageBitmap(null);

        this.openGraph = openGraph;
        if (this.openGraph == null) {
            // hide the view if there is no open graph info
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        String uri;
        JSONObject image = this.openGraph.optJSONObject("ogImage");

        // The text container shows only when ogUrl is non-empty, and the title displays the URL
        // itself.
        if (TextUtils.isEmpty(getOpenGraphUrl())) {
            textContainer.setVisibility(GONE);
        } else {
            textContainer.setVisibility(VISIBLE);
            titleView.setText(this.openGraph.optString("ogUrl"));
        }
        // Without an ogImage object, both the image and the spinner are hidden.
        if (image == null) {
            progressBar.setVisibility(GONE);
            imageView.setVisibility(GONE);
        } else {
            uri = image.optString("url");
            imageView.setVisibility(VISIBLE);
            // The listener only toggles the spinner and hides the image on failure.
            ImageLoader.getInstance().displayImage(uri, imageView, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    progressBar.setVisibility(VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // A failed load hides the image, so the card shows text only.
                    progressBar.setVisibility(GONE);
                    imageView.setVisibility(GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    progressBar.setVisibility(GONE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    progressBar.setVisibility(GONE);
                }
            });

        }

    }
}
