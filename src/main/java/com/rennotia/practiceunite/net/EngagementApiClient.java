/*
 * Declares a second Retrofit interface for posts, comments, boards and following. Nearly every
 * call is a POST whose arguments go either in the path or in a form body. Feed paging is driven by
 * a limit and a page number. Each Call returns the raw body for the caller to parse.
 */
package com.rennotia.practiceunite.net;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface EngagementApiClient {

    /**
     * The offset argument is sent under the form name page, so getFeed(20, 2) sends
     * limit=20&page=2.
     */
    @FormUrlEncoded
    @POST("feed")
    Call<ResponseBody> getFeed(@Field("limit") int limit, @Field("page") int offset);

    /**
     * This uses the same feed endpoint, with the board ids passed as one preformatted string
     * field.
     */
    @FormUrlEncoded
    @POST("feed")
    Call<ResponseBody> getBoardFeed(@Field("boards") String boardIds, @Field("limit") int limit, @Field("page") int offset);

    /**
     * With no field parameters, this POST goes out with an empty body.
     */
    @POST("post/{postId}/markRead")
    Call<ResponseBody> postMarkRead(@Path("postId") int postId);

    /**
     * This also hits feed, but sends a keyword and boards with no limit or page fields.
     */
    @FormUrlEncoded
    @POST("feed")
    Call<ResponseBody> searchInFeed(@Field("keyword") String searchStr, @Field("boards") String boardIds);

    /**
     * Unlike the feed calls, the paging value here is sent under the name offset.
     */
    @FormUrlEncoded
    @POST("post/{postId}/comments")
    Call<ResponseBody> getPostComments(@Path("postId") int postId, @Field("offset") int offset);

    @FormUrlEncoded
    @POST("post/{postId}/addComment")
    Call<ResponseBody> addComment(@Path("postId") int postId, @Field("text") String text);

    @FormUrlEncoded
    @POST("post/{commentId}/addComment")
    Call<ResponseBody> addSubComment(@Path("commentId") int commentId, @Field("text") String text);

    @POST("user/following/{userId}")
    Call<ResponseBody> checkIfFollowing(@Path("userId") int userId);

    @POST("user/follow/{userId}")
    Call<ResponseBody> followUser(@Path("userId") int userId);

    @POST("user/unfollow/{userId}")
    Call<ResponseBody> unfollowUser(@Path("userId") int userId);

    @POST("user/followOrUnfollow/{userId}")
    Call<ResponseBody> followOrUnfollowUser(@Path("userId") int userId);

    /**
     * This uses the same path as getFollowersForUser but omits phyId.
     */
    @POST("user/followers")
    Call<ResponseBody> getMyFollowers();

    @POST("user/following")
    Call<ResponseBody> getMyFollowing();

    @FormUrlEncoded
    @POST("user/followers")
    Call<ResponseBody> getFollowersForUser(@Field("phyId") int userId);

    @FormUrlEncoded
    @POST("user/following")
    Call<ResponseBody> getFollowingForUser(@Field("phyId") int userId);

    @FormUrlEncoded
    @POST("user/post/{postId}/like")
    Call<ResponseBody> likeUnlikePost(@Path("postId") int postId, @Field("vote") int vote);

    @POST("comment/{commentId}/delete")
    Call<ResponseBody> deleteComment(@Path("commentId") int commentId);

    @FormUrlEncoded
    @POST("comment/{commentId}/edit")
    Call<ResponseBody> editComment(@Path("commentId") int commentId, @Field("text") String text);

    @FormUrlEncoded
    @POST("post/deletePost")
    Call<ResponseBody> deletePost(@Field("postId") int postId);

    @FormUrlEncoded
    @POST("post/editPost")
    Call<ResponseBody> editPost(@Field("postId") int postId, @Field("title") String title, @Field("content") String content, @Field("url") String url);

    @FormUrlEncoded
    @POST("boards/posts")
    Call<ResponseBody> getFeedForBoards(@Field("boards") String boards, @Field("limit") int limit, @Field("page") int page);

    @FormUrlEncoded
    @POST("user/boards")
    Call<ResponseBody> getBoards(@Field("allows_new_posts") int allowsNewPosts);

    @FormUrlEncoded
    @POST("user/wall")
    Call<ResponseBody> getWall(@Field("limit") int limit, @Field("phy_id") int phyId);

    /**
     * The same null rule applies: a null link_url means no url field is sent.
     */
    @FormUrlEncoded
    @POST("post/createPost")
    Call<ResponseBody> createPost(@Field("title") String title, @Field("content") String content, @Field("url") String link_url, @Field("board") int boardId);

    @FormUrlEncoded
    @POST("post/ogPreview")
    Call<ResponseBody> getOg(@Field("url") String url);

    @FormUrlEncoded
    @POST("post/report")
    Call<ResponseBody> reportContent(@Field("postId") int postId);

    @POST("user/{userId}/who_to_follow")
    Call<ResponseBody> getWhoToFollow(@Path("userId") int userId);
}
