/*
 * Shows one board post and its comments in a single RecyclerView: the post first, then comment
 * rows, and a trailing "load more" row while more pages exist. populateViews parses postJson,
 * resets paging and, when voting is allowed, fetches the first page of comments. The options menu
 * depends on authorship: the author gets edit and delete, anyone else gets report. An edit returns
 * through request 11, which stores the new JSON and runs populateViews again. http and https view
 * intents open in the in-app web view.
 */
package com.rennotia.practiceunite;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.adapter.PostFeedAdapter;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ListDividerDecoration;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.BoardPost;
import com.rennotia.practiceunite.model.Comment;
import com.rennotia.practiceunite.net.EngagementApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.views.PhysicianChoice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import okhttp3.ResponseBody;

public class PostDetailActivity extends PracticeUniteActivity {

	/**
	 * -1 before the first page, then the offset the server returned. Above zero means more pages
	 * exist and a load-more row is at the end.
	 */
	private int commentsOffset = -1;

	RecyclerView commentsList;
	BoardPost post;
	EditText commentInput;
	Dialog loadingDialog;
	ImageButton sendButton;
	private PostFeedAdapter feedAdapter;
	List<PhysicianChoice> feedItems;
	ViewGroup commentBox;
	boolean focusComment;
	String postJson;

