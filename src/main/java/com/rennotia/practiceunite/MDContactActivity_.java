/*
 * Drives a compose screen for messages to physicians, adding lifecycle wiring on top of
 * PhysicianMessageActivity. Launch state comes from eight intent extras that loadExtras copies
 * into fields, during onCreate before the superclass is created and again whenever setIntent
 * supplies a new intent. Setting the layout fires this activity's notifier. onViewChanged binds
 * eleven views, attaches five click handlers for the participant, photo, delivery, receipt and
 * send controls, and then calls setupViews. Screens opened from here report back through
 * onActivityResult on request codes 2 and 3. MDContactBuilder writes the extras that loadExtras
 * reads, and can launch from a context or a support fragment.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.rennotia.practiceunite.misc.PhysicianTokenTextView;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MDContactActivity_ extends PhysicianMessageActivity implements HasViews, OnViewChangedListener
{
    private final Map<Class<?>, Object> injectedObjects;
    private final OnViewChangedNotifier injector;


    public MDContactActivity_()
    {
        super();
        injector = new OnViewChangedNotifier();
        injectedObjects = new HashMap<Class<?>, Object>();
    }


    private void initInjection(final Bundle savedInstanceState)
    {
        // Register this activity for view-change callbacks.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Read before super.onCreate, so the superclass and setupViews already see the recipient,
        // attachment and forward ids.
        loadExtras();
    }


    /**
     * Each of the eight keys is read only if present; a missing key leaves its field unchanged.
     * For example, a launch with physician_id=5 and isCeoConnect=true sets initialPhysicianId to 5
     * and ceoConnect to true and leaves the other six fields as they were.
     */
    private void loadExtras()
    {
        final Bundle extras = this.getIntent().getExtras();

        if (extras != null)
        {
            if (extras.containsKey("physician_id"))
            {
                this.initialPhysicianId = extras.getInt("physician_id");
            }

            if (extras.containsKey("physicianGroupId"))
            {
                this.groupId = extras.getInt("physicianGroupId");
            }

            if (extras.containsKey("isCeoConnect"))
            {
                this.ceoConnect = extras.getBoolean("isCeoConnect");
            }

            if (extras.containsKey("thumbUrl"))
            {
                this.thumbUrl = extras.getString("thumbUrl");
            }

            if (extras.containsKey("image_id"))
            {
                this.imageId = extras.getInt("image_id");
            }

            if (extras.containsKey("imageResult"))
            {
                // The cast throws ClassCastException if the value under "imageResult" is not a
                // StoragePaths.
                this.imageAttachment = (StoragePaths) extras.getSerializable("imageResult");
            }

            if (extras.containsKey("forward_message_id"))
            {
                this.forwardMessageId = extras.getInt("forward_message_id");
            }

            if (extras.containsKey("pdfUri"))
            {
                // The "pdfUri" string is stored in imagePath, the same field that carries the
                // attachment path.
                this.imagePath = extras.getString("pdfUri");
            }
        }
    }


    public static MDContactActivity_.MDContactBuilder intent(final Context context)
    {
        return new MDContactActivity_.MDContactBuilder(context);
    }


    /**
     * Builder started from a fragment. startForResult then launches through that fragment.
     */
    public static MDContactActivity_.MDContactBuilder intent(final androidx.fragment.app.Fragment supportFragment)
    {
        // The fragment's activity becomes the builder's context, and the fragment is kept for
        // startForResult.
        return new MDContactActivity_.MDContactBuilder(supportFragment);
    }


    @Override public <T extends View> T internalFindViewById(final int id)
    {
        return (T) this.findViewById(id);
    }


    @Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // The superclass handles the result first. After that, request code 2 goes to
        // onAlbumResult and 3 to onImageIdResult, each given resultCode and data; other codes get
        // no handling here.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 2:
            {
                this.onAlbumResult(resultCode, data);

                break;
            }

            case 3:
            {
                this.onImageIdResult(resultCode, data);

                break;
            }
        }
    }


    @Override public void onCreate(final Bundle savedInstanceState)
    {
        // Use this activity's notifier while the superclass is created, then restore the previous one.
        final OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(this.injector);
        this.initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(oldInjector);
        // Set after the notifier is restored; the override below fires this.injector directly, so
        // onViewChanged still runs.
        this.setContentView(R.layout.activity_md_contact);
    }


    @Override public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            // Only the up arrow is handled here, through closeActivity; returning true stops the
            // superclass from seeing it.
            case android.R.id.home:
            {
                this.closeActivity();

                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override public void setContentView(final int layoutResID)
    {
        super.setContentView(layoutResID);
        this.injector.notifyViewChanged(this);
    }


    @Override public void setIntent(final Intent newIntent)
    {
        super.setIntent(newIntent);
        // Only the extra-backed fields are refreshed; views and setupViews are not run again from
        // here.
        this.loadExtras();
    }


    @Override public void onViewChanged(final HasViews hasViews)
    {
        // Any id missing from the layout leaves its field null, and the null checks below then
        // skip that view's listener.
        this.titleView = (TextView) hasViews.internalFindViewById(R.id.toTextView);
        this.messageInput = (EditText) hasViews.internalFindViewById(R.id.messageEditText);
        this.imageContainer = (FrameLayout) hasViews.internalFindViewById(R.id.button_toggle);
        this.imagePreview = (ImageView) hasViews.internalFindViewById(R.id.attachedImage);
        this.physicianField = (PhysicianTokenTextView) hasViews.internalFindViewById(R.id.tokenTextView);
        this.searchProgress = (ProgressBar) hasViews.internalFindViewById(R.id.physicians_loading_indicator);
        this.addButton = (ImageButton) hasViews.internalFindViewById(R.id.add_participants_button);
        this.photoCard = (CardView) hasViews.internalFindViewById(R.id.cv_attached_image);
        this.deliveryCard = (CardView) hasViews.internalFindViewById(R.id.cv_delivery_alert);
        this.receiptCard = (CardView) hasViews.internalFindViewById(R.id.cv_receipt_alert);
        this.sendButton = (ImageButton) hasViews.internalFindViewById(R.id.sendButton);

        // Each of the five clickable views is wired to one action only if it was found in the
        // layout.
        if (addButton != null)
        {
            addButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(final android.view.View view)
                {
                    MDContactActivity_.this.showPhysicianPicker();
                }
            });
        }

        if (photoCard != null)
        {
            photoCard.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(final android.view.View view)
                {
                    MDContactActivity_.this.showPhotoOptions();
                }
            });
        }

        if (deliveryCard != null)
        {
            deliveryCard.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(final android.view.View view)
                {
                    MDContactActivity_.this.showDeliveryOptions();
                }
            });
        }

        if (receiptCard != null)
        {
            receiptCard.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(final android.view.View view)
                {
                    MDContactActivity_.this.showReceiptOptions();
                }
            });
        }

        if (sendButton != null)
        {
            sendButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(final android.view.View view)
                {
                    // Sending is triggered from this button; the screen declares no menu send
                    // item.
                    MDContactActivity_.this.sendSecureText();
                }
            });
        }

        // Runs after all eleven views and five listeners are set, and again on every later
        // setContentView.
        this.setupViews();
    }


    @Override public void setContentView(final View view, final ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        this.injector.notifyViewChanged(this);
    }


    @Override public void setContentView(final View view)
    {
        super.setContentView(view);
        this.injector.notifyViewChanged(this);
    }


    public static class MDContactBuilder extends ActivityIntentBuilder<MDContactBuilder>
    {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;


        public MDContactBuilder(final Context context)
        {
            super(context, MDContactActivity_.class);
        }


        public MDContactBuilder(final androidx.fragment.app.Fragment supportFragment)
        {
            super(supportFragment.getActivity(), MDContactActivity_.class);
            this.supportFragment = supportFragment;
        }


        public MDContactActivity_.MDContactBuilder launchFlags(final int forwardMessageId)
        {
            // Writes the int under "forward_message_id", which loadExtras stores in
            // forwardMessageId. For example, launchFlags(42) gives the new screen forwardMessageId
            // 42.
            return (MDContactBuilder) super.extra("forward_message_id", forwardMessageId);
        }


        public MDContactActivity_.MDContactBuilder imagePaths(final StoragePaths imageResult)
        {
            // Stored under "imageResult" and read back with getSerializable into imageAttachment.
            return (MDContactBuilder) super.extra("imageResult", imageResult);
        }


        public MDContactActivity_.MDContactBuilder ceoConnect(final boolean isCeoConnect)
        {
            // Stored as a boolean under "isCeoConnect", which loadExtras copies into ceoConnect.
            return (MDContactBuilder) super.extra("isCeoConnect", isCeoConnect);
        }


        public MDContactActivity_.MDContactBuilder attachmentPath(final String pdfUri)
        {
            // A string path that loadExtras places in imagePath.
            return (MDContactBuilder) super.extra("pdfUri", pdfUri);
        }


        public MDContactActivity_.MDContactBuilder physicianId(final int physicianId)
        {
            // The key matches the one loadExtras reads into initialPhysicianId.
            return (MDContactBuilder) super.extra("physician_id", physicianId);
        }


        public MDContactActivity_.MDContactBuilder thumbUrl(final String thumbUrl)
        {
            // Read back into thumbUrl as a string.
            return (MDContactBuilder) super.extra("thumbUrl", thumbUrl);
        }


        // Starts from the fragment if one was given, else from the context.
        @Override public PostActivityStarter startForResult(final int requestCode)
        {
            if (this.supportFragment != null)
            {
                // The support fragment receives the result in its own onActivityResult, and the
                // launch options are passed along here.
                this.supportFragment.startActivityForResult(intent, requestCode, lastOptions);
            }
            else if (this.fragment != null)
            {
                this.fragment.startActivityForResult(intent, requestCode, lastOptions);
            }
            else if (context instanceof Activity)
            {
                // With an Activity context, ActivityCompat delivers the result to that Activity
                // with requestCode.
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            }
            else
            {
                // A plain start returns no result, so requestCode has no effect on this path.
                context.startActivity(intent, lastOptions);
            }

            return new PostActivityStarter(context);
        }
    }
}
