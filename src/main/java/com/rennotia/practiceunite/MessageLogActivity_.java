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

/**
 * Fills the fields of GroupEditActivity from the launching Intent and the inflated layout, and
 * wires the click listeners on the send bar and alert cards.
 */
@SuppressLint("LongLogTag")
public final class MessageLogActivity_
    extends GroupEditActivity
    implements i.a.a.d.a_2, i.a.a.d.b_2
{
    private final i.a.a.d.c_2 injectionHelper = new i.a.a.d.c_2();
    private final Map<Class<?>, Object> injectedComponents = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // c installs injectionHelper and returns the value it replaces. That value is passed back
        // to c after super.onCreate, so whatever was installed before is restored.
        i.a.a.d.c_2 previousNotifier = i.a.a.d.c_2.c(this.injectionHelper);
        // Extras are read before super.onCreate, so the superclass already sees physicianId,
        // groupId and the other fields when it runs.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        i.a.a.d.c_2.c(previousNotifier);
        // The layout is set only after the restore, so views are bound after the superclass
        // onCreate has finished.
        setContentView(R.layout.activity_message_log_new);
    }

    private void initialize(Bundle savedInstanceState) {
        i.a.a.d.c_2.b(this);
        readIntentExtras();
    }

    /**
     * A key missing from the extras leaves its field at its current value. Key names do not always
     * match field names: "sendComposeMessage" fills sendingInProgress and "shouldReload" fills
     * flag.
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
        // The new Intent's extras are re-read. Fields whose keys the new Intent lacks keep the
        // values from the earlier Intent.
        super.setIntent(newIntent);
        readIntentExtras();
    }

    public static MessageLogIntentBuilder intentBuilder(Context context) {
        return new MessageLogIntentBuilder(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 1 and 2 are handled here. Any other code reaches super and nothing
        // else.
        switch (requestCode) {
            case 1:
                onCameraResult(resultCode, data);
                break;
            case 2:
                onReceiptResult(resultCode, data);
                break;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after super on every overload, so it follows each content change whichever overload
        // was used.
        this.injectionHelper.a(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injectionHelper.a(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injectionHelper.a(this);
    }

    @Override
    public <T extends View> T l(int id) {
        // Returns null when the id is absent from the current hierarchy.
        return findViewById(id);
    }

    @Override
    public void z(i.a.a.d.a_2 provider) {
        // Each cast throws ClassCastException if the id belongs to a view of another type, and a
        // view that is not found is stored as null.
        this.messageInput = ( EditText ) provider.l(R.id.messageEditText);
        this.inputBar = ( LinearLayout ) provider.l(R.id.send_layout);
        this.attachButton = ( ImageButton ) provider.l(R.id.sendButton);
        this.attachButtonFrame = ( FrameLayout ) provider.l(R.id.button_toggle);
        this.cameraCard = ( CardView ) provider.l(R.id.cv_attached_image);
        this.deliveryCard = ( CardView ) provider.l(R.id.cv_delivery_alert);
        this.receiptCard = ( CardView ) provider.l(R.id.cv_receipt_alert);
        this.actionBar = ( LinearLayout ) provider.l(R.id.action_container);
        this.notMemberPanel = ( ViewGroup ) provider.l(R.id.error_container);
        this.noticeText = ( TextView ) provider.l(R.id.error_reason_text);
        this.attachmentPreview = ( ImageView ) provider.l(R.id.selected_image_view);
        this.imageWindow = ( ImageWindow ) provider.l(R.id.remove_image_button);
        this.previewContainer = ( ViewGroup ) provider.l(R.id.attachement_draft_holder);
        this.toolbar = ( Toolbar ) provider.l(R.id.toolbar);
        this.titleText = ( TextView ) provider.l(R.id.user_title);
        this.presenceIndicator = ( ImageView ) provider.l(R.id.presence_indicator);
        this.messageList = ( RecyclerView ) provider.l(R.id.conversations_list);
        this.participantCountText = ( TextView ) provider.l(R.id.participants_count_text_view);


        // Listeners are attached only to views that were found. attachButton is bound to
        // R.id.sendButton and sends the message.
        if (this.attachButton != null) {
            this.attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageLogActivity_.this.sendMessage();
                }
            });
        }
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
        // Runs last, after every field above has been assigned, though some of them may be null.
        setupView();
    }

    public static class MessageLogIntentBuilder
        extends i.a.a.c.a_2<MessageLogIntentBuilder>
    {
        private Fragment fragment;
        private a.l.a.d_2 supportFragment;

        public MessageLogIntentBuilder(Context context) {
            super(context, MessageLogActivity_.class);
        }

        @Override
        public i.a.a.c.e_2 h(int requestCode) {
            // Precedence is supportFragment, then fragment, then the context. Only one of them
            // starts the Activity.
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(this.b, requestCode);
            } else {
                if (this.fragment != null) {
                    this.fragment.startActivityForResult(this.b, requestCode, this.c);
                } else {
                    Context context = this.a;
                    if (context instanceof Activity) {
                        // Activities start through the compat helper so the request code is delivered back
                        ActivityCompat.startActivityForResult(((Activity) context), this.b, requestCode, this.c);
                    } else {
                        // A plain Context cannot receive a result, so requestCode has no effect on
                        // this path.
                        context.startActivity(this.b, this.c);
                    }
                }
            }

            return new i.a.a.c.e_2(this.a);
        }

        public MessageLogIntentBuilder forwardMessageId(int forwardMessageId) {
            return super.a("forward_message_id", forwardMessageId);
        }

        public MessageLogIntentBuilder ceoConnect(boolean isCeoConnect) {
            return super.d("isCeoConnect", isCeoConnect);
        }

        public MessageLogIntentBuilder patientId(int patientId) {
            return super.a("patient_id", patientId);
        }

        public MessageLogIntentBuilder physicianGroupId(int physicianGroupId) {
            return super.a("physician_group_id", physicianGroupId);
        }

        public MessageLogIntentBuilder physicianId(int physicianId) {
            return super.a("physician_id", physicianId);
        }
    }
}
