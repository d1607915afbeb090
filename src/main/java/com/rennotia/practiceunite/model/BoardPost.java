/*
 * Turns one post object from a JSON response into a Serializable model, resolving its author from
 * the local database and reformatting its creation time for display. Count fields accept either
 * numbers or numeric strings. The content is rendered to a styled Spanned once and then reused.
 * markRead tells the server the post was viewed unless the current user wrote it.
 */
package com.rennotia.practiceunite.model;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.net.EngagementApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import okhttp3.ResponseBody;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BoardPost implements Serializable {
    public int postId;
    public String title;

    private String content;
    public Physician author;
    public String createdAt;
    public String reportedAt;
    public String viewedAt;
    public int boardId;
    public String boardName;

    /**
     * Filled lazily by getContentSpanned; content has no setter, so the cached value cannot go
     * stale.
     */
    private Spanned cachedSpanned = null;

    public int myVote;
    public int commentCount;
    public int upVotes;
    public int views;

    public boolean boardIsBoard; // "boardType" field
    public boolean allowVoting;

    public JSONObject openGraphData;

    public String rawJson;

    public BoardPost(JSONObject json) {
        rawJson = json.toString();

        // The id is required: a missing or non-numeric value gives text that parseInt rejects, so
        // the constructor throws NumberFormatException.
        postId = Integer.parseInt(json.optString("id"));
        title = json.optString("title");
        content = json.optString("content");
        // isNull covers both a missing key and JSON null, so these fields end up null rather than
        // holding the text null.
        viewedAt = json.isNull("viewed_at") ? null : json.optString("viewed_at");
        reportedAt = json.isNull("reported_at") ? null : json.optString("reported_at");
        boardId = json.optInt("boardId");
        boardName = json.optString("boardName");
        boardIsBoard = json.optString("boardType", "").equalsIgnoreCase("board");
        allowVoting = json.optBoolean("allowVoting", false);

        try {
            // Looks up the author by the user id in the local Physician table; a missing row and
            // an SQL error both end in the empty Physician below, so author is never null
            // afterwards.
            author = (Physician) App.getDatabaseHelper().getPhysicianDao().queryForId(json.optInt("user"));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (author == null) {
            author = new Physician();
        }

        try {
            // No time zone is set, so the server time is read in the device zone; kk takes hours 1
            // to 24. A time of 14:07:00 comes out as 02:07PM. On a parse error createdAt stays
            // null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss", Locale.getDefault());
            Date created = sdf.parse(json.optString("created_at"));
            createdAt = new SimpleDateFormat("MMM dd, hh:mma", Locale.getDefault()).format(created);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // optString returns the text null for a JSON null, which this skips; a missing key gives
        // an empty string, which the JSONObject parse rejects, leaving openGraphData null.
        if (json.optString("open_graph_data") != null && !json.optString("open_graph_data").equals("null")) {
            try {
                openGraphData = new JSONObject(json.optString("open_graph_data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Each count may arrive as a numeric string or an integer; any other type leaves the field
        // at 0, and a non-numeric string throws NumberFormatException out of the constructor.
        if (json.opt("cmtCnt") != null) {
            if (json.opt("cmtCnt") instanceof String && !json.optString("cmtCnt").isEmpty()) {
                commentCount = Integer.parseInt(json.optString("cmtCnt"));
            } else if (json.opt("cmtCnt") instanceof Integer) {
                commentCount = json.optInt("cmtCnt");
            }
        }

        if (json.opt("upVotes") != null) {
            if (json.opt("upVotes") instanceof String && !json.optString("upVotes").isEmpty()) {
                upVotes = Integer.parseInt(json.optString("upVotes"));
            } else if (json.opt("upVotes") instanceof Integer) {
                upVotes = json.optInt("upVotes");
            }
        }

        if (json.opt("views") != null) {
            if (json.opt("views") instanceof String && !json.optString("views").isEmpty()) {
                views = Integer.parseInt(json.optString("views"));
            } else if (json.opt("views") instanceof Integer) {
                views = json.optInt("views");
            }
        }

        if (json.opt("myvote") != null) {
            if (json.opt("myvote") instanceof String && !json.optString("myvote").isEmpty()) {
                myVote = Integer.parseInt(json.optString("myvote"));
            } else if (json.opt("myvote") instanceof Integer) {
                myVote = json.optInt("myvote");
            }
        }
    }

    public String getContent() {
        return content;
    }

    /**
     * A null content gives a fresh empty span that is not cached.
     */
    public Spanned getContentSpanned() {
        if (content == null)
            return new SpannableString("");

        // Newlines become br tags first because Html.fromHtml treats plain newlines as white
        // space.
        if (cachedSpanned == null)
            cachedSpanned = Html.fromHtml(content.replace("\n", "<br />"));

        return cachedSpanned;
    }

    public boolean isReported() {
        // True when reportedAt is neither null nor empty.
        return !TextUtils.isEmpty(reportedAt);
    }

    public void markRead() {
        // Posts written by the signed-in user are not marked read.
        if (author != null && author.id == App.getUserId(App.getAppContext()))
            return;

        // The request is sent asynchronously and both its success and failure are ignored, so a
        // failed mark is not retried.
        RetrofitFactory.createIfV2Api(EngagementApiClient.class).postMarkRead(this.postId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // do nothing
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // do nothing
            }
        });
    }
}
