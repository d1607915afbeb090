/*
 * Drives the news, events, feedback, IT help, engagement feed, wall, post editor, board filter and
 * PDF signing screens under Robolectric against a test backend. Each test checks what a screen
 * shows and then what the server or the local database holds afterwards. Work that finishes off
 * the main thread is polled with waitFor instead of asserted at once. Some tests overwrite a local
 * row and sync again to prove the server kept the value. The feed(), comments() and pages()
 * helpers read back server state and PDF page counts.
 */
package com.rennotia.practiceunite;

import static com.rennotia.practiceunite.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.Event;
import com.rennotia.practiceunite.model.NewsItem;
import com.rennotia.practiceunite.model.SurveyQuestion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.rennotia.practiceunite.net.EngagementApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/** Issue 13: news, events, engagement feed and walls, posts, feedback, PDF, IT support. */
@RunWith(RobolectricTestRunner.class)
public class EngagementJobsTest {

    /**
     * Set again before every test by signIn; used to build intents and to grant permissions on the
     * shadow application.
     */
    private Application app;

    @After
    public void settle() throws Exception {
        // JUnit runs this after every test, whether it passed or failed.
        TestBackend.settle();
    }

    @Before
    public void signIn() throws Exception {
        // Each test gets a fresh Robolectric application, so the sign-in below is repeated for
        // every test; all later calls rely on that session.
        app = RuntimeEnvironment.getApplication();
        TestBackend.signIn(app, "AC1001");
    }

    @Test
    public void newsListOpensArticleAndSendsReadReceipt() throws Exception {
        Intent intent = NewsActivity_.intentBuilder(app).get();
        NewsActivity_ news = Robolectric.buildActivity(NewsActivity_.class, intent).setup().get();
        ListView list = news.getListView();
        // The adapter is filled asynchronously, so the test polls until exactly one news item is
        // listed before reading its row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("New cath lab opens", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // The badge is visible on the row while the article has not been opened yet.
        assertEquals(View.VISIBLE, row.findViewById(R.id.badgeTextView).getVisibility());

        // The click on row 0 must start NewsDetailsActivity_, and that intent is then used to
        // build the details screen.
        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsDetailsActivity_.class.getName(), details.getComponent().getClassName());
        Robolectric.buildActivity(NewsDetailsActivity_.class, details).setup();
        // Building the details screen triggers the read receipt; it lands as read_at on the local
        // row with id 1, so the test polls that row.
        waitFor(() -> App.getDatabaseHelper().getNewsItemDao().queryForId(1).read_at != null);

