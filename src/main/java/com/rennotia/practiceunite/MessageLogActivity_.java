/*
 * Opens the message log screen for a physician, group, patient or forwarded message. Those values
 * are copied from the launching Intent into superclass fields before the superclass onCreate runs.
 * Views are looked up only after setContentView, when injectionHelper calls onViewChanged: it
 * stores the views, wires the send button and the three card clicks, then calls setupView. Each
 * later setContentView repeats that binding, and each setIntent re-reads the extras.
 * MessageLogIntentBuilder writes the same extra keys that readIntentExtras reads, so the two must
 * stay in step.
 */
package com.rennotia.practiceunite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.misc.ImageWindow;

import java.util.HashMap;
import java.util.Map;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Silences the lint check that flags log tags longer than the platform limit.
 */
@SuppressLint("LongLogTag")
public final class MessageLogActivity_
    extends GroupEditActivity
    implements HasViews, OnViewChangedListener
{
    /**
     * Holds the view-changed listeners for this activity; setContentView calls its
     * notifyViewChanged, which in turn calls onViewChanged.
     */
    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedComponents = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier installs injectionHelper and returns the value it replaces. That value is passed back
        // to replaceNotifier after super.onCreate, so whatever was installed before is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injectionHelper);
        // initialize runs while injectionHelper is installed, so the listener it registers lands
        // on injectionHelper, and the extras are already in the fields when the superclass
        // onCreate runs.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the previous notifier is restored; the layout goes through the override
        // below, which fires onViewChanged and so binds the views and calls setupView.
        setContentView(R.layout.activity_message_log_new);
    }

    private void initialize(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readIntentExtras();
    }

    /**
     * Each key is copied only when present, so a missing key leaves the field at its current
     * value. On a later setIntent, values from the earlier Intent survive unless the new one
     * carries the same key. Null extras change nothing.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("physician_id")) {
                this.physicianId = extras.getInt("physician_id");
            }
            if (extras.containsKey("physician_group_id")) {
                this.groupId = extras.getInt("physician_group_id");
            }
            if (extras.containsKey("forward_message_id")) {
                this.forwardMessageId = extras.getInt("forward_message_id");
            }
            if (extras.containsKey("patient_id")) {
                this.patientId = extras.getInt("patient_id");
            }
            if (extras.containsKey("sendComposeMessage")) {
                this.sendingInProgress = extras.getBoolean("sendComposeMessage");
            }
            if (extras.containsKey("isCeoConnect")) {
                this.isCeoConnect = extras.getBoolean("isCeoConnect");
            }
            if (extras.containsKey("shouldReload")) {
                this.flag = extras.getBoolean("shouldReload");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // super.setIntent runs first so getIntent inside readIntentExtras returns newIntent; only
        // the fields are refreshed, and views are not rebound.
        super.setIntent(newIntent);
        readIntentExtras();
    }

    public static MessageLogIntentBuilder intent(Context context) {
        return new MessageLogIntentBuilder(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is routed to onCameraResult and 2 to onImageIdResult, each with the
        // result code and data; any other code is handled by the superclass alone.
        switch (requestCode) {
            case 1:
                onCameraResult(resultCode, data);
                break;
            case 2:
                onImageIdResult(resultCode, data);
                break;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies after the superclass has installed the layout, so
        // the lookups inside onViewChanged see the new views.
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when the id is not in the current layout, which is why onViewChanged checks
        // each clickable view before wiring it.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews provider) {
        // Every lookup is cast to a fixed view type; a view with the same id but another type in
        // the layout throws ClassCastException here.
        this.messageInput = ( EditText ) provider.internalFindViewById(R.id.messageEditText);
        this.inputBar = ( LinearLayout ) provider.internalFindViewById(R.id.send_layout);
        this.attachButton = ( ImageButton ) provider.internalFindViewById(R.id.sendButton);
        this.attachButtonFrame = ( FrameLayout ) provider.internalFindViewById(R.id.button_toggle);
        this.cameraCard = ( CardView ) provider.internalFindViewById(R.id.cv_attached_image);
        this.deliveryCard = ( CardView ) provider.internalFindViewById(R.id.cv_delivery_alert);
        this.receiptCard = ( CardView ) provider.internalFindViewById(R.id.cv_receipt_alert);
        this.actionBar = ( LinearLayout ) provider.internalFindViewById(R.id.action_container);
        this.notMemberPanel = ( ViewGroup ) provider.internalFindViewById(R.id.error_container);
        this.noticeText = ( TextView ) provider.internalFindViewById(R.id.error_reason_text);
        this.attachmentPreview = ( ImageView ) provider.internalFindViewById(R.id.selected_image_view);
        this.imageWindow = ( ImageWindow ) provider.internalFindViewById(R.id.remove_image_button);
        this.previewContainer = ( ViewGroup ) provider.internalFindViewById(R.id.attachement_draft_holder);
        this.toolbar = ( Toolbar ) provider.internalFindViewById(R.id.toolbar);
        this.titleText = ( TextView ) provider.internalFindViewById(R.id.user_title);
        this.avatarView = ( ImageView ) provider.internalFindViewById(R.id.presence_indicator);
        this.messageList = ( RecyclerView ) provider.internalFindViewById(R.id.conversations_list);
        this.participantCountText = ( TextView ) provider.internalFindViewById(R.id.participants_count_text_view);


        // The button held in attachButton, found under R.id.sendButton, calls sendMessage on
        // click.
        if (this.attachButton != null) {
            this.attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageLogActivity_.this.sendMessage();
                }
            });
        }
        // Each of the three cards is wired only if it was found, and each opens its own picker.
        if (this.cameraCard != null) {
            this.cameraCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhotoPicker();
                }
            });
        }

        if (this.deliveryCard != null) {
            this.deliveryCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeliveryPicker();
                }
            });
        }

        if (this.receiptCard != null) {
            this.receiptCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReceiptPicker();
                }
            });
        }
        // setupView runs last so it sees every field set above; it runs again on each
        // setContentView.
        setupView();
    }

    /**
     * Collects extras into an Intent aimed at MessageLogActivity_. Its only constructor takes a
     * Context, so fragment and supportFragment stay null and startForResult always takes the
     * context branch.
     */
    public static class MessageLogIntentBuilder
        extends ActivityIntentBuilder<MessageLogIntentBuilder>
    {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public MessageLogIntentBuilder(Context context) {
            super(context, MessageLogActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(this.intent, requestCode);
            } else {
                if (this.fragment != null) {
                    this.fragment.startActivityForResult(this.intent, requestCode, this.lastOptions);
                } else {
                    Context context = this.context;
                    if (context instanceof Activity) {
                        // Activities start through the compat helper so the request code is delivered back
                        ActivityCompat.startActivityForResult(((Activity) context), this.intent, requestCode, this.lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so the Intent is started
                        // plainly and requestCode is dropped.
                        context.startActivity(this.intent, this.lastOptions);
                    }
                }
            }

            return new PostActivityStarter(this.context);
        }

        /**
         * Stores the value under forward_message_id, which readIntentExtras copies into
         * forwardMessageId.
         */
        public MessageLogIntentBuilder filterId(int forwardMessageId) {
            return super.extra("forward_message_id", forwardMessageId);
        }

        public MessageLogIntentBuilder ceoConnect(boolean isCeoConnect) {
            return super.extra("isCeoConnect", isCeoConnect);
        }

        /**
         * patientId, groupId and physicianId write patient_id, physician_group_id and
         * physician_id, the keys readIntentExtras reads; renaming a key on only one side leaves
         * the field unset without any error.
         */
        public MessageLogIntentBuilder patientId(int patientId) {
            return super.extra("patient_id", patientId);
        }

        public MessageLogIntentBuilder groupId(int physicianGroupId) {
            return super.extra("physician_group_id", physicianGroupId);
        }

        public MessageLogIntentBuilder physicianId(int physicianId) {
            return super.extra("physician_id", physicianId);
        }
    }
}
