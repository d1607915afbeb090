/*
 * Lists the users saved in the local database in a RecyclerView, each row showing its physician.
 * It offers three exits: switch to a row's user, go to login, or wipe all users. reload prepares
 * the list and loading state and then loads synchronously through userDao, and showUsers swaps the
 * spinner for either the list or the empty view. The reset path runs a UserRemovalTask, broadcasts
 * a local reset action and then returns to login. userDao and the view fields are read here but
 * not assigned in this class, so they must be set before reload runs.
 */
package com.rennotia.practiceunite;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.User;
import com.rennotia.practiceunite.util.AuthUtil;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

/**
 * The users stored on this device. Tapping one opens its PIN screen to switch to it; the link
 * goes to the login screen for another user; reset removes every stored user.
 */
public class BaseListActivity extends AppCompatActivity {

    Dao<User, Integer> userDao;

    RecyclerView userList;

    ViewGroup emptyView;

    ProgressBar loadingBar;

    TextView linkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots of this window and hides its contents in the recent-apps
        // view while the app setting is on.
        if (App.isScreenshotSecurityEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    void reload() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A new LinearLayoutManager on each reload gives a vertical list; the adapter is attached
        // later by showUsers.
        userList.setLayoutManager(new LinearLayoutManager(this));
        // The empty view is hidden and the spinner shown until showUsers decides between the list
        // and the empty view.
        emptyView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        loadUsers();
    }

    protected void loadUsers() {
        // Starts as an empty list so a failed query still reaches showUsers, which then shows the
        // empty view instead of leaving the spinner up.
        List<User> users = new ArrayList<>();
        try {
            users = userDao.queryForAll();
        } catch (Exception e) {
            App.reportError("UsersActivity", e, "Error loading stored users");
        }
        showUsers(users);
    }

    protected void showUsers(List<User> users) {
        // Skips all view updates once the activity is finishing, for example after goToLogin has
        // called finish.
        if (isFinishing()) {
            return;
        }
        loadingBar.setVisibility(View.GONE);
        // Example: zero stored users shows the empty view over an empty adapter; three users hide
        // it and bind three rows.
        emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter is built on every load rather than updating the previous list in place.
        userList.setAdapter(new StoredUsersAdapter(users));
    }

    void goBack() {
        onBackPressed();
    }

    void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing LoginActivity instead of
        // stacking another copy, and finish removes this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    void showResetDialog() {
        App.showPositiveDialog(this, "Reset", "All users stored on this device will be removed.", "Reset", "Cancel", new App.PositiveClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The anonymous subclass only hooks the start and finish of the removal; the
                // removal work itself lives in AuthUtil.
                new AuthUtil.UserRemovalTask(BaseListActivity.this) {
                    @Override
                    protected void onTaskStarted() {
                        loadingBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected void onTaskDone() {
                        // LoginActivity clears its organization choice on this broadcast.
                        LocalBroadcastManager.getInstance(BaseListActivity.this).sendBroadcast(new Intent(LoginActivity.usersListResetAction));
                        // Leaves for the login screen once removal is done, since no stored user
                        // remains to list.
                        goToLogin();
                    }
                }.execute(new AuthUtil.UserRemovalTask.ResetAppRequest());
            }
        });
    }

    /**
     * Opens the PIN screen that LoginActivity opens for a stored user.
     */
    void switchToUser(User user) {
        // The PIN screen chosen depends on whether password digits are configured; both receive
        // LOGIN_EXISTING_USER and the row's user id.
        if (App.hasPasswordDigitsConfigured()) {
            EnterLocalPasswordActivity_.intentBuilder(this).loginMode(EnterPasswordActivity.LoginMode.LOGIN_EXISTING_USER).userId(user.id).start();
        } else {
            EnterPasswordActivity_.intentBuilder(this).loginMode(EnterPasswordActivity2.LoginMode.LOGIN_EXISTING_USER).userId(user.id).start();
        }
    }

    private class StoredUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<User> users;

        StoredUsersAdapter(List<User> users) {
            this.users = users;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The platform's one-line list item layout provides the text1 TextView that
            // onBindViewHolder fills.
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final User user = users.get(position);
            TextView nameView = (TextView) holder.itemView.findViewById(android.R.id.text1);
            // A user without a physician gets a blank row instead of a NullPointerException.
            nameView.setText(user.getPhysician() != null ? user.getPhysician().toString() : "");
            // The click listener is set again on every bind because rows are recycled; the
            // captured user is the one at this position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchToUser(user);
                }
            });
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }
}
