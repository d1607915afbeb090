/*
 * Connects the post detail screen to its base class through the AndroidAnnotations view notifier.
 * onCreate installs viewNotifier as the current notifier, registers this activity and copies the
 * postJson and focusComment extras into fields before the base onCreate runs. It then restores the
 * previous notifier and sets the layout. On each layout change, onViewChanged casts and stores the
 * comment views, hooks the send button to addComment2 and calls populateViews. The nested builder
 * can start the screen from a context or, when its fragment is set, from that fragment.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads postJson and focusComment from the Intent, binds the comment views of PostDetailActivity,
 * wires the send button and shows the post once the layout is set.
 */
public final class PostDetailActivity_ extends PostDetailActivity implements HasViews, OnViewChangedListener {

    /**
     * This activity is this notifier's listener once init_ has run while the notifier was current.
     */
    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    /**
     * This must run during the window in onCreate when viewNotifier is current, because
     * registration attaches to the current notifier.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readExtras();
    }

    /**
     * A missing key keeps the current value of its field.
     */
    private void readExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("postJson")) {
                // getString returns null when null was stored under the key, so postJson can be
                // null even though the key is present.
                postJson = extras.getString("postJson");
            }
            if (extras.containsKey("focusComment")) {
                focusComment = extras.getBoolean("focusComment");
            }
        }
    }

    public static PostDetailIntentBuilder newPostDetailBuilder(Context context) {
        return new PostDetailIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier before setContentView limits the layout notification to
        // viewNotifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Fires onViewChanged, which binds the views and then shows the post.
        setContentView(R.layout.activity_post_detail);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The call comes after super.setContentView, so the lookups in onViewChanged see the new
        // layout.
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // By this point getIntent returns newIntent, so its postJson and focusComment replace the
        // fields. The post is not shown again here.
        readExtras();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // A view of a different type under one of these ids throws ClassCastException. A missing
        // id stores null.
        commentsList = (RecyclerView) finder.internalFindViewById(R.id.commentsList);
        commentInput = (EditText) finder.internalFindViewById(R.id.commentInput);
        sendButton = (ImageButton) finder.internalFindViewById(R.id.sendButton);
        commentBox = (ViewGroup) finder.internalFindViewById(R.id.commentBox);
        // Without a send button, comments cannot be sent from this layout, but the post is still
        // populated.
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PostDetailActivity_.this.addComment2();
                }
            });
        }
        // populateViews runs after all four views are assigned, and again after every
        // setContentView call.
        populateViews();
    }

    public static class PostDetailIntentBuilder extends ActivityIntentBuilder<PostDetailIntentBuilder> {
        private androidx.fragment.app.Fragment supportFragment;

        public PostDetailIntentBuilder(Context context) {
            super(context, PostDetailActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The fragment is checked first, so the result goes to that fragment's
            // onActivityResult. In this branch lastOptions is not passed.
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public PostDetailIntentBuilder postJson(String postJson) {
            // The post goes as a String extra under "postJson".
            return super.extra("postJson", postJson);
        }

        /**
         * Fills the focusComment extra: true puts the cursor in the comment box.
         */
        public PostDetailIntentBuilder showComments(boolean focusComment) {
            return super.extra("focusComment", focusComment);
        }
    }
}
