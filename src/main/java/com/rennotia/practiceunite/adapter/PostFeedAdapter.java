/*
 * Drives a RecyclerView list where each PhysicianChoice row is drawn as a board post, a comment, a
 * reply or a "load more" row, depending on which of its fields is set. getItemViewType picks a
 * numeric type from those fields, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder hands the row to that holder's bind. The holders share the adapter's items list
 * and context. Like and delete clicks call EngagementApiClient through Retrofit, then change items
 * in place and notify the adapter so the affected rows redraw. The load-more row casts context to
 * PostDetailActivity, so the adapter needs that activity as its context.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.PhysicianProfile_;
import com.rennotia.practiceunite.PostDetailActivity;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.UserWallActivity_;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.BoardPost;
import com.rennotia.practiceunite.model.Comment;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.EngagementApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.views.OpenGraphView;
import com.rennotia.practiceunite.views.PhysicianChoice;
import com.joanzapata.iconify.widget.IconTextView;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostFeedAdapter extends RecyclerView.Adapter<PostFeedAdapter.BaseViewHolder> {

    /**
     * Adapter-owned copy of the rows, replaced wholesale by setItems; holders index into it with
     * getAdapterPosition when a click or response arrives.
     */
    private List<PhysicianChoice> items;

    /**
     * Used to inflate layouts, resolve strings and plurals, and anchor popups and dialogs.
     */
    private Context context;

    /**
     * Resolved once in the constructor; blueColor marks a post the user has liked (myVote == 1),
     * and greyColor is used for any other vote state.
     */
    private final int blueColor;
    private final int greyColor;
    /**
     * Format string with three arguments, filled with sessionKey, the author id and the author
     * image to build comment thumbnail URLs.
     */
    private String thumbUrlFormat;
    private String sessionKey;
    /**
     * Common holder type; its bind does nothing, so rows that don't override it, such as the
     * load-more row, draw only their static layout.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * Placeholder display options used by CommentViewHolder when it loads author thumbnails.
         */
        com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = ImageOptions.selfiePlaceholderOptions();

        BaseViewHolder(View itemView) {
            super(itemView);
        }

        void bind(PhysicianChoice item) {

        }
    }
    /**
     * Looks up every post view by id and wires the author popup and the like toggle.
     * CommentViewHolder runs this same constructor on comment layouts, so the listeners are
     * attached only when findViewById returned a view.
     */
    class PostViewHolder extends BaseViewHolder {

        TextView boardName;
        ImageView profileImage, presenceIndicator;
        TextView titleView, authorView;
        HtmlTextView summaryView;
        OpenGraphView ogContainer;
        private final IconTextView likesCount, viewsCount, commentsCount;
        IconTextView likesButton, timestampView;
        ViewGroup userContainer, actionsContainer;
        ProgressBar progressBar;

        PostViewHolder(View itemView) {
            super(itemView);

            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            presenceIndicator = (ImageView) itemView.findViewById(R.id.physician_presence_indicator);
            titleView = (TextView) itemView.findViewById(R.id.post_title);
            summaryView = (HtmlTextView) itemView.findViewById(R.id.summary);
            progressBar = (ProgressBar) itemView.findViewById(R.id.og_progress);
            ogContainer = (OpenGraphView) itemView.findViewById(R.id.og_container);
            likesButton = (IconTextView) itemView.findViewById(R.id.post_likes_btn);
            authorView = (TextView) itemView.findViewById(R.id.post_author);
            timestampView = (IconTextView) itemView.findViewById(R.id.post_timestamp);
            userContainer = (ViewGroup) itemView.findViewById(R.id.user_container);
            actionsContainer = (ViewGroup) itemView.findViewById(R.id.actions_container);
            likesCount = (IconTextView) itemView.findViewById(R.id.post_likes_count);
            viewsCount = (IconTextView) itemView.findViewById(R.id.post_views_count);
            commentsCount =(IconTextView) itemView.findViewById(R.id.post_comments_count);
            boardName = (TextView) itemView.findViewById(R.id.post_board_name);

            if(userContainer != null) {
                userContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The row is read when the click happens rather than captured at bind
                        // time, so a recycled holder acts on the post it shows now.
                        PhysicianChoice choice = items.get(getAdapterPosition());
                        BoardPost post = choice.physician;

                        if(post == null || post.author == null) {
                            return;
                        }
                        // Anchored to the tapped author area; both menu entries open a screen for
                        // the same author id, either the profile or the user's wall.
                        PopupMenu popup = new PopupMenu(context,
                                v);
                        popup.inflate(R.menu.users_followers_popup);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if(item.getItemId() == R.id.menu_view_profile) {
                                    PhysicianProfile_.newProfileBuilder(context)
                                            .physicianId(choice.physician.author.id)
                                            .start();

                                } else if (item.getItemId() == R.id.menu_user_wall) {
                                    UserWallActivity_.newBuilder(context)
                                            .userId(choice.physician.author.id)
                                            .start();
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            }

            if(likesButton != null) {
                likesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final BoardPost post = items.get(getAdapterPosition()).physician;

                        if(post == null) { return; }

                        // Sends the opposite of the current vote: myVote 1 sends 0 (unlike), and
                        // any other value sends 1 (like).
                        RetrofitFactory.createIfV2Api(EngagementApiClient.class)
                                .likeUnlikePost(post.postId, post.myVote == 1 ? 0 : 1)
                                .enqueue(new Callback<ResponseBody>() {
                                    // A failed call is only logged; the row keeps its old counts
                                    // and colour.
                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        t.printStackTrace();
                                    }

                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        // Replaces the row's BoardPost with the server's "data"
                                        // object and rebinds, so the like count and button colour
                                        // follow the server. A null body or a missing "data" key
                                        // throws inside the try and is only logged.
                                        try {
                                            String str = response.body().string();
                                            JSONObject json = new JSONObject(str);
                                            PhysicianChoice choice = items.get(getAdapterPosition());
                                            choice.physician = new BoardPost(json.getJSONObject("data"));
                                            items.set(getAdapterPosition(), choice);
                                            getOuter().notifyItemChanged(getAdapterPosition());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }
                });
            }

        }

        /**
         * Lets the anonymous Callback reach the enclosing adapter's notifyItemChanged.
         */
        final PostFeedAdapter getOuter() {
            return PostFeedAdapter.this;
        }

        @Override
        void bind(PhysicianChoice choice) {

            BoardPost post = choice.physician;

            // Without a post, only the title is set and bind returns; the other views keep
            // whatever they held before.
            if(post == null) {
                titleView.setText("Error. No Content found.");
                return;
            }

            titleView.setText(post.title);
            // HtmlHttpImageGetter fetches images referenced in the post HTML into the summary
            // view.
            summaryView.setHtml(post.getContent(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(summaryView));
            authorView.setText(context.getString(
                    R.string.post_author_with_timestamp, post.author.toString(), post.createdAt
            ));

            // The board label shows only for a real board with a non-empty name; otherwise it is
            // GONE, so it takes no space.
            if(post.boardIsBoard && !TextUtils.isEmpty(post.boardName)) {
                boardName.setText(post.boardName);
                boardName.setVisibility(View.VISIBLE);
            }
            else {
                boardName.setVisibility(View.GONE);
            }


            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(post.author.getThumbImageUrl(),
                    profileImage, ImageOptions.selfiePlaceholderOptions());

            presenceIndicator.setImageBitmap(post.author.getPresence().bitmap);

            // The preview shows only when openGraphData has an "ogImage" object with a non-empty
            // "url". optString returns an empty string when the key is missing, and the length
            // check catches that case.
            if(post.openGraphData != null) {
                ogContainer.setVisibility(View.VISIBLE);
                JSONObject obj = post.openGraphData;
                JSONObject ogImage = obj.optJSONObject("ogImage");
                if(ogImage == null) {
                    ogContainer.setVisibility(View.GONE);
                }
                else {
                    String imgUrl = ogImage.optString("url");
                    if( imgUrl == null || imgUrl.length() <= 0 ) {
                        ogContainer.setVisibility(View.GONE);
                    } else {
                        bindOpenGraph(obj, post.postId);
                    }
                }
            }
            else {
                ogContainer.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the counter's space, so the neighbouring views
            // don't shift when views is 0.
            if(post.views > 0) {
                viewsCount.setText(context.getResources()
                        .getQuantityString(R.plurals.post_views_count_text, post.views, post.views));
                viewsCount.setVisibility(View.VISIBLE);
            }
            else {
                viewsCount.setVisibility(View.INVISIBLE);
            }
            // Both counters are set VISIBLE first, so a holder recycled from a zero-count row
            // shows them again. Each counter is then hidden again if its own count is 0; for
            // example, commentCount 0 with upVotes 3 shows only the likes text.
            if(post.allowVoting) {
                actionsContainer.setVisibility(View.VISIBLE);
                likesCount.setVisibility(View.VISIBLE);
                commentsCount.setVisibility(View.VISIBLE);
                if(post.commentCount > 0) {
                    commentsCount.setText(context.getResources()
                            .getQuantityString(R.plurals.post_comments_count_text, post.commentCount, post.commentCount));
                }
                else {
                    commentsCount.setVisibility(View.INVISIBLE);
                }
                if(post.upVotes > 0) {
                    likesCount.setText(context.getResources()
                            .getQuantityString(R.plurals.post_likes_count_text, post.upVotes, post.upVotes));
                }
                else {
                    likesCount.setVisibility(View.INVISIBLE);
                }
                // Only the colour of the like button shows the user's own vote.
                if(post.myVote == 1) {
                    likesButton.setTextColor(blueColor);
                } else {
                    likesButton.setTextColor(greyColor);
                }
            }
            else {
                // Without voting, the whole actions row collapses, and the two counters are hidden
                // as well.
                actionsContainer.setVisibility(View.GONE);
                likesCount.setVisibility(View.INVISIBLE);
                commentsCount.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Passes the post id along with the data so OpenGraphView can tie the preview to its post.
         */
        void bindOpenGraph(JSONObject openGraphData, int postId) {

            if(ogContainer != null) {
                ogContainer.setOpenGraphWithId(openGraphData, postId);
            }
        }
    }

    /**
     * Tapping the row asks the hosting PostDetailActivity to fetch more comments; a context of any
     * other type fails the cast.
     */
    private class LoadMoreViewHolder extends BaseViewHolder {

        LoadMoreViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((PostDetailActivity) context).loadComments();

                }
            });
        }
    }

    /**
     * Extends PostViewHolder to reuse its profileImage and presenceIndicator lookups, but
     * overrides bind so only the row's Comment is drawn.
     */
    private class CommentViewHolder extends PostViewHolder {

        TextView commentText;
        TextView commentAuthor;
        TextView commentTime;
        TextView deleteButton;

        CommentViewHolder(View itemView) {
            super(itemView);

            commentText = (TextView) itemView.findViewById(R.id.comment_text);
            commentAuthor = (TextView) itemView.findViewById(R.id.comment_author_name);
            commentTime = (TextView) itemView.findViewById(R.id.comment_timestamp);
            deleteButton = (TextView) itemView.findViewById(R.id.comment_delete_btn);
        }

        @Override
        void bind(PhysicianChoice choice) {
            // For a null comment, only the text is cleared; author, image and time keep their
            // earlier values.
            Comment comment = choice.item;

            if (comment == null) {
                commentText.setText("");
            } else {
                commentText.setText(comment.text);
                commentAuthor.setText(choice.item.author != null ? choice.item.author.toString() : "");
                // With an author, the URL is thumbUrlFormat filled with sessionKey, the author id
                // and the image. Without one, a null URL is passed, so imageOptions supplies the
                // placeholder.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(choice.item.author != null ? String.format(thumbUrlFormat, sessionKey,
                        choice.item.author.id, choice.item.author.image) : null, profileImage, imageOptions);
                presenceIndicator.setImageBitmap(choice.item.author != null ? choice.item.author.getPresence().bitmap : null);
                commentTime.setText(choice.item.createdAt);
                Physician author = choice.item.author;
                // The delete button shows only for comments whose author id equals the signed-in
                // user's id from App.getUserId; a comment with no author also hides it.
                if (author == null || author.id != App.getUserId(App.getAppContext())) {
                    deleteButton.setVisibility(View.GONE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                }
                // Re-attached on each bind; the comment id is read from items only when the user
                // confirms.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The delete request is sent only after the user confirms with "Delete";
                        // "Cancel" sends nothing.
                        App.showPositiveDialog(context, "Delete the comment", "Are you sure?",
                                "Delete", "Cancel", new App.PositiveClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        RetrofitFactory
                                                .createIfV2Api(EngagementApiClient.class)
                                                .deleteComment(items.get(getAdapterPosition()).item.id)
                                                .enqueue(new Callback<ResponseBody>() {
                                                    @Override
                                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                        App.showErrorToast("Error: " + t.getLocalizedMessage(), context);
                                                    }

                                                    @Override
                                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                        // A non-2xx reply only shows a toast with the HTTP
                                                        // code; the comment stays in the list.
                                                        if(!response.isSuccessful()) {
                                                            App.showErrorToast("Error: " + response.code(), context);
                                                            return;
                                                        }
                                                        // The row is removed from items before the header
                                                        // count changes, so the removal and the count stay
                                                        // in step. For example, a post showing 3 comments
                                                        // drops to 2 and is rebound; a count already at 0 is
                                                        // left alone.
                                                        items.remove(getAdapterPosition());
                                                        // The post at the top shows the comment count
                                                        if(items.get(0).physician != null && items.get(0).physician.commentCount > 0) {
                                                            items.get(0).physician.commentCount--;
                                                            notifyItemChanged(0);
                                                        }
                                                        // Notifies the removal through the enclosing
                                                        // adapter, which the anonymous Callback reaches via
                                                        // getOwnerAdapter.
                                                        getOwnerAdapter().notifyItemRemoved(getAdapterPosition());
                                                    }
                                                });
                                    }
                                }).show();


                    }
                });
            }
        }

        /**
         * Gives the nested anonymous Callback a direct reference to the enclosing adapter.
         */
        final PostFeedAdapter getOwnerAdapter() {
            return PostFeedAdapter.this;
        }
    }

    /**
     * Copies the given list, so later changes to the caller's list don't reach the adapter until
     * setItems is called.
     */
    public PostFeedAdapter(Context context, List<PhysicianChoice> list) {
        super();
        this.context = context;
        this.blueColor = context.getResources().getColor(R.color.blue);
        this.greyColor = context.getResources().getColor(R.color.grey_700);
        this.thumbUrlFormat = context.getString(R.string.selfie_thumb_url);
        // Stored as sessionKey and used as the first argument when thumbnail URLs are formatted.
        this.sessionKey = App.getServerUrl();
        this.items = new ArrayList<>(list);
    }

    @Override
    public int getItemCount() {
        // A null items list counts as an empty list.
        return items != null ? items.size() : 0;
    }

    // 1: post, 2: comment, 3: reply, 4: load more
    @Override
    public int getItemViewType(int position) {
        // The checks run in order, so a row with a post is type 1 even if it also has a comment. A
        // comment with parentId 5 becomes type 3, while parentId 0 becomes type 2. A row with
        // neither a post, a comment nor flag gets -1.
        int type;
        if(items.get(position).physician != null) {
            type = 1;
        }
        else if(items.get(position).item != null) {
            if(items.get(position).item.parentId > 0) {
                type = 3;
            }
            else {
                type = 2;
            }
        }
        else if (items.get(position).flag) {
            type = 4;
        }
        else {
            type = -1;
        }
        return type;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Each holder's own bind override decides which fields of the row it reads.
        holder.bind(items.get(position));
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        BaseViewHolder holder = null;
        // Types 2 and 3 share CommentViewHolder and differ only in the layout they inflate.
        switch (viewType) {
            case 1:
                //post view
                view = LayoutInflater.from(context)
                        .inflate(R.layout.post_detail_view, parent, false);
                holder = new PostViewHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.post_comment_view, parent, false);
                holder = new CommentViewHolder(view);
                break;
            case 3:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.comment_reply_layout, parent, false);
                holder = new CommentViewHolder(view);
                break;
            case 4:
                view = LayoutInflater.from(context).inflate(R.layout.load_more_view_holder,
                        parent, false);
                holder = new LoadMoreViewHolder(view);
                break;
        }
        return holder;
    }

    /**
     * Copies the new list and redraws every row, because the old and new lists aren't compared.
     */
    public void setItems(List<PhysicianChoice> list) {
        items = new ArrayList<>(list);
        notifyDataSetChanged();
    }

}
