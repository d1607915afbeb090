/*
 * Extends CreatePostActivity to wire it up at runtime. onCreate makes this instance's notifier
 * current, registers itself as a listener, and copies the "postJson" and "boardId" intent extras
 * into the parent's draftJson and boardId before the parent's onCreate runs. Each setContentView
 * overload then fires the notifier. That makes onViewChanged look up the editor and preview views,
 * attach click handlers that call back into the parent, and finish with setupForm. The nested
 * builder writes the same two extra keys into an Intent and picks which component launches it for
 * a result.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class CreatePostActivity_ extends CreatePostActivity implements HasViews,OnViewChangedListener {

    /**
     * Collects the listeners registered while it is the current notifier; the setContentView
     * overloads fire it, so onViewChanged runs after every content change.
     */
    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    /**
     * The saved-state bundle is not read here. Registration goes to whatever notifier is current,
     * which onCreate has just set to viewHelper, so this must run inside that window.
     */
    private void injectFromBundle(Bundle state) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readExtras();
    }

    /**
     * A missing extras bundle or a missing key leaves the field at its current value. A later
     * intent without "boardId" therefore keeps the earlier board. The key strings must match the
     * ones the builder writes.
     */
    private void readExtras(){
       Bundle extras = getIntent().getExtras();
       if (extras != null){
            if (extras.containsKey("postJson")){
                draftJson = extras.getString("postJson");
            }
            if (extras.containsKey("boardId")){
                boardId = extras.getInt("boardId");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives onViewChanged its view lookups through HasViews; returns null when the id is not
        // in the current layout, which is why the click targets are null-checked.
        return findViewById(id);
    }


    /**
     * Fixes the target class in its constructors; boardId and postJson store extras under the keys
     * readExtras looks for.
     */
    public static class CreatePostBuilder extends ActivityIntentBuilder<CreatePostBuilder> {

        private Fragment fragment;

        public CreatePostBuilder(Context context) {
            super(context, CreatePostActivity_.class);
        }

        public CreatePostBuilder(androidx.fragment.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), CreatePostActivity_.class);
            // Keeping the support fragment makes startForResult launch through it, so the result
            // is delivered to that fragment rather than to its host activity.
            this.supportFragment = supportFragment;
        }

        private androidx.fragment.app.Fragment supportFragment;

        @Override
        public PostActivityStarter startForResult(int requestCode){
            if(supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity)context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public CreatePostBuilder boardId(int boardId) {
            return super.extra("boardId", boardId);
        }

        public CreatePostBuilder postJson(String postJson) {
            return super.extra("postJson", postJson);
        }
    }

    /**
    * Get the ActivityBuilder for creating Intents
    */
    public static CreatePostBuilder createBuilder(Context context) {
        return new CreatePostBuilder(context);
    }

    /**
    * Get the ActivityBuilder for starting the CreatePostActivity from a support fragment
    */
    public static CreatePostBuilder createFragmentBuilder(androidx.fragment.app.Fragment supportFragment) {
        return new CreatePostBuilder(supportFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier hands back the previous notifier, which is restored once the parent's
        // onCreate finishes. Extras are copied before super.onCreate so the parent already sees
        // draftJson and boardId.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewHelper);
        injectFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
        // Runs after the old notifier is restored; the override below fires viewHelper, so views
        // are bound and setupForm runs once the layout exists.
        setContentView(R.layout.activity_create_post);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates this screen's items before delegating, so the parent's return value decides
        // whether the menu is shown.
        getMenuInflater().inflate(R.menu.activity_create_post, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up/home item goes to confirmDiscard instead of the default navigation, and menu_post
        // opens showPostMenu with the tapped item. Both return true; any other id falls through to
        // super.
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                confirmDiscard();
                return true;
        }
        if(id == R.id.menu_post){
            showPostMenu(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads extras after the intent is replaced, so draftJson and boardId follow the newest
        // intent that carries those keys.
        super.setIntent(newIntent);
        readExtras();
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Fields are assigned even when a lookup returns null; the four click targets are kept
        // only in locals, since they need nothing beyond a listener.
        View view, view2, view3, view4;
        titleInput = viewFinder.internalFindViewById(R.id.post_title_edittext);
        linkInput = viewFinder.internalFindViewById(R.id.post_url);
        contentInput = viewFinder.internalFindViewById(R.id.post_content_text);
        boardSpinnerIcon = viewFinder.internalFindViewById(R.id.board_selected_indicator);
        boardLoadingIcon = viewFinder.internalFindViewById(R.id.wall_selected_indicator);
        boardSpinner = viewFinder.internalFindViewById(R.id.board_selector);
        progressBar = viewFinder.internalFindViewById(R.id.boards_loading_indicator);
        authorAvatar = viewFinder.internalFindViewById(R.id.profile_image);
        previewAvatar = viewFinder.internalFindViewById(R.id.physician_presence_indicator);
        previewTitle = viewFinder.internalFindViewById(R.id.post_title);
        previewBody = viewFinder.internalFindViewById(R.id.summary);
        linkPreview = viewFinder.internalFindViewById(R.id.og_container);
        authorLine = viewFinder.internalFindViewById(R.id.post_author_with_timestamp);
        previewThumbnail = viewFinder.internalFindViewById(R.id.post_options_button);
        likesView = viewFinder.internalFindViewById(R.id.post_likes_count);
        viewsView = viewFinder.internalFindViewById(R.id.post_views_count);
        commentsView = viewFinder.internalFindViewById(R.id.post_comments_count);
        previewExtras = viewFinder.internalFindViewById(R.id.actions_container);
        previewContainer = viewFinder.internalFindViewById(R.id.post_preview_container);
        editorContainer = viewFinder.internalFindViewById(R.id.create_post_container);
        view = viewFinder.internalFindViewById(R.id.post_select_wall);
        view2 = viewFinder.internalFindViewById(R.id.board_label);
        view3 = viewFinder.internalFindViewById(R.id.wall_label);
        view4 = viewFinder.internalFindViewById(R.id.post_select_board);
        // Each listener is attached only if its view exists in the current layout; a missing one
        // is skipped silently.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CreatePostActivity_.this.resetBoardSpinner();
                }
            });
        }
        if (view2 != null) {
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CreatePostActivity_.this.refreshBoardSpinner();
                }
            });
        }
        if (view3 != null) {
            view3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CreatePostActivity_.this.resetBoardSelection();
                }
            });
        }
        if (view4 != null) {
            view4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CreatePostActivity_.this.showBoardSpinnerIfNeeded();
                }
            });
        }
        // Called last so it sees every field bound above; it runs again whenever the content view
        // changes.
        setupForm();
    }



    @Override
    public void setContentView(View v) {
        // The View-based overloads fire the notifier too, so replacing the content with a view
        // object rebinds fields and reruns setupForm.
        super.setContentView(v);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams lp) {
        super.setContentView(v,lp);
        viewHelper.notifyViewChanged(this);
    }
}
