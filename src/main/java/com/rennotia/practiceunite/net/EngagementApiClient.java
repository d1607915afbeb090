package com.rennotia.practiceunite.net;

import g.c0;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Feed, post, comment and follow calls. The paths are relative and have no api.php/ prefix.
 */
public interface EngagementApiClient {

    /**
     * The offset argument is sent under the field name page.
     */
    @FormUrlEncoded
    @POST("feed")
    Call<c0> getFeed(@Field("limit") int limit, @Field("page") int offset);

    @FormUrlEncoded
    @POST("feed")
    Call<c0> getBoardFeed(@Field("boards") String boardIds, @Field("limit") int limit, @Field("page") int offset);

    @POST("post/{postId}/markRead")
    Call<c0> postMarkRead(@Path("postId") int postId);

    /**
     * Same feed endpoint as getFeed, but only keyword and boards are sent, with no limit or page.
     * A null argument omits its field.
     */
    @FormUrlEncoded
    @POST("feed")
    Call<c0> searchInFeed(@Field("keyword") String searchStr, @Field("boards") String boardIds);

    @FormUrlEncoded
    @POST("post/{postId}/comments")
    Call<c0> getPostComments(@Path("postId") int postId, @Field("offset") int offset);

    @FormUrlEncoded
    @POST("post/{postId}/addComment")
    Call<c0> addComment(@Path("postId") int postId, @Field("text") String text);

    /**
     * Same post/{id}/addComment route as addComment, with the comment id filling the id segment.
     */
    @FormUrlEncoded
    @POST("post/{commentId}/addComment")
    Call<c0> addSubComment(@Path("commentId") int commentId, @Field("text") String text);

    @POST("user/following/{userId}")
    Call<c0> checkIfFollowing(@Path("userId") int userId);

    @POST("user/follow/{userId}")
    Call<c0> followUser(@Path("userId") int userId);

    @POST("user/unfollow/{userId}")
    Call<c0> unfollowUser(@Path("userId") int userId);

    @POST("user/followOrUnfollow/{userId}")
    Call<c0> followOrUnfollowUser(@Path("userId") int userId);

    /**
     * Same path as getFollowersForUser, sent without the phyId field.
     */
    @POST("user/followers")
    Call<c0> getMyFollowers();

    @POST("user/following")
    Call<c0> getMyFollowing();

    @FormUrlEncoded
    @POST("user/followers")
    Call<c0> getFollowersForUser(@Field("phyId") int userId);

    @FormUrlEncoded
    @POST("user/following")
    Call<c0> getFollowingForUser(@Field("phyId") int userId);

    @FormUrlEncoded
    @POST("user/post/{postId}/like")
    Call<c0> likeUnlikePost(@Path("postId") int postId, @Field("vote") int vote);

    @POST("comment/{commentId}/delete")
    Call<c0> deleteComment(@Path("commentId") int commentId);

    @FormUrlEncoded
    @POST("comment/{commentId}/edit")
    Call<c0> editComment(@Path("commentId") int commentId, @Field("text") String text);

    @FormUrlEncoded
    @POST("post/deletePost")
    Call<c0> deletePost(@Field("postId") int postId);

    /**
     * A null title, content or url is left out of the form rather than sent empty.
     */
    @FormUrlEncoded
    @POST("post/editPost")
    Call<c0> editPost(@Field("postId") int postId, @Field("title") String title, @Field("content") String content, @Field("url") String url);

    @FormUrlEncoded
    @POST("boards/posts")
    Call<c0> getFeedForBoards(@Field("boards") String boards, @Field("limit") int limit, @Field("page") int page);

    @FormUrlEncoded
    @POST("user/boards")
    Call<c0> getBoards(@Field("allows_new_posts") int allowsNewPosts);

    @FormUrlEncoded
    @POST("user/wall")
    Call<c0> getWall(@Field("limit") int limit, @Field("phy_id") int phyId);

    @FormUrlEncoded
    @POST("post/createPost")
    Call<c0> createPost(@Field("title") String title, @Field("content") String content, @Field("url") String link_url, @Field("board") int boardId);

    @FormUrlEncoded
    @POST("post/ogPreview")
    Call<c0> getOg(@Field("url") String url);

    @FormUrlEncoded
    @POST("post/report")
    Call<c0> reportContent(@Field("postId") int postId);

    @POST("user/{userId}/who_to_follow")
    Call<c0> getWhoToFollow(@Path("userId") int userId);
}
