package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The feed, posts, comments, likes and follows under /if-v2/ (net/EngagementApiClient). Tables:
 * "boards" {id, hospital_id, name, type, allows_new_posts, allow_voting}; "posts" {id, hospital_id,
 * board_id (0: the author's own wall), physician_id, title, content, url, open_graph_data,
 * created_at}, with the server's own "_likes"
 * (ids of users who like it), "_views" and "_reports" (user id to time); "comments" {id, post_id,
 * parent_id, physician_id, text, created_at}; "follows" {id, follower_id, followed_id}.
 *
 * Shapes, as the app reads them: the feed, the boards and the follow lists are bare JSON arrays;
 * createPost and editPost answer a bare post (CreatePostActivity hands the raw body on as the post
 * JSON); the wall is a bare {followers, following, posts}; likes and new comments come back under
 * "data", a comment page as {data, offset} (offset 0 = no more); report answers the post under
 * "response"; following/{id} and followOrUnfollow/{id} answer "1" or "0" under "response".
 * A post is sent as models/BoardPost reads it (user, boardId, boardName, cmtCnt, upVotes, views,
 * myvote, viewed_at, reported_at, created_at as yyyy-MM-dd'T'HH:mm:ss) and a comment as Comment
 * reads it (author_id, parent_id, cmts).
 */
final class EngagementApi {

    private static final int COMMENT_PAGE = 20;

    private EngagementApi() {
    }

    static void register(Router r) {
        r.post("/if-v2/feed", EngagementApi::feed);
        r.post("/if-v2/user/boards", EngagementApi::boards);
        r.post("/if-v2/user/wall", EngagementApi::wall);
        r.post("/if-v2/post/createPost", EngagementApi::createPost);
        r.post("/if-v2/post/editPost", EngagementApi::editPost);
        r.post("/if-v2/post/deletePost", EngagementApi::deletePost);
        r.post("/if-v2/post/report", EngagementApi::report);
        r.post("/if-v2/post/ogPreview", EngagementApi::ogPreview);
        r.post("/if-v2/post/{id}/markRead", EngagementApi::markRead);
        r.post("/if-v2/post/{id}/comments", EngagementApi::comments);
        r.post("/if-v2/post/{id}/addComment", EngagementApi::addComment);
        r.post("/if-v2/comment/{id}/delete", EngagementApi::deleteComment);
        r.post("/if-v2/comment/{id}/edit", EngagementApi::editComment);
        r.post("/if-v2/user/post/{id}/like", EngagementApi::like);
        r.post("/if-v2/user/following/{id}", EngagementApi::isFollowing);
        r.post("/if-v2/user/follow/{id}", req -> setFollow(req, true));
        r.post("/if-v2/user/unfollow/{id}", req -> setFollow(req, false));
        r.post("/if-v2/user/followOrUnfollow/{id}", EngagementApi::toggleFollow);
        r.post("/if-v2/user/followers", req -> followList(req, false));
        r.post("/if-v2/user/following", req -> followList(req, true));
    }

    // ---- feed and boards --------------------------------------------------------------------

    /** Form: limit, page (page number), boards (JSON id array text), keyword. Newest first. */
    private static Response feed(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int uid = uid(user);
        Set<Integer> boards = null;
        String boardsText = req.param("boards");
        if (boardsText != null && !boardsText.isEmpty()) {
            boards = new HashSet<>();
            try {
                for (JsonElement e : JsonParser.parseString(boardsText).getAsJsonArray()) boards.add(e.getAsInt());
            } catch (RuntimeException e) {
                throw new ApiError("Invalid boards");
            }
        }
        String keyword = req.param("keyword", "").trim().toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : postsOf(req.store, user)) {
            if (boards != null && !boards.contains(Store.intOf(p, "board_id", 0))) continue;
            if (!keyword.isEmpty() && !(text(p, "title") + " " + text(p, "content")).toLowerCase().contains(keyword)) continue;
            found.add(p);
        }
        int limit = req.intParam("limit", found.size());
        int from = req.intParam("page", 0) * limit;
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, from); i < found.size() && i < from + limit; i++) out.add(postJson(req.store, found.get(i), uid));
        return Response.json(200, out);
    }

    /** Form allows_new_posts: 1 = only boards that take new posts. */
    private static Response boards(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        boolean onlyOpen = req.intParam("allows_new_posts", 0) == 1;
        JsonArray out = new JsonArray();
        for (JsonObject b : req.store.forOrganisation("boards", orgId(req.store, user))) {
            if (onlyOpen && !Store.boolOf(b, "allows_new_posts")) continue;
            JsonObject o = new JsonObject();
            o.add("id", b.get("id"));
            o.add("name", b.get("name"));
            out.add(o);
        }
        return Response.json(200, out);
    }

    /** Form: limit, phy_id. The physician's posts, newest first, with the follow counts. */
    private static Response wall(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int phyId = req.intParam("phy_id", 0);
        int followers = 0, following = 0;
        for (JsonObject f : req.store.rows("follows")) {
            if (Store.intOf(f, "followed_id", 0) == phyId) followers++;
            if (Store.intOf(f, "follower_id", 0) == phyId) following++;
        }
        int limit = req.intParam("limit", Integer.MAX_VALUE);
        JsonArray posts = new JsonArray();
        for (JsonObject p : postsOf(req.store, user)) {
            if (Store.intOf(p, "physician_id", 0) == phyId && posts.size() < limit) posts.add(postJson(req.store, p, uid(user)));
        }
        JsonObject out = new JsonObject();
        out.addProperty("followers", followers);
        out.addProperty("following", following);
        out.add("posts", posts);
        return Response.json(200, out);
    }

    // ---- posts ------------------------------------------------------------------------------

    /** Form: title, content, url, board (0: "My wall", the user's own wall). Answers the new post, bare. */
    private static Response createPost(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int boardId = req.intParam("board", 0);
        JsonObject board = req.store.byId("boards", boardId);
        if (boardId != 0 && (board == null || Store.intOf(board, "hospital_id", orgId(req.store, user)) != orgId(req.store, user))) {
            throw new ApiError("Unknown board");
        }
        if (boardId != 0 && !Store.boolOf(board, "allows_new_posts")) throw new ApiError("This board does not take new posts");
        String title = req.param("title", "").trim();
        String content = req.param("content", "").trim();
        if (title.isEmpty() && content.isEmpty()) throw new ApiError("A post needs a title or content");
        JsonObject p = new JsonObject();
        p.addProperty("hospital_id", orgId(req.store, user));
        p.addProperty("board_id", boardId);
        p.addProperty("physician_id", uid(user));
        setText(p, req);
        req.store.insert("posts", p);
        return Response.json(200, postJson(req.store, p, uid(user)));
    }

    /** Form: postId and the fields to change (an omitted one stays). Answers the post, bare. */
    private static Response editPost(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject p = ownPost(req, user, req.intParam("postId", 0));
        setText(p, req);
        p.addProperty("updated_at", Store.now());
        return Response.json(200, postJson(req.store, p, uid(user)));
    }

    private static Response deletePost(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject p = ownPost(req, user, req.intParam("postId", 0));
        req.store.table("posts").remove(p);
        return Response.ok("ok");
    }

    private static Response report(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject p = visiblePost(req, user, req.intParam("postId", 0));
        userMap(p, "_reports").addProperty(String.valueOf(uid(user)), Store.now());
        return Response.ok(postJson(req.store, p, uid(user)));
    }

    /**
     * Form url. The stand-in reaches no other host, so the preview holds the URL itself and no
     * page title, description or image.
     */
    private static Response ogPreview(Request req) throws ApiError {
        req.requireUser();
        String url = req.param("url", "").trim();
        if (url.isEmpty()) throw new ApiError("No url");
        JsonObject out = new JsonObject();
        out.addProperty("request_completed_at", Store.now());
        out.add("data", openGraph(url));
        return Response.json(200, out);
    }

    private static Response markRead(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject p = visiblePost(req, user, Integer.parseInt(req.pathParam("id")));
        JsonObject views = userMap(p, "_views");
        if (!views.has(String.valueOf(uid(user)))) views.addProperty(String.valueOf(uid(user)), Store.now());
        return Response.ok("ok");
    }

    /** Form vote: 1 likes, 0 takes the like back. Answers the post under "data". */
    private static Response like(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject p = visiblePost(req, user, Integer.parseInt(req.pathParam("id")));
        if (!p.has("_likes")) p.add("_likes", new JsonArray());
        JsonArray likes = p.getAsJsonArray("_likes");
        likes.remove(new JsonPrimitive(uid(user)));
        if (req.intParam("vote", 0) == 1) likes.add(uid(user));
        return data(postJson(req.store, p, uid(user)));
    }

    // ---- comments ---------------------------------------------------------------------------

    /** Form offset. Oldest first, COMMENT_PAGE at a time; the next offset, or 0 at the end. */
    private static Response comments(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject p = visiblePost(req, user, Integer.parseInt(req.pathParam("id")));
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject c : req.store.rows("comments")) {
            if (Store.intOf(c, "post_id", 0) == Store.intOf(p, "id", 0) && Store.intOf(c, "parent_id", 0) == 0) all.add(c);
        }
        int offset = Math.max(0, req.intParam("offset", 0));
        JsonArray page = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + COMMENT_PAGE; i++) page.add(commentJson(req.store, all.get(i)));
        JsonObject out = new JsonObject();
        out.addProperty("request_completed_at", Store.now());
        out.add("data", page);
        out.addProperty("offset", offset + COMMENT_PAGE < all.size() ? offset + COMMENT_PAGE : 0);
        return Response.json(200, out);
    }

    /** Form text. Answers the new comment under "data". */
    private static Response addComment(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject p = visiblePost(req, user, Integer.parseInt(req.pathParam("id")));
        String text = req.param("text", "");
        if (text.trim().isEmpty()) throw new ApiError("Comment text is required");
        JsonObject c = new JsonObject();
        c.addProperty("post_id", Store.intOf(p, "id", 0));
        c.addProperty("parent_id", 0);
        c.addProperty("physician_id", uid(user));
        c.addProperty("text", text);
        req.store.insert("comments", c);
        return data(commentJson(req.store, c));
    }

    private static Response deleteComment(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject c = ownComment(req, user);
        req.store.table("comments").remove(c);
        return Response.ok("ok");
    }

    private static Response editComment(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        JsonObject c = ownComment(req, user);
        String text = req.param("text", "");
        if (text.trim().isEmpty()) throw new ApiError("Comment text is required");
        c.addProperty("text", text);
        c.addProperty("updated_at", Store.now());
        return data(commentJson(req.store, c));
    }

    // ---- follows ----------------------------------------------------------------------------

    private static Response isFollowing(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        return Response.ok(follow(req.store, uid(user), Integer.parseInt(req.pathParam("id"))) != null ? "1" : "0");
    }

    private static Response setFollow(Request req, boolean on) throws ApiError {
        JsonObject user = req.requireUser();
        int other = Integer.parseInt(req.pathParam("id"));
        applyFollow(req.store, user, other, on);
        return Response.ok(on ? "1" : "0");
    }

    private static Response toggleFollow(Request req) throws ApiError {
        JsonObject user = req.requireUser();
        int other = Integer.parseInt(req.pathParam("id"));
        boolean on = follow(req.store, uid(user), other) == null;
        applyFollow(req.store, user, other, on);
        return Response.ok(on ? "1" : "0");
    }

    /**
     * Form phyId (the signed-in user when absent). Followers: who follows phyId; following: whom
     * phyId follows. "following" says whether the signed-in user follows that person.
     */
    private static Response followList(Request req, boolean following) throws ApiError {
        JsonObject user = req.requireUser();
        int phyId = req.intParam("phyId", uid(user));
        JsonArray out = new JsonArray();
        for (JsonObject f : req.store.rows("follows")) {
            int other;
            if (following && Store.intOf(f, "follower_id", 0) == phyId) other = Store.intOf(f, "followed_id", 0);
            else if (!following && Store.intOf(f, "followed_id", 0) == phyId) other = Store.intOf(f, "follower_id", 0);
            else continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", other);
            o.addProperty("following", follow(req.store, uid(user), other) != null ? "1" : "0");
            out.add(o);
        }
        return Response.json(200, out);
    }

    private static void applyFollow(Store store, JsonObject user, int other, boolean on) throws ApiError {
        if (store.byId("physicians", other) == null) throw new ApiError("Unknown user");
        if (other == uid(user)) throw new ApiError("You cannot follow yourself");
        JsonObject f = follow(store, uid(user), other);
        if (on && f == null) {
            JsonObject row = new JsonObject();
            row.addProperty("follower_id", uid(user));
            row.addProperty("followed_id", other);
            store.insert("follows", row);
        } else if (!on && f != null) {
            store.table("follows").remove(f);
        }
    }

    private static JsonObject follow(Store store, int follower, int followed) {
        for (JsonObject f : store.rows("follows")) {
            if (Store.intOf(f, "follower_id", 0) == follower && Store.intOf(f, "followed_id", 0) == followed) return f;
        }
        return null;
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The posts of the user's organisation, newest first. */
    private static List<JsonObject> postsOf(Store store, JsonObject user) {
        List<JsonObject> out = new ArrayList<>(store.forOrganisation("posts", orgId(store, user)));
        out.sort((a, b) -> {
            int byDate = text(b, "created_at").compareTo(text(a, "created_at"));
            return byDate != 0 ? byDate : Store.intOf(b, "id", 0) - Store.intOf(a, "id", 0);
        });
        return out;
    }

    private static JsonObject visiblePost(Request req, JsonObject user, int id) throws ApiError {
        JsonObject p = req.store.byId("posts", id);
        if (p == null || Store.intOf(p, "hospital_id", orgId(req.store, user)) != orgId(req.store, user)) {
            throw new ApiError("Post not found");
        }
        return p;
    }

    private static JsonObject ownPost(Request req, JsonObject user, int id) throws ApiError {
        JsonObject p = visiblePost(req, user, id);
        if (Store.intOf(p, "physician_id", 0) != uid(user)) throw new ApiError("Only the author can change this post");
        return p;
    }

    private static JsonObject ownComment(Request req, JsonObject user) throws ApiError {
        JsonObject c = req.store.byId("comments", Integer.parseInt(req.pathParam("id")));
        if (c == null) throw new ApiError("Comment not found");
        if (Store.intOf(c, "physician_id", 0) != uid(user)) throw new ApiError("Only the author can change this comment");
        return c;
    }

    private static void setText(JsonObject p, Request req) {
        if (req.param("title") != null) p.addProperty("title", req.param("title"));
        if (req.param("content") != null) p.addProperty("content", req.param("content"));
        if (req.param("url") != null) {
            String url = req.param("url").trim();
            p.addProperty("url", url);
            if (url.isEmpty()) p.add("open_graph_data", null);
            else p.addProperty("open_graph_data", openGraph(url).toString());
        }
    }

    private static JsonObject openGraph(String url) {
        JsonObject og = new JsonObject();
        og.addProperty("ogUrl", url);
        og.add("ogTitle", null);
        og.add("ogDescription", null);
        return og;
    }

    static JsonObject postJson(Store store, JsonObject p, int uid) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.intOf(p, "id", 0));
        o.addProperty("title", text(p, "title"));
        o.addProperty("content", text(p, "content"));
        o.addProperty("url", text(p, "url"));
        o.addProperty("user", Store.intOf(p, "physician_id", 0));
        JsonObject board = store.byId("boards", Store.intOf(p, "board_id", 0));
        o.addProperty("boardId", Store.intOf(p, "board_id", 0));
        o.addProperty("boardName", board == null ? "" : text(board, "name"));
        // A wall post (no board row) is of type "wall" and takes votes.
        o.addProperty("boardType", board == null ? "wall" : text(board, "type"));
        o.addProperty("allowVoting", board == null || Store.boolOf(board, "allow_voting"));
        o.addProperty("created_at", text(p, "created_at").replace(' ', 'T'));
        JsonElement og = p.get("open_graph_data");
        o.add("open_graph_data", og == null ? null : og.deepCopy());
        int comments = 0;
        for (JsonObject c : store.rows("comments")) {
            if (Store.intOf(c, "post_id", 0) == Store.intOf(p, "id", 0)) comments++;
        }
        o.addProperty("cmtCnt", comments);
        JsonElement likes = p.get("_likes");
        o.addProperty("upVotes", likes != null && likes.isJsonArray() ? likes.getAsJsonArray().size() : 0);
        o.addProperty("myvote", Store.contains(likes, uid) ? 1 : 0);
        JsonObject views = p.has("_views") ? p.getAsJsonObject("_views") : new JsonObject();
        o.addProperty("views", views.size());
        o.add("viewed_at", views.has(String.valueOf(uid)) ? views.get(String.valueOf(uid)) : null);
        JsonObject reports = p.has("_reports") ? p.getAsJsonObject("_reports") : new JsonObject();
        o.add("reported_at", reports.has(String.valueOf(uid)) ? reports.get(String.valueOf(uid)) : null);
        return o;
    }

    private static JsonObject commentJson(Store store, JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.intOf(c, "id", 0));
        o.addProperty("text", text(c, "text"));
        o.addProperty("author_id", Store.intOf(c, "physician_id", 0));
        o.addProperty("parent_id", Store.intOf(c, "parent_id", 0));
        o.addProperty("created_at", text(c, "created_at").replace(' ', 'T'));
        int replies = 0;
        for (JsonObject r : store.rows("comments")) {
            if (Store.intOf(r, "parent_id", 0) == Store.intOf(c, "id", 0)) replies++;
        }
        o.addProperty("cmts", replies);
        return o;
    }

    private static Response data(JsonElement payload) {
        JsonObject out = new JsonObject();
        out.addProperty("request_completed_at", Store.now());
        out.add("data", payload);
        return Response.json(200, out);
    }

    private static JsonObject userMap(JsonObject row, String key) {
        if (!row.has(key) || !row.get(key).isJsonObject()) row.add(key, new JsonObject());
        return row.getAsJsonObject(key);
    }

    private static int uid(JsonObject user) {
        return Store.intOf(user, "physician_id", 0);
    }

    private static int orgId(Store store, JsonObject user) {
        return Store.intOf(store.organisationOf(user), "id", 0);
    }

    private static String text(JsonObject o, String key) {
        String s = Store.stringOf(o, key);
        return s == null ? "" : s;
    }
}