	private void confirmDeletePost() {
		// A post without a server id cannot be deleted.
		if (post == null || post.postId <= 0) {
			return;
		}
		App.showPositiveDialog(this, "Delete Post", "Are you sure you want to delete the post?", "Delete", "Cancel", new App.PositiveClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//perform the delete action
				final ProgressDialog progressDialog = ProgressDialog.show(PostDetailActivity.this, "", "Please wait",
						true);
				EngagementApiClient client = RetrofitFactory.createIfV2Api(EngagementApiClient.class);
				// Any HTTP response, whatever its status, finishes the activity. Only a transport
				// failure keeps it open.
				client.deletePost(post.postId).enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						finish();
					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						App.showErrorToast("Error", App.getAppContext());
					}
				});
			}
		});
	}

	public void loadComments() {
		// Read before the call, because the callback overwrites commentsOffset.
		final boolean loadMore = commentsOffset > 0;
		EngagementApiClient client = RetrofitFactory.createIfV2Api(EngagementApiClient.class);
		// The initial -1 is sent as 0.
		client.getPostComments(post.postId, commentsOffset >= 0 ? commentsOffset : 0).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					JSONObject resObj = new JSONObject(response.body().string());
					JSONArray commentsArray = resObj.getJSONArray("data");
					// For example, a returned offset of 20 appends this page plus a load-more row.
					// The next call sees loadMore true and removes that row before appending.
					commentsOffset = resObj.getInt("offset");
					if (loadMore) {
						// drop the "load more" row before appending the next page
						feedItems.remove(feedItems.size() - 1);
					}

					for (int i = 0; i < commentsArray.length(); i++) {
						JSONObject obj = commentsArray.getJSONObject(i);
						Comment c = new Comment(obj);
						feedItems.add(new PhysicianChoice(c));
					}
					if (commentsOffset > 0) {
						feedItems.add(new PhysicianChoice(true));
					}
					feedAdapter.setItems(feedItems);
				} catch (Exception e) {
					App.showErrorToast("Error: " + e.getLocalizedMessage(), PostDetailActivity.this);
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				App.showErrorToast("Error: " + t.getLocalizedMessage(), PostDetailActivity.this);
			}
		});
	}

	private void reportPost() {
		// Captured now so the request uses the post shown when the dialog opened.
		final int postId = post.postId;
		App.showPositiveDialog(this, "", "Are you sure you want to report this post?", "YES", "CANCEL", new App.PositiveClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				EngagementApiClient client = RetrofitFactory.createIfV2Api(EngagementApiClient.class);
				client.reportContent(postId).enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
						try {
							String resString = response.body().string();
							// The result is unused, and anything it throws goes to the catch.
							new ServerResponse(resString);
							JSONObject o = new JSONObject(resString);
							// The server returns the updated post. Replacing post lets the menu
							// show its reported state.
							postJson = o.getJSONObject("response").toString();
							post = new BoardPost(new JSONObject(postJson));
							invalidateOptionsMenu();
						} catch (Exception e) {
							App.showToast("Error, " + e.getMessage());
						}
					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						App.showToast("Error " + t.getMessage());
					}
				});
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 11 matches the edit launch in onOptionsItemSelected.
		if (requestCode == 11 && RESULT_OK == resultCode) {
			try {
				postJson = data.getStringExtra("post_json");
				populateViews();
			} catch (Exception e) {
				App.showErrorToast("Error", this);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (post == null) {
			// No menu is shown until a post has been parsed.
			return false;
		}
		if (post.author != null && post.author.id == App.getUserId(this)) {
			getMenuInflater().inflate(R.menu.activity_post_detail, menu);
		} else {
			getMenuInflater().inflate(R.menu.post_report_popup_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_post_edit:
				CreatePostActivity_.createBuilder(this)
						.postJson(postJson)
						.startForResult(11);
				break;
			case R.id.menu_post_delete:
				confirmDeletePost();
				break;
			case R.id.menu_post_report:
				reportPost();
				break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Assumes post is set. Only non-authors get the report item.
		if (post.author != null && post.author.id != App.getUserId(this)) {
			// only report option
			MenuItem reportMenuItem = menu.findItem(R.id.menu_post_report);
			// An already-reported post gets a disabled item titled "Reported" in red.
			if (post.isReported()) {
				SpannableString s = new SpannableString("Reported");
				s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
				reportMenuItem.setEnabled(false).setTitle(s);
			} else {
				reportMenuItem.setTitle("Report Content");
			}
		}
		return true;
	}

	void addComment2() {
		// Only a truly empty field is rejected, so whitespace passes.
		if (commentInput.getText().toString().isEmpty()) {
			App.showErrorToast("Please enter text", PostDetailActivity.this);
			return;
		}
		loadingDialog = ProgressDialog.show(PostDetailActivity.this, "", "Please wait", true);
		loadingDialog.show();
		EngagementApiClient client = RetrofitFactory.createIfV2Api(EngagementApiClient.class);
		client.addComment(post.postId, commentInput.getText().toString()).enqueue(new
				Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<
							ResponseBody> response) {
						try {
							JSONObject body = new JSONObject(response.body()
									.string());
							Comment comment = new Comment(body.getJSONObject("data"));
							// The new comment goes at the end of the list, after the load-more row
							// if one is present.
							feedItems.add(new PhysicianChoice(comment));
							feedAdapter.setItems(feedItems);
							commentInput.setText("");
							// Scrolls to the row just added.
							commentsList.smoothScrollToPosition(feedItems.size() - 1);
						} catch (Exception e) {
							App.showErrorToast("Error: " + e.getLocalizedMessage(), PostDetailActivity.this);
							e.printStackTrace();
						}
						if (loadingDialog != null) {
							loadingDialog.cancel();
						}

					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						App.showErrorToast("Fail: " + t.getLocalizedMessage(), PostDetailActivity.this);
						if (loadingDialog != null) {
							loadingDialog.cancel();
						}
					}
				});
	}

	@Override
	public void startActivity(Intent i) {
		// Only http and https view intents are redirected. Every other intent starts normally.
		if (TextUtils.equals(i.getAction(), Intent.ACTION_VIEW) && i.getData() != null) {
			if (i.getData().getScheme().equals("http") || i.getData().getScheme().equals("https")) {
				new WebViewActivity.WebViewBuilder(this).open(i.getDataString());
				return;
			}
		}
		super.startActivity(i);
	}

	void populateViews() {
		// Restarts paging and the row list, so a reload after an edit begins from the first page.
		commentsOffset = -1;
		feedItems = new ArrayList<>();
		try {
			post = new BoardPost(new JSONObject(postJson));
			feedItems.add(new PhysicianChoice(post));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Closes the screen when the first parse fails or the post has no id.
		if (post == null || post.postId == 0) {
			App.showErrorToast("Error", this);
			finish();
			return;
		}
		post.markRead();
		if (post.allowVoting) {
			loadComments();
			// focusComment decides whether the comment field starts focused.
			if (focusComment) {
				commentInput.setFocusableInTouchMode(true);
				commentInput.requestFocus();

			} else {
				commentInput.clearFocus();
			}
		} else {
			// Posts without voting hide the comment input entirely.
			commentBox.setVisibility(View.GONE);
		}

		setTitle(post.title);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		commentsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		// The decoration count guards against adding a second divider and listener when
		// populateViews runs again.
		if (commentsList.getItemDecorationCount() == 0) {
			commentsList.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.VERTICAL));
			commentsList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					// keep the latest comment visible when the keyboard shrinks the list
					if (bottom < oldBottom) {
						commentsList.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (feedAdapter != null && feedAdapter.getItemCount() > 0) {
									commentsList.smoothScrollToPosition(feedAdapter.getItemCount() - 1);
								}
							}
						}, 100);
					}
				}
			});
		}
		// A new adapter is built on each populate, around the freshly built list.
		feedAdapter = new PostFeedAdapter(this, feedItems);
		commentsList.setAdapter(feedAdapter);
	}
}
