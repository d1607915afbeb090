/*
 * Shows a RecyclerView list of physicians, each row with a name, a thumbnail, a presence icon and
 * either a follow or an unfollow button. The adapter keeps its own copy of the PhysicianSelection
 * list. onBindViewHolder reads that copy by position to fill a row, and UserViewHolder.onClick
 * reads it again at click time to route taps. Button taps reach the UserActionListener as
 * physician ids, while a tap on the row opens a popup menu that starts the profile or wall screen.
 * Callers change rows through removeItem and updateItem, which edit the copy and send the matching
 * notify call.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.PhysicianProfile_;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.UserWallActivity_;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.views.PhysicianSelection;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {

    Context context;
    /**
     * Filled from a new ArrayList in the constructor, so later changes to the caller's list do not
     * reach this adapter; rows change only through removeItem and updateItem.
     */
    List<PhysicianSelection> users;
    com.nostra13.universalimageloader.core.DisplayImageOptions imageLoader;
    String accessToken;
    private ListMode mode;
    private UserActionListener listener;
    /**
     * Resource format string that onBindViewHolder fills with accessToken, the physician id and
     * the image name, in that order.
     */
    String thumbUrlFormat;

    /**
     * FOLLOWERS picks the follow or the unfollow button per row from the selection flag; FOLLOWING
     * always shows unfollow.
     */
    public enum ListMode {
        FOLLOWING, FOLLOWERS;
    }

    public interface UserActionListener {
        void followUser(int physicianId);
        void unfollowUser2(int physicianId);
    }

    public UserListAdapter(Context context, List<PhysicianSelection> users, ListMode mode, UserActionListener listener) {
        this.context = context;
        this.users = new ArrayList<>(users);
        this.imageLoader = ImageOptions.selfiePlaceholderOptions();
        // accessToken holds the value of App.getServerUrl() and is used only as the first argument
        // of thumbUrlFormat.
        this.accessToken = App.getServerUrl();
        this.mode = mode;
        thumbUrlFormat = this.context.getString(R.string.selfie_thumb_url);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(UserListAdapter.UserViewHolder holder, int position) {
        PhysicianSelection selection = users.get(position);
        Physician physician = selection.getPhysician();
        if ( null != physician) {
            holder.nameView.setText(physician.toString());

            String profileImage = null;

            // A thumbnail URL is built only for a positive id with a non-empty image name; an id
            // of 0 or an empty image name falls through to the placeholder.
            if ( physician.id > 0 && null != physician.image && physician.image.length() > 0) {
                profileImage = String.format(thumbUrlFormat, accessToken, physician.id, physician.image);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(profileImage, holder.profileImageView, imageLoader);
            } else {
                // Holders are recycled, so a load started for an earlier row on this view is
                // cancelled first; otherwise it could finish later and replace the placeholder.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(holder.profileImageView);
                holder.profileImageView.setImageResource(R.drawable.ic_selfie_placeholder);
            }

            holder.presenceIndicator.setImageBitmap(physician.getPresence().bitmap);

            // In FOLLOWERS mode, isSelected() true shows unfollow and false shows follow.
            if ( mode == ListMode.FOLLOWERS) {
                if ( selection.isSelected()) {
                    holder.showUnfollowButton();
                } else {
                    holder.showFollowButton();
                }
            } else {
                holder.showUnfollowButton();
            }
        } else {
            // With no physician, every view is cleared or hidden so a recycled holder does not
            // keep the previous row's image, presence icon or buttons.
            holder.nameView.setText("Unknown");
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(holder.profileImageView);
            holder.profileImageView.setImageBitmap(null);
            holder.presenceIndicator.setImageBitmap(null);
            holder.followButton.setVisibility(View.GONE);
            holder.unfollowButton.setVisibility(View.GONE);
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return new UserViewHolder(LayoutInflater.from(context).inflate(R.layout.user_view_holder, parent, false));
    }

    /**
     * The holder is the click listener for both buttons and the root layout, and onClick tells
     * them apart by view id.
     */
    class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView subtitleView;
        TextView detailView;
        TextView unfollowButton;
        TextView followButton;
        ViewGroup optionsContainer;
        ImageView profileImageView;
        ImageView presenceIndicator;
        ViewGroup rootLayout;

        public UserViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.text1);
            subtitleView = (TextView) itemView.findViewById(R.id.text2);
            detailView = (TextView) itemView.findViewById(R.id.text3);
            unfollowButton = (TextView) itemView.findViewById(R.id.unfollow_button);
            followButton = (TextView) itemView.findViewById(R.id.follow_button);
            optionsContainer = (ViewGroup) itemView.findViewById(R.id.options_container);
            profileImageView = (ImageView) itemView.findViewById(R.id.profile_image);
            presenceIndicator = (ImageView) itemView.findViewById(R.id.physician_presence_indicator);
            rootLayout = (ViewGroup) itemView.findViewById(R.id.root_layout);

            // These three views are hidden once when the holder is created, and binding never
            // shows them again.
            subtitleView.setVisibility(View.GONE);
            detailView.setVisibility(View.GONE);
            optionsContainer.setVisibility(View.GONE);
            unfollowButton.setOnClickListener(this);
            followButton.setOnClickListener(this);
            rootLayout.setOnClickListener(this);
        }

        private void showFollowButton() {
            unfollowButton.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }

        private void showUnfollowButton() {
            unfollowButton.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, not captured at bind time, so removals made
            // since binding are taken into account; NO_POSITION means the row is not currently
            // bound to adapter data.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            PhysicianSelection selection = users.get(position);
            final Physician physician = selection.getPhysician();
            if (null != physician) {
                // Rows without a positive id ignore every tap, so the "Unknown" rows, which have
                // no physician, and rows with id 0 open nothing and call no listener.
                if ( physician.id <= 0) {
                    return;
                }
                if ( v.getId() == R.id.root_layout) {
                    PopupMenu action_popup = new PopupMenu(context, v);
                    action_popup.inflate(R.menu.users_followers_popup);
                    action_popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.menu_view_profile) {
                                PhysicianProfile_.newProfileBuilder(context).physicianId(physician.id).start();
                            } else if (item.getItemId() == R.id.menu_user_wall) {
                                UserWallActivity_.newBuilder(context).userId(physician.id).start();
                            }

                            // Returning true reports every menu item as handled, including items
                            // that match neither id.
                            return true;
                        }
                    });
                    action_popup.show();
                } else if (v.getId() == R.id.unfollow_button) {
                    if (null != listener) {
                        listener.unfollowUser2(physician.id);
                    }
                } else if (v.getId() == R.id.follow_button) {
                    if (null != listener) {
                        listener.followUser(physician.id);
                    }
                }
            }
        }
    }

    /**
     * Out-of-range positions and a null list are ignored instead of throwing; notifyItemRemoved
     * updates only that row rather than the whole list.
     */
    public void removeItem(int position) {
        if ( null == users || position < 0 || position >= users.size() ) {
            return;
        }

        users.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Uses the same bounds check as removeItem, replaces the entry in place and rebinds only that
     * row.
     */
    public void updateItem(PhysicianSelection item, int position) {
        if ( null == users || position < 0 || position >= users.size() ) {
            return;
        }

        users.set(position, item);
        notifyItemChanged(position);
    }
}
