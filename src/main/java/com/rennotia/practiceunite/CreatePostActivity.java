/*
 * Lets the user write a board post, preview it, and submit it as a new post or, when the draft
 * carries a post id, as an edit. setupForm fills the fields from an optional draft JSON, starts
 * the board list request and wires the link field. When the link field loses focus it fetches Open
 * Graph data, which fills an empty title and body and feeds the preview card. Preview and editor
 * are two containers toggled by visibility, and that visibility also steers the back button and
 * the post menu. Submission shows a blocking wait dialog and finishes with the server's response
 * JSON in the result intent.
 */
package com.rennotia.practiceunite;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.BoardPost;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.EngagementApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.views.OpenGraphView;
import com.joanzapata.iconify.widget.IconTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import okhttp3.ResponseBody;

public class CreatePostActivity extends PracticeUniteActivity {

    ProgressBar progressBar;
    ImageView authorAvatar;
    ImageView previewAvatar;
    TextView previewTitle;
    TextView previewBody;

    //region UI
    OpenGraphView linkPreview;

    TextView authorLine;
    ImageView previewThumbnail;

    IconTextView likesView;

    IconTextView viewsView;
    IconTextView commentsView;
    ViewGroup previewExtras;

    ViewGroup previewContainer;
    ViewGroup editorContainer;

    private Dialog waitDialog;

    EditText titleInput;
    EditText linkInput;
    EditText contentInput;
    ImageView boardSpinnerIcon;
    ImageView boardLoadingIcon;
    Spinner boardSpinner;
    //endregion

    String draftJson = null;
    /**
     * -1 means no board chosen; the value comes from the draft or the spinner, or is already
     * positive when setupForm runs, and anything of 0 or less is sent as 0.
     */
    int boardId = -1;
    /**
     * Stays true only for a fresh post without a preset board; once false, resetBoardSpinner does
     * nothing, so a draft's or preset board is not cleared.
     */
    private boolean firstLoad = true;

    /**
     * A positive postId means editing: submitPost calls editPost, and showBoardSpinnerIfNeeded
     * does not refill the spinner.
     */
    private int postId = -1;

    EngagementApiClient apiClient = RetrofitFactory
            .createIfV2Api(EngagementApiClient.class);

    /**
     * Board name to id from the board response; a repeated name keeps the later id.
     */
    HashMap<String, Integer> boardIds = new HashMap<>();

    private Timer refreshTimer = null;

    /**
     * Kept so the Open Graph request can be cancelled when the link field regains focus or the
     * activity pauses.
     */
    private Call<ResponseBody> linkPreviewCall = null;
    /**
     * Open Graph data from the draft or the latest fetch; null hides the link card in the preview.
     */
    private JSONObject linkPreviewData = null;

	/**
	 * Set by every edit of the link text and cleared when a fetch ends, so showPreview can tell an
	 * edited link that has not been fetched yet.
	 */
	private boolean contentEdited = false;

