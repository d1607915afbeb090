/*
 * Shows a feed of board posts in a RecyclerView and turns taps on a row into navigation, popup
 * menus and like requests. The adapter keeps its own copy of the post list: insertItem, removeItem
 * and updateItem change that copy and send the matching notify call, while setItems swaps the copy
 * without one. onBindViewHolder fills a PostViewHolder from one BoardPost. The holder's click
 * listeners look the post up again by adapter position when tapped. Delete, edit and report
 * choices are passed out through PostActionListener, while likes go to EngagementApiClient and the
 * reply replaces the post in place.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.rennotia.practiceunite.PhysicianProfile_;
import com.rennotia.practiceunite.PostDetailActivity_;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.UserWallActivity_;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.BoardPost;
import com.rennotia.practiceunite.net.EngagementApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.views.ExpandableTextView;
import com.rennotia.practiceunite.views.OpenGraphView;
import com.joanzapata.iconify.widget.IconTextView;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostFeedAdapter2 extends RecyclerView.Adapter<PostFeedAdapter2.PostViewHolder> {
    private Context context;
    private List<BoardPost> items;
    /**
     * Format pattern for author thumbnail URLs, filled in onBindViewHolder with currentUserKey,
     * the author id and the image name, in that order.
     */
    private String thumbUrl;
    /**
     * Holds App.getServerUrl() and fills the first slot of thumbUrl.
     */
    private String currentUserKey;
    /**
     * Like-button color when the current user's vote is 1.
     */
    private final int highlightColor;
    /**
     * Like-button color for any other vote value.
     */
    private final int grayColor;
    private PostActionListener listener;
    private final int currentUserId;
    /**
     * Avatar loading options that come from ImageOptions.selfiePlaceholderOptions().
     */
    private DisplayImageOptions imageOptions = ImageOptions.selfiePlaceholderOptions();

    public PostFeedAdapter2(Context context, List<BoardPost> items,
                            PostActionListener listener) {
        this.context = context;
        this.thumbUrl = context.getString(R.string.selfie_thumb_url);
        this.currentUserKey = App.getServerUrl();
        // A shallow copy, so adding or removing posts in the caller's list and in the adapter's
        // list do not affect each other.
        this.items = new ArrayList<>(items);
        this.highlightColor = ContextCompat.getColor(context, R.color.blue);
        this.grayColor = context.getResources().getColor(R.color.grey_700);
        this.currentUserId = App.getUserId(context);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    public void insertItem(BoardPost boardPost, int position) {
        // The position may equal the size to append; with 4 posts, position 4 adds the post at the
        // end and notifies row 4. Negative positions are ignored.
        if (items != null && position >= 0) {
            items.add(position, boardPost);
            notifyItemInserted(position);
        }
    }

    @Override
    public void onBindViewHolder(PostViewHolder holder, int position) {
        final BoardPost item = items.get(position);
        holder.title.setText(item.title);
        try {
            // Renders content as HTML with remote images fetched by HtmlHttpImageGetter; any
            // exception falls back to the pre-built Spanned content.
            holder.summary.setHtml(item.getContent(),
                    new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(holder.summary));
        } catch (Exception e) {
            holder.summary.setText(item.getContentSpanned());
        }
        holder.authorTimestamp.setText(
                context.getString(R.string.post_author_with_timestamp, item.author.toString(), item.createdAt));
        if (item.openGraphData != null) {
            holder.linkPreview.setVisibility(View.VISIBLE);
            holder.bindLinkPreview(item.openGraphData, item.postId);
        } else {
            holder.linkPreview.setVisibility(View.GONE);
        }

        // The board name is shown only for posts on a board with a non-empty name.
        if (item.boardIsBoard && !TextUtils.isEmpty(item.boardName)) {
            holder.boardName.setText(item.boardName);
            holder.boardName.setVisibility(View.VISIBLE);
        } else {
            holder.boardName.setVisibility(View.GONE);
        }

        // An author id of zero or less, or a missing image, gives the placeholder.
        // cancelDisplayTask first stops any load still running for a reused view, so that load
        // cannot overwrite the placeholder.
        if (item.author.id > 0 && item.author.image != null && item.author.image.length() > 0) {
            String url = String.format(thumbUrl, currentUserKey, item.author.id, item.author.image);
            ImageLoader.getInstance().displayImage(url, holder.profileImage, imageOptions);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holder.profileImage);
            holder.profileImage.setImageResource(R.drawable.ic_selfie_placeholder);
        }
        // The presence bitmap is set from the author on every bind.
        holder.presenceIndicator.setImageBitmap(item.author.getPresence().bitmap);

        // The options button is shown on every row; its click handler chooses which menu to offer.
        holder.optionsButton.setVisibility(View.VISIBLE);
        // Zero views hide the count with INVISIBLE, so the row keeps its space.
        if (item.views > 0) {
            holder.viewsCount.setText(context.getResources().
                    getQuantityString(R.plurals.post_views_count_text, item.views, item.views));
            holder.viewsCount.setVisibility(View.VISIBLE);
        } else {
            holder.viewsCount.setVisibility(View.INVISIBLE);
        }
        // With voting off, the whole action bar is removed (GONE) and both counts are hidden.
        if (item.allowVoting) {
            holder.actionsContainer.setVisibility(View.VISIBLE);
            // Both counts are made visible first because a reused holder may have hidden them;
            // each is hidden again below if its number is zero.
            holder.likesCount.setVisibility(View.VISIBLE);
            holder.commentsCount.setVisibility(View.VISIBLE);
            if (item.commentCount > 0) {
                holder.commentsCount.setText(context.getResources().
                        getQuantityString(R.plurals.post_comments_count_text, item.commentCount, item.commentCount));
            } else {
                holder.commentsCount.setVisibility(View.INVISIBLE);
            }
            if (item.upVotes > 0) {
                holder.likesCount.setText(context.getResources().
                        getQuantityString(R.plurals.post_likes_count_text, item.upVotes, item.upVotes));
            } else {
                holder.likesCount.setVisibility(View.INVISIBLE);
            }
            // Only myVote == 1 counts as liked; any other value gets the gray color.
            if (item.myVote == 1) {
                holder.likeButton.setTextColor(highlightColor);
            } else {
                holder.likeButton.setTextColor(grayColor);
            }
        } else {
            holder.actionsContainer.setVisibility(View.GONE);
            holder.likesCount.setVisibility(View.INVISIBLE);
            holder.commentsCount.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_feed_post, parent, false);
        return new PostViewHolder(view);
    }

    public void removeItem(int position) {
        if (position >= 0 && items != null && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setItems(List<BoardPost> items) {
        // Swaps in a copy of the list without any notify call, so the RecyclerView redraws only
        // when the caller notifies it.
        this.items = new ArrayList<>(items);
    }

    public void updateItem(BoardPost boardPost, int position) {
        // Positions outside the list are ignored.
        if (position >= 0 && items != null && position < items.size()) {
            items.set(position, boardPost);
            notifyItemChanged(position);
        }
    }

    /**
     * The holder is an inner class so its listeners can reach the adapter's items, context and
     * listener.
     */
    class PostViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage;
        ViewGroup postContainer;
        ImageView optionsButton;
        TextView title;
        ExpandableTextView summary;
        OpenGraphView linkPreview;
        TextView authorTimestamp;
        IconTextView likeButton;
        IconTextView likesCount;
        IconTextView commentsCount;
        IconTextView viewsCount;
        IconTextView commentsButton;
        ViewGroup actionsContainer;
        TextView boardName;
        ImageView presenceIndicator;

        PostViewHolder(View view) {
            super(view);
            profileImage = (ImageView) view.findViewById(R.id.profile_image);
            presenceIndicator = (ImageView) view.findViewById(R.id.physician_presence_indicator);
            title = (TextView) view.findViewById(R.id.post_title);
            summary = (ExpandableTextView) view.findViewById(R.id.summary);
            linkPreview = (OpenGraphView) view.findViewById(R.id.og_container);
            authorTimestamp = (TextView) view.findViewById(R.id.post_author_with_timestamp);
            postContainer = (ViewGroup) view.findViewById(R.id.post_container);
            optionsButton = (ImageView) view.findViewById(R.id.post_options_button);
            actionsContainer = (ViewGroup) view.findViewById(R.id.actions_container);
            boardName = (TextView) view.findViewById(R.id.post_board_name);
            likesCount = (IconTextView) view.findViewById(R.id.post_likes_count);
            viewsCount = (IconTextView) view.findViewById(R.id.post_views_count);
            commentsCount = (IconTextView) view.findViewById(R.id.post_comments_count);
            likeButton = (IconTextView) view.findViewById(R.id.like_post_button);
            commentsButton = (IconTextView) view.findViewById(R.id.comments_button);
            // The button labels are set in code from string resources.
            likeButton.setText(view.getContext().getString(R.string.post_like_button));
            commentsButton.setText(view.getContext().getString(R.string.post_comments_button));

            postContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder that is being removed has no position, so a tap on it does nothing.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Opens the detail screen with the post's raw JSON, with showComments false.
                    PostDetailActivity_.newPostDetailBuilder(context).showComments(false)
                            .postJson(items.get(getAdapterPosition()).rawJson).start();
                }
            });
            commentsCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same action as tapping the post body.
                    PostDetailActivity_.newPostDetailBuilder(context).showComments(false)
                            .postJson(items.get(getAdapterPosition()).rawJson).start();
                }
            });
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The post object is captured now so the reply can look it up again, even if
                    // rows have moved in the meantime.
                    final BoardPost boardPost = items.get(getAdapterPosition());
                    // A new API client is created for each tap.
                    EngagementApiClient apiClient = RetrofitFactory.createIfV2Api(EngagementApiClient.class);
                    // Toggle the current user's like on this post
                    apiClient.likeUnlikePost(boardPost.postId, boardPost.myVote == 1 ? 0 : 1)
                            .enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    // On failure the error is only printed and the row stays as it
                                    // was.
                                    t.printStackTrace();
                                }

                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    try {
                                        // An error reply carries no body; the resulting exception
                                        // lands in the catch below, and the row stays unchanged.
                                        String rawJson = response.body().string();
                                        JSONObject json = new JSONObject(rawJson);
                                        // The "data" object of the reply becomes the new post. It
                                        // replaces the liked post wherever that post sits when the
                                        // reply arrives, and is dropped if it is no longer listed.
                                        int pos = items.indexOf(boardPost);
                                        if (pos >= 0) {
                                            items.set(pos, new BoardPost(json.getJSONObject("data")));
                                            // Inside the Callback, this refers to the callback
                                            // object, so outerAdapter() is used to reach the
                                            // adapter.
                                            outerAdapter().notifyItemChanged(pos);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            });

            commentsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing opens when context is null.
                    if (context != null) {
                        PostDetailActivity_.newPostDetailBuilder(context)
                                .postJson(items.get(getAdapterPosition()).rawJson).showComments(true).start();
                    }
                }
            });

            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context != null) {
                        // The author is captured for the menu handler, which runs after the popup
                        // is shown.
                        final BoardPost post = items.get(getAdapterPosition());
                        if (post.author != null) {
                            PopupMenu popup = new PopupMenu(context, v);
                            popup.inflate(R.menu.users_followers_popup);

                            // The user-wall entry is hidden when CallHelper.hasNonBoardFeed()
                            // returns false.
                            if (!CallHelper.hasNonBoardFeed()){
                                popup.getMenu().findItem(R.id.menu_user_wall).setVisible(false);
                            }

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item.getItemId() == R.id.menu_view_profile) {
                                        PhysicianProfile_.newProfileBuilder(context).physicianId(post.author.id).start();
                                    } else if (item.getItemId() == R.id.menu_user_wall) {
                                        UserWallActivity_.newBuilder(context).userId(post.author.id).start();
                                    }
                                    // The click is consumed for any menu item, including ones this
                                    // handler does not match.
                                    return true;
                                }
                            });
                            popup.show();
                        }
                    }
                }
            });

            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BoardPost post = items.get(getAdapterPosition());
                    if (post.author == null) {
                        return;
                    }
                    // Uses the tapped view's context instead of the adapter's own context.
                    PopupMenu popup = new PopupMenu(v.getContext(), v);

                    // Own posts can be edited or deleted, other posts can only be reported
                    if (post.author.id == App.getUserId(App.getAppContext())) {
                        popup.getMenuInflater().inflate(R.menu.post_popup_menu, popup.getMenu());
                    } else {
                        popup.getMenuInflater().inflate(R.menu.post_report_popup_menu, popup.getMenu());

                        MenuItem mi = popup.getMenu().findItem(R.id.menu_post_report);
                        // A post that is already reported shows a red, disabled "Reported" entry,
                        // so it cannot be reported again.
                        if (post.isReported()) {
                            SpannableString s = new SpannableString("Reported");
                            // The color span covers the whole title, from 0 to its length.
                            s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
                            mi.setEnabled(false).setTitle(s);
                        } else {
                            mi.setTitle("Report Content");
                        }
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Without a listener the click is not consumed, and nothing happens.
                            if (listener == null) {
                                return false;
                            }
                            // The post id is taken from the post whose menu was opened.
                            int postId = post.postId;
                            // Unknown menu ids match no case and still return true.
                            switch (item.getItemId()) {
                                case R.id.menu_post_delete:
                                    listener.onDeletePost(postId);
                                    break;
                                case R.id.menu_post_edit:
                                    listener.onEditPost(postId);
                                    break;
                                case R.id.menu_post_report:
                                    listener.onReportPost(postId);
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }

        /**
         * Gives the anonymous classes in this holder a handle on the adapter, since this inside
         * them refers to the anonymous object.
         */
        final PostFeedAdapter2 outerAdapter() {
            return PostFeedAdapter2.this;
        }

        void bindLinkPreview(JSONObject ogData, int postId) {
            // Binding is skipped when the layout has no og_container view.
            if (linkPreview != null)
                linkPreview.setOpenGraphWithId(ogData, postId);
        }
    }

    /**
     * Gets the id of the post whose options menu was used.
     */
    public static interface PostActionListener {
        public void onDeletePost(int postId);

        public void onEditPost(int postId);

        public void onReportPost(int postId);
    }
}