        // The server kept the receipt: the next sync brings read_at back.
        NewsItem item = App.getDatabaseHelper().getNewsItemDao().queryForId(1);
        // Clearing read_at locally and syncing proves the timestamp came from the server and not
        // only from the local write.
        item.read_at = null;
        App.getDatabaseHelper().getNewsItemDao().update(item);
        TestBackend.sync();
        assertNotNull(App.getDatabaseHelper().getNewsItemDao().queryForId(1).read_at);
    }

    @Test
    public void eventDetailsRsvpIsStoredAndSynced() throws Exception {
        EventsActivity_ events = Robolectric.buildActivity(EventsActivity_.class,
                EventsActivity_.intentBuilder(app).get()).setup().get();
        ListView list = events.getListView();
        // There is no waitFor here, so the single event must already be listed when setup returns.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(events).getNextStartedActivity();
        assertEquals(EventDetailsActivity_.class.getName(), details.getComponent().getClassName());

        EventDetailsActivity_ screen = Robolectric.buildActivity(EventDetailsActivity_.class, details).setup().get();
        assertEquals("Grand rounds", ((TextView) screen.findViewById(R.id.eventTitleTextView)).getText().toString());
        // Opening the details alone stamps viewed_at on event 1.
        waitFor(() -> App.getDatabaseHelper().getEventDao().queryForId(1).viewed_at != null);

        // The second RSVP checkbox maps to rsvp_status 1, as the next poll checks.
        CheckBox maybe = screen.findViewById(R.id.rsvp2CheckBox);
        maybe.performClick();
        waitFor(() -> App.getDatabaseHelper().getEventDao().queryForId(1).rsvp_status == 1);

        Event e = App.getDatabaseHelper().getEventDao().queryForId(1);
        // The status is overwritten locally with -1; the sync must bring back 1 from the server,
        // showing the RSVP was sent.
        e.rsvp_status = -1;
        App.getDatabaseHelper().getEventDao().update(e);
        TestBackend.sync();
        assertEquals(1, App.getDatabaseHelper().getEventDao().queryForId(1).rsvp_status);
    }

    @Test
    public void eventAddedToDeviceCalendar() throws Exception {
        // The permission is granted on the shadow application before the screen is built and the
        // button is clicked.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_CALENDAR);
        Event event = App.getDatabaseHelper().getEventDao().queryForId(1);
        EventDetailsActivity_ screen = Robolectric.buildActivity(EventDetailsActivity_.class,
                EventDetailsActivity_.intentBuilder(app).withEvent(event).get()).setup().get();
        screen.findViewById(R.id.addEventButton).performClick();
        // A calendar_id above 0 means a calendar entry id was stored on the local event row.
        assertTrue(App.getDatabaseHelper().getEventDao().queryForId(1).calendar_id > 0);
    }

    @Test
    public void feedbackAnswerIsSentAndEmptyAnswerRefused() throws Exception {
        FeedbackActivity_ screen = Robolectric.buildActivity(FeedbackActivity_.class,
                FeedbackActivity_.builder(app).get()).setup().get();
        RecyclerView list = screen.findViewById(R.id.feedback_views);
        // Layout gives the RecyclerView real child views; without it getChildAt returns null. A
        // height of 4000 leaves room for all three rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        assertEquals(3, list.getAdapter().getItemCount());
        // The scale question (id 3, oldest) answers within its 1..5 range.
        android.widget.SeekBar scale = list.getChildAt(2).findViewById(R.id.feedback_scale);
        // Progress is shown offset by one: progress 0 reads "selected: 1" and the bar's max reads
        // "selected: 5".
        scale.setProgress(0);
        assertEquals("selected: 1", ((TextView) list.getChildAt(2).findViewById(R.id.selected_progress)).getText().toString());
        scale.setProgress(scale.getMax());
        assertEquals("selected: 5", ((TextView) list.getChildAt(2).findViewById(R.id.selected_progress)).getText().toString());
        // newest first: the text question (id 2)
        View textRow = list.getChildAt(0);
        // Submitting with no answer must be refused with a toast and not sent.
        textRow.findViewById(R.id.feedback_submit).performClick();
        assertEquals("Please answer the question before submit", ShadowToast.getTextOfLatestToast());

        ((TextView) textRow.findViewById(R.id.answer_input)).setText("Better coffee");
        textRow.findViewById(R.id.feedback_submit).performClick();
        // A dialog is shown while the answer is sent; once it no longer shows, the submission has
        // finished.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // After the sync, answered_at on question 2 shows that the server recorded the answer.
        TestBackend.sync();
        SurveyQuestion answered = App.getDatabaseHelper().getSurveyQuestionDao().queryForId(2);
        assertNotNull(answered.answered_at);
    }

    @Test
    public void itHelpEmailsTheCio() {
        ITHelpActivity_ screen = Robolectric.buildActivity(ITHelpActivity_.class,
                ITHelpActivity_.intent(app).get()).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        // The help list has three entries; row 0 opens a confirmation dialog.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // Pressing the positive button queues the mail intent; idling the main looper lets it
        // start before the test reads it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertNotNull(mail);
        // The address may come in the mailto data or in the extras, so both are checked, and the
        // failure message prints both.
        assertTrue(String.valueOf(mail.getData()) + " " + mail.getExtras(),
                String.valueOf(mail.getData()).contains("it@riverside.example")
                        || String.valueOf(mail.getExtras()).contains("it@riverside.example"));
    }

    @Test
    public void demoSignatureEntryOpensSigningScreenOnADocument() {
        DemoComponentActivity_ screen = Robolectric.buildActivity(DemoComponentActivity_.class,
                DemoComponentActivity_.createBuilder(app).get()).setup().get();
        ListView list = screen.findViewById(R.id.mainList);
        // The demo list's first entry is the signature demo.
        assertEquals("Digital Signature", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(PdfViewerActivity_.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives its document as the serializable File extra "tempPdfFile", which
        // must hold exactly one page.
        assertEquals(1, pages((File) viewer.getSerializableExtra("tempPdfFile")));
    }

    @Test
    public void engagementFeedLikesOpensPostAndFilter() throws Exception {
        EngagementActivity_ screen = Robolectric.buildActivity(EngagementActivity_.class,
                EngagementActivity_.createBuilder(app).get()).setup().get();
        RecyclerView feed = screen.findViewById(R.id.feed_list);
        // The feed loads asynchronously; the test waits until the single "Welcome" post is listed.
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 1);
        // Layout is needed before getChildAt can return the row.
        feed.measure(0, 0);
        feed.layout(0, 0, 1000, 4000);
        View row = feed.getChildAt(0);
        assertEquals("Welcome", ((TextView) row.findViewById(R.id.post_title)).getText().toString());

        // The like is checked on the server through feed(): upVotes becomes 1 and myvote is 1 for
        // the signed-in user.
        row.findViewById(R.id.like_post_button).performClick();
        waitFor(() -> feed().getJSONObject(0).getInt("upVotes") == 1);
        assertEquals(1, feed().getJSONObject(0).getInt("myvote"));

        // Layout is run again before the row is read a second time, after the like changed the
        // list.
        feed.measure(0, 0);
        feed.layout(0, 0, 1000, 4000);
        feed.getChildAt(0).findViewById(R.id.comments_button).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(PostDetailActivity_.class.getName(), detail.getComponent().getClassName());
        // The post reaches PostDetailActivity_ as a JSON string under "postJson", so its id is
        // parsed back out of that string.
        assertEquals(1, new JSONObject(detail.getStringExtra("postJson")).getInt("id"));

        // clickMenuItem returns true only when the activity handled the item, here by starting the
        // filter screen.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_filter));
        Intent filter = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeedFilterActivity_.class.getName(), filter.getComponent().getClassName());
    }

    @Test
    public void postDetailAddsCommentAndRefusesEmptyOne() throws Exception {
        // The intent is built from the server's current first post, and the comments section is
        // shown.
        Intent intent = PostDetailActivity_.newPostDetailBuilder(app)
                .postJson(feed().getJSONObject(0).toString()).showComments(true).get();
        PostDetailActivity_ screen = Robolectric.buildActivity(PostDetailActivity_.class, intent).setup().get();
        // Opening another user's post marks it read for this user.
        waitFor(() -> !feed().getJSONObject(0).isNull("viewed_at"));
        EditText input = screen.findViewById(R.id.commentInput);
        // Sending with an empty input must only show a toast.
        screen.findViewById(R.id.sendButton).performClick();
        assertEquals("Please enter text", ShadowToast.getTextOfLatestToast());

        input.setText("Glad to be here");
        screen.findViewById(R.id.sendButton).performClick();
        waitFor(() -> comments().length() == 1);
        assertEquals("Glad to be here", comments().getJSONObject(0).getString("text"));
        // 101 is the same user id the follow test later queries as the signed-in user, so the
        // comment is attributed to that user.
        assertEquals(101, comments().getJSONObject(0).getInt("author_id"));
        // The post's comment counter on the server goes up with the new comment.
        assertEquals(1, feed().getJSONObject(0).getInt("cmtCnt"));
    }

    /** Edited by its author, a post with more than a page of comments shows again with its first page. */
    @Test
    public void editedPostShowsAgainWithFirstCommentPage() throws Exception {
        EngagementApiClient api = RetrofitFactory.createIfV2Api(EngagementApiClient.class);
        // A throwaway post is created through the API, so the 21 comments do not touch the shared
        // first post that other tests read.
        JSONObject post = new JSONObject(api.createPost("Rota", "Who swaps?", "", 0).execute().body().string());
        java.util.List<Integer> added = new java.util.ArrayList<>();
        // The finally block removes every comment added and the post, even when an assertion
        // fails, so feed() in later tests does not see them.
        try {
            // 21 comments is one more than a page of 20, which forces the "load more" row.
            for (int i = 1; i <= 21; i++) {
                // The new comment's id is read from the response's "data" object and kept for the
                // cleanup.
                added.add(new JSONObject(api.addComment(post.getInt("id"), "Me " + i).execute().body().string()).getJSONObject("data").getInt("id"));
            }
            PostDetailActivity_ screen = Robolectric.buildActivity(PostDetailActivity_.class,
                    PostDetailActivity_.newPostDetailBuilder(app).postJson(post.toString()).get()).setup().get();
            RecyclerView list = screen.findViewById(R.id.commentsList);
            // 22 items = 1 post header + 20 comments + 1 "load more" row; the 21st comment stays
            // off the first page.
            waitFor(() -> list.getAdapter().getItemCount() == 22); // the post, a page of 20, "load more"

            // The edit menu starts the editor; its intent is then used to build
            // CreatePostActivity_ directly.
            assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_post_edit));
            Intent edit = shadowOf(screen).getNextStartedActivity();
            CreatePostActivity_ editor = Robolectric.buildActivity(CreatePostActivity_.class, edit).setup().get();
            ((EditText) editor.findViewById(R.id.post_title_edittext)).setText("Rota swaps");
            editor.submitPost();
            waitFor(editor::isFinishing);
            // The editor's result is handed back to the detail screen by hand, because Robolectric
            // does not deliver results between activities built separately.
            shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
            // Settling lets the reload that the result starts finish before the count is checked.
            TestBackend.settle();
            // After the edit the list again holds the first page (22 items), not the 21 comments,
            // and the header shows the new title.
            assertEquals(22, list.getAdapter().getItemCount());
            list.measure(0, 0);
            list.layout(0, 0, 1000, 4000);
            assertEquals("Rota swaps", ((TextView) list.getChildAt(0).findViewById(R.id.post_title)).getText().toString());
        } finally {
            for (int id : added) api.deleteComment(id).execute();
            api.deletePost(post.getInt("id")).execute();
        }
    }

    @Test
    public void boardComponentShowsBoardAndStartsPostOnIt() throws Exception {
        // Board 1 with new posts allowed means the create-post menu item is offered.
        BoardComponentActivity_ board = Robolectric.buildActivity(BoardComponentActivity_.class,
                BoardComponentActivity_.builder(app).withTitle("Feed").withBoardId(1).withNewPostsAllowed(true).get())
                .setup().get();
        RecyclerView feed = board.findViewById(R.id.feed_list);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 1);
        assertTrue(shadowOf(board).clickMenuItem(R.id.menu_create_post));
        Intent create = shadowOf(board).getNextStartedActivity();
        assertEquals(CreatePostActivity_.class.getName(), create.getComponent().getClassName());
        // getIntExtra falls back to 0, so reading 1 proves the board id was forwarded.
        assertEquals(1, create.getIntExtra("boardId", 0));
    }

    @Test
    public void createPostOnChosenBoard() throws Exception {
        // As WallFragment's create_post menu starts it: no board preset, the user picks one.
        CreatePostActivity_ editor = Robolectric.buildActivity(CreatePostActivity_.class,
                CreatePostActivity_.createBuilder(app).get()).setup().get();
        // Posting with an empty title shows a dialog instead of submitting.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_post));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // "Title is required"

        ((EditText) editor.findViewById(R.id.post_title_edittext)).setText("Lunch talk");
        ((EditText) editor.findViewById(R.id.post_content_text)).setText("Friday at noon");
        android.widget.Spinner boards = editor.findViewById(R.id.board_selector);
        // The selector is clicked on every poll until the spinner's adapter holds two boards; this
        // lambda is the waitFor condition.
        waitFor(() -> {
            editor.findViewById(R.id.post_select_board).performClick();
            return boards.getAdapter() != null && boards.getAdapter().getCount() == 2;
        });
        // Position 1 is the board that the result later reports as boardId 1.
        boards.setSelection(1);
        ShadowLooper.idleMainLooper();
        // The post menu now opens the androidx popup (Preview / Post), which Robolectric does not
        // shadow; its Post item calls submitPost.
        editor.submitPost();
        waitFor(editor::isFinishing);
        // The editor returns RESULT_OK and the created post as a JSON string under
        // "new_post_json".
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        JSONObject created = new JSONObject(shadowOf(editor).getResultIntent().getStringExtra("new_post_json"));
        assertEquals("Lunch talk", created.getString("title"));
        assertEquals(1, created.getInt("boardId"));
        // The new post comes first in the server feed, so feed() element 0 is the one just
        // created.
        assertEquals("Lunch talk", feed().getJSONObject(0).getString("title"));

        // Edited as PostDetailActivity's edit menu opens it, the content stays the same text. The
        // board is left out: Robolectric's spinner calls the listener of the form's first, empty
        // board list at once, where a device posts the call until the boards have come.
        JSONObject post = feed().getJSONObject(0);
        post.remove("boardId");
        CreatePostActivity_ edit = Robolectric.buildActivity(CreatePostActivity_.class,
                CreatePostActivity_.createBuilder(app).postJson(post.toString()).get()).setup().get();
        edit.submitPost();
        waitFor(edit::isFinishing);
        // The server keeps content as HTML, so it is decoded and trimmed before comparing with the
        // plain text that was typed.
        assertEquals("Friday at noon", android.text.Html.fromHtml(feed().getJSONObject(0).getString("content")).toString().trim());
    }

    /** A link that is not a web address does not hold Preview behind a wait dialog. */
    @Test
    public void previewWithNonUrlLinkShowsThePost() throws Exception {
        CreatePostActivity_ editor = Robolectric.buildActivity(CreatePostActivity_.class,
                CreatePostActivity_.createBuilder(app).get()).setup().get();
        ((EditText) editor.findViewById(R.id.post_title_edittext)).setText("Lunch talk");
        ((EditText) editor.findViewById(R.id.post_content_text)).setText("Friday at noon");
        EditText link = editor.findViewById(R.id.post_url);
        // The link field gets focus before its text is set, so its input is handled as typed into
        // that field.
        link.requestFocus();
        link.setText("cafeteria menu");
        assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_post));
        // The menu click opens a popup whose content is a ListView; item 0 is Preview, clicked
        // without a row view.
        ListView popup = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        popup.performItemClick(null, 0, 0); // Preview
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.post_preview_container).getVisibility());
        // Either no dialog was ever shown, or the last one is already closed; a showing wait
        // dialog would fail this.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wallShowsFollowCountsAndFollowIsStored() throws Exception {
        EngagementActivity_ screen = Robolectric.buildActivity(EngagementActivity_.class,
                EngagementActivity_.createBuilder(app).get()).setup().get();
        // Idling the looper lets the wall fragment load before the followers count is polled for
        // "1".
        screen.findViewById(R.id.tab_wall).performClick();
        ShadowLooper.idleMainLooper();
        TextView followers = screen.findViewById(R.id.followers_count);
        waitFor(() -> "1".equals(followers.getText().toString()));

        // A post from the wall's create-post menu, on the form's default board "My wall", shows on the wall.
        CreatePostActivity_ editor = Robolectric.buildActivity(CreatePostActivity_.class,
                CreatePostActivity_.createBuilder(app).get()).setup().get();
        ((EditText) editor.findViewById(R.id.post_title_edittext)).setText("Wall note");
        ((EditText) editor.findViewById(R.id.post_content_text)).setText("Back on Monday");
        editor.submitPost();
        waitFor(editor::isFinishing);
        // The editor was built directly, not started by the fragment, so its result is passed into
        // the wall fragment by hand with request code 11.
        androidx.fragment.app.Fragment myWall = screen.getSupportFragmentManager().findFragmentByTag("wall_fragment");
        myWall.onActivityResult(11, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        RecyclerView posts = myWall.getView().findViewById(R.id.feed_list);
        // Layout runs on every poll because the list updates asynchronously; the new post must end
        // up in row 0.
        waitFor(() -> {
            posts.measure(0, 0);
            posts.layout(0, 0, 1000, 4000);
            return posts.getChildCount() > 0
                    && "Wall note".equals(((TextView) posts.getChildAt(0).findViewById(R.id.post_title)).getText().toString());
        });

        UserWallActivity_ wall = Robolectric.buildActivity(UserWallActivity_.class,
                UserWallActivity_.newBuilder(app).userId(104).get()).setup().get();
        View follow = wall.findViewById(R.id.follow_button);
        waitFor(() -> follow.getVisibility() == View.VISIBLE);
        follow.performClick();
        // The unfollow button becoming visible shows the follow went through on screen.
        waitFor(() -> wall.findViewById(R.id.unfollow_button).getVisibility() == View.VISIBLE);
        // The following list of user 101 is read from the server, and it must contain user 104 as
        // a JSON "id" entry.
        JSONArray following = new JSONArray(RetrofitFactory.createIfV2Api(EngagementApiClient.class)
                .getFollowingForUser(101).execute().body().string());
        assertTrue(following.toString().contains("\"id\":104"));
    }

    @Test
    public void followersTabListsFollowers() throws Exception {
        EngagementActivity_ screen = Robolectric.buildActivity(EngagementActivity_.class,
                EngagementActivity_.createBuilder(app).get()).setup().get();
        // The followers tab is filled asynchronously; the test waits until exactly one follower is
        // listed.
        screen.findViewById(R.id.tab_followers).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) screen.getSupportFragmentManager()
                .findFragmentByTag("followers_fragment").getView().findViewById(R.id.feed_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void feedFilterReturnsChosenBoards() throws Exception {
        EngagementActivity_ screen = Robolectric.buildActivity(EngagementActivity_.class,
                EngagementActivity_.createBuilder(app).get()).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_filter);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        FeedFilterActivity_ filter = Robolectric.buildActivity(FeedFilterActivity_.class, intent).setup().get();
        // Applying with nothing chosen is refused with a dialog, which is dismissed before going
        // on.
        assertTrue(shadowOf(filter).clickMenuItem(R.id.menu_filter_apply));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // "Please select at least one ..."
        ShadowDialog.getLatestDialog().dismiss();

        // The token view is enabled only once its data has arrived, and picking boards before that
        // would race the load.
        waitFor(() -> filter.findViewById(R.id.tokenTextView).isEnabled());
        filter.findViewById(R.id.select_boards_button).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the first board in the picker yields the result extra "boards" as the JSON text
        // "[1]".
        shadowOf(picker.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(filter).clickMenuItem(R.id.menu_filter_apply));
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals("[1]", shadowOf(filter).getResultIntent().getStringExtra("boards"));
    }

    @Test
    public void pdfViewerSignsDocument() throws Exception {
        // A one-page PDF is written with PDFBox into the cache directory, giving the viewer a real
        // file to sign.
        File pdf = new File(app.getCacheDir(), "Read.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        ActivityController<PdfViewerActivity_> controller = Robolectric.buildActivity(PdfViewerActivity_.class,
                PdfViewerActivity_.intentBuilder(app).withPmId(1).withTempPdfFile(pdf).get());
        try {
            controller.setup();
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        } catch (NoSuchMethodError noPdfRenderer) {
            // Robolectric's libcore can't hand a JVM file descriptor to PdfRenderer: the page view
            // is not under test here, the signing is.
        }
        PdfViewerActivity_ viewer = controller.get();
        // The sign menu must be handled before a signature bitmap is passed in.
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_sign));
        // A blank 40×20 bitmap is enough, because only the page count is checked afterwards.
        Bitmap signature = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        viewer.addSignature(signature);
        // generatePdf runs in the background (PdfViewerActivity_) and appends a signature page;
        // the viewer then reopens the file, which PdfRenderer can't here (see above).
        for (int i = 0; i < 100 && pages(pdf) != 2; i++) {
            Thread.sleep(50);
            try {
                ShadowLooper.idleMainLooper();
            } catch (NoSuchMethodError noPdfRenderer) {
                // as above
            }
        }
        assertEquals(2, pages(pdf));
    }

    /**
     * Page count of the file on disk; a failed load counts as 0, so the polling loop keeps waiting
     * while the file is still being written.
     */
    private static int pages(File pdf) {
        try (PDDocument signed = PDDocument.load(pdf)) {
            return signed.getNumberOfPages();
        } catch (java.io.IOException stillBeingWritten) {
            return 0;
        }
    }

    /**
     * Fetches the server feed with the arguments 20 and 0 and parses it as an array; tests treat
     * element 0 as the post under test.
     */
    private static JSONArray feed() throws Exception {
        return new JSONArray(RetrofitFactory.createIfV2Api(EngagementApiClient.class).getFeed(20, 0).execute().body().string());
    }

    /**
     * Fetches the comments of post 1 with argument 0 and returns the "data" array of the response.
     */
    private static JSONArray comments() throws Exception {
        return new JSONObject(RetrofitFactory.createIfV2Api(EngagementApiClient.class)
                .getPostComments(1, 0).execute().body().string()).getJSONArray("data");
    }
}