    private void showPreview() {
        try {
			// If the link was typed but not fetched yet, clearing focus fires the focus listener,
			// which starts the fetch for a valid URL. The dialog waits, and the fetch's response
			// calls showPreview again.
			if (linkInput.hasFocus() && this.contentEdited) {
				linkInput.clearFocus();
				if (URLUtil.isValidUrl(linkInput.getText().toString())) {
					waitDialog = ProgressDialog.show(this, "", "Please wait");

					return;
				}
			}
        	
            // Newlines become <br /> because Html.fromHtml treats plain newlines as whitespace.
            previewTitle.setText(titleInput.getText());
            previewBody.setText(
					Html.fromHtml(contentInput.getText().toString().replace("\n", "<br />")));

            // The author line and avatars come from the logged-in user's stored Physician row; any
            // failure here, including a missing row, lands in the catch and returns to the editor.
            Physician me = this.getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(this));

            authorLine.setText(getString(R.string.post_author_with_timestamp, me.toString(),
                    new SimpleDateFormat("MMM dd, hh:mma", Locale.getDefault()).format(new Date())));

            if (this.linkPreviewData != null) {
                this.linkPreview.setVisibility(View.VISIBLE);
                this.linkPreview.setOpenGraph(this.linkPreviewData);
            } else {
                this.linkPreview.setVisibility(View.GONE);
            }

            ImageLoader.getInstance().displayImage(me.getThumbImageUrl(), authorAvatar, ImageOptions.selfiePlaceholderOptions());
            previewAvatar.setImageBitmap(me.getPresence().bitmap);

            // A post not yet published has no views, comments or likes, so each counter is
            // rendered for 0.
            viewsView.setText(getResources().getQuantityString(R.plurals.post_views_count_text, 0, 0));
            commentsView.setText(getResources().getQuantityString(R.plurals.post_comments_count_text, 0, 0));
            likesView.setText(getResources().getQuantityString(R.plurals.post_likes_count_text, 0, 0));

            previewExtras.setVisibility(View.GONE);
            previewThumbnail.setVisibility(View.GONE);

            App.hideKeyboard(this);

            editorContainer.setVisibility(View.GONE);
            previewContainer.setVisibility(View.VISIBLE);
            setTitle("Preview");
        } catch (Exception e) {
            App.showErrorToast("Error showing post preview", App.getAppContext());
            previewContainer.setVisibility(View.GONE);
            editorContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showEditor() {

        previewContainer.setVisibility(View.GONE);
        editorContainer.setVisibility(View.VISIBLE);
        setTitle("Create Post");
    }

    private void loadBoards() {

        // The spinner is made invisible rather than gone while boards load, so its space in the
        // layout is kept.
        progressBar.setVisibility(View.VISIBLE);
        boardSpinner.setVisibility(View.INVISIBLE);

        apiClient.getBoards(1).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Expects a JSON array of objects with name and id; a parse error is only
                    // printed.
                    JSONArray boards = new JSONArray(response.body().string());
                    for (int i = 0; i < boards.length(); i++) {
                        JSONObject board = boards.getJSONObject(i);
                        boardIds.put(board.getString("name"), board.getInt("id"));
                    }
                    progressBar.setVisibility(View.GONE);

                    // The spinner is filled here only when its icon is already shown, when
                    // editing, or when a board is preset; otherwise showBoardSpinnerIfNeeded fills
                    // it later.
                    if (boardSpinnerIcon.getVisibility() == View.VISIBLE || postId > 0 || boardId > 0) {
                        populateBoardSpinner();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void setupForm() {

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (draftJson != null) {

            try {

                // The draft supplies post id, title, body, link data and board; a parse error is
                // printed and the fields set before it stay filled.
                BoardPost boardPost = new BoardPost(new JSONObject(draftJson));

                this.postId = boardPost.postId;

                this.titleInput.setText(boardPost.title);
                this.contentInput.setText(boardPost.getContentSpanned());

                JSONObject openGraphData = boardPost.openGraphData;
                // The link field and preview data are restored only when the draft's Open Graph
                // data has an ogUrl.
                if (openGraphData != null && openGraphData.optString("ogUrl", null) != null) {
                    this.linkPreviewData = boardPost.openGraphData;
                    this.linkInput.setText(this.linkPreviewData.getString("ogUrl"));
                }

                if (boardPost.boardId > 0) {
                    this.boardId = boardPost.boardId;
                }

                this.firstLoad = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A preset board is shown at once and locked; the board request below fills the list again
        // when it returns.
        if (this.boardId > 0) {
            this.firstLoad = false;

            populateBoardSpinner();
        }

        // The loading icon shows until populateBoardSpinner swaps it for the spinner icon.
        boardLoadingIcon.setVisibility(View.VISIBLE);
        boardSpinnerIcon.setVisibility(View.GONE);

        loadBoards();

		linkInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any change to the link marks it as not yet fetched.
				CreatePostActivity.this.contentEdited = true;
			}
		});

        linkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Leaving the field with a valid URL starts the fetch and an invalid one drops
                // earlier preview data; focusing the field again cancels a running fetch.
                if(!hasFocus) {
                    if (URLUtil.isValidUrl(linkInput.getText().toString())) {

                        linkPreviewCall = RetrofitFactory.createIfV2Api(EngagementApiClient.class).getOg(linkInput.getText().toString());
                        linkPreviewCall.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                t.printStackTrace();

								// On failure the preview still opens if it was waiting, just
								// without new link data.
								CreatePostActivity.this.contentEdited = false;

                                if (waitDialog != null && waitDialog.isShowing()) {
                                    waitDialog.cancel();
                                    showPreview();
                                }
                            }

                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                try {
                                    JSONObject ogJson = new JSONObject(response.body().string());

                                    linkPreviewData = ogJson.getJSONObject("data");

                                    // Only empty fields are filled, and Open Graph values that are
                                    // empty or the text null in any case are skipped, e.g. an
                                    // ogTitle of "NULL" leaves the title empty.
                                    if (titleInput.length() == 0 && !TextUtils.isEmpty(linkPreviewData.getString("ogTitle")) && !linkPreviewData.getString("ogTitle").equalsIgnoreCase("null")) {
                                        titleInput.setText(linkPreviewData.getString("ogTitle"));
                                    }

                                    if (contentInput.length() == 0 && !TextUtils.isEmpty(linkPreviewData.getString("ogDescription")) && !linkPreviewData.getString("ogDescription").equalsIgnoreCase("null")) {
                                        contentInput.setText(linkPreviewData.getString("ogDescription"));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // If showPreview is waiting on this fetch, the dialog closes and
                                // the preview is built now; linkInput no longer has focus, so
                                // showPreview does not wait again.
                                if (waitDialog != null && waitDialog.isShowing()) {
                                    waitDialog.cancel();
                                    showPreview();
                                }

								CreatePostActivity.this.contentEdited = false;
                            }
                        });
                    } else {
                        linkPreviewData = null;
                    }
                } else {
                    if (linkPreviewCall != null) {
                        linkPreviewCall.cancel();
                    }
                }
            }
        });
    }

    void showPostMenu(MenuItem item) {
        // Title and content are both required before either preview or submit.
        if (titleInput.getText().length() == 0) {
            App.showErrorDialog(this, "Title is required");
            return;
        }

        if (contentInput.getText().length() == 0) {
            App.showErrorDialog(this, "Content is required");
            return;
        }

        if (previewContainer.getVisibility() == View.VISIBLE) {
            // User has previewed and wants to post
            submitPost();
            return;
        }

        // Otherwise a popup anchored on the post menu item offers preview or immediate submit.
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.menu_post));
        popupMenu.inflate(R.menu.activity_create_post_popup);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_post_preview) {
                    showPreview();
                } else if (item.getItemId() == R.id.menu_create_post) {
                    submitPost();
                }
                return true;
            }
        });
        popupMenu.show();
    }

    void resetBoardSelection() {
        resetBoardSpinner();
    }

    void resetBoardSpinner() {
        // Only a fresh post with no draft or preset board is reset; the spinner returns to the
        // loading state with no board chosen.
        if (!firstLoad) {
            return;
        }

        boardSpinner.setVisibility(View.INVISIBLE);
        boardSpinner.setEnabled(false);
        boardSpinnerIcon.setVisibility(View.GONE);
        boardLoadingIcon.setVisibility(View.VISIBLE);
        boardId = -1;
    }

    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    //region Life Cycle

    @Override
    public void onPause() {
        super.onPause();

        // The dialog is dismissed before the fetch is cancelled, so the cancelled fetch's failure
        // callback finds no showing dialog and does not open the preview.
        if (this.waitDialog != null && this.waitDialog.isShowing()) {
            this.waitDialog.dismiss();
        }

        if (this.linkPreviewCall != null && !this.linkPreviewCall.isCanceled()) {
            this.linkPreviewCall.cancel();
        }

        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer.purge();
        }
    }


    //endregion

    void confirmDiscard() {
        // Back from the preview returns to the editor instead of leaving.
        if (previewContainer.getVisibility() == View.VISIBLE) {
            showEditor();
            return;
        }

        // With title and content both empty the activity closes without asking; the link field is
        // not checked.
        if (titleInput.getText().length() <= 0 && contentInput.getText().length() <= 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        App.showPositiveDialog(this, "Alert", "Discard Post?", "Yes", "No", new App.PositiveClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    void refreshBoardSpinner() {
        showBoardSpinnerIfNeeded();
    }

    void showBoardSpinnerIfNeeded() {
        if (boardSpinner.getVisibility() == View.VISIBLE || postId > 0) {
            // Board spinner already loaded, or it's an edit
            return;
        }

        populateBoardSpinner();
    }

    void submitPost() {
        // The dialog cannot be cancelled by the user, so the form stays unchanged while the
        // request runs.
        waitDialog = ProgressDialog.show(this, "", "Please wait", true, false);

        // Content is sent as HTML built from the editor's spans by Html.toHtml; a new post without
        // a chosen board sends board 0, e.g. boardId -1 becomes 0.
        if (postId > 0) {
            // Edit to post instead of creating new one
            apiClient.editPost(postId, titleInput.getText().toString(),
                    Html.toHtml(contentInput.getText()),
                    linkInput.getText().toString()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    App.showErrorToast("Error saving post", App.getAppContext());
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        Intent resultIntent = new Intent();
                        // The edited post's JSON goes back as post_json; if reading the body
                        // fails, an error toast shows and the activity stays open.
                        resultIntent.putExtra("post_json", response.body().string());
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        App.showErrorToast("Error saving post", App.getAppContext());
                    }

                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                }
            });
        } else {
            // Create new post
            apiClient.createPost(titleInput.getText().toString(),
                    Html.toHtml(contentInput.getText()),
                    linkInput.getText().toString(),
                    boardId > 0 ? boardId : 0
            ).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    App.showErrorToast("Error creating post", App.getAppContext());

                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        Intent resultIntent = new Intent();
                        // A new post's JSON goes back as new_post_json, a different key from the
                        // edit path.
                        resultIntent.putExtra("new_post_json", response.body().string());
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        App.showErrorToast("Error creating post", App.getAppContext());
                    }

                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                }
            });
        }
    }

    void populateBoardSpinner() {
        boardSpinner.setVisibility(View.VISIBLE);
        boardSpinner.setEnabled(true);
        boardSpinnerIcon.setVisibility(View.VISIBLE);
        boardLoadingIcon.setVisibility(View.GONE);

        // Names are sorted case-insensitively, e.g. Beta, alpha becomes alpha, Beta; the
        // placeholder at index 0 makes spinner positions equal list indices.
        final List<String> keys = new ArrayList<>(boardIds.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {

                return lhs.toLowerCase().compareTo(rhs.toLowerCase());
            }
        });
        keys.add(0, "Select One");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, keys);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        boardSpinner.setAdapter(adapter);

        // Example: keys [Select One, alpha, Beta] with Beta's id 5 and boardId 5 gives i 2, idx 1,
        // selection 2. An id that matches no name leaves the spinner with no adapter.
        if (boardId > 0) {
            // Position of the board among the sorted names
            int idx = -1;
            for (int i = 1; i < keys.size(); i++) {
                if (boardIds.get(keys.get(i)) == boardId) {
                    idx = i - 1;
                    break;
                }
            }

            if (idx >= 0) {
                boardSpinner.setSelection(idx + 1); // +1 for "Select One"
            } else {
                boardSpinner.setAdapter(null);
            }

            // A preset board cannot be changed from the spinner.
            boardSpinner.setEnabled(false);
        }
        boardSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int pos, long id) {
                        // Position 0 is the placeholder and clears the board.
                        if (pos == 0) {
                            boardId = -1;
                        } else {
                            // The lookup uses the same sorted keys list the adapter shows, so a
                            // position maps to the name displayed there.
                            boardId = boardIds.get(keys.get(pos));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
    }
}
