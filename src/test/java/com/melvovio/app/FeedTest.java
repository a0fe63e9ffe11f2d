/*
 * Robolectric tests of the activity feed against the stub API server, with a user signed in. start
 * opens MainActivity and sends a post through ActivityFeedRequest.addPost. shown then makes the
 * current feed reload and waits until the post appears. Each screen change replaces the fragment,
 * so feed() looks up the current ActivityFeedView in the window every time instead of keeping one.
 * The tests cover a post's row, session filtering, the detail screen with back navigation, likes,
 * sharing, the long-press popup, posting with a picture including failed sends, and a feed built
 * only from locally parsed rows.
 */
package com.melvovio.app;

import static com.melvovio.app.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvovio.AutosalonBrussels20143240.R;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedParser;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import stubs.SignIn;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	/**
	 * Set by start or directly by a test; post, feed and item all act on it.
	 */
	private MainActivity act;

	@Before
	public void setUp() throws Exception {
		startServer();
		SignIn.signIn(RuntimeEnvironment.getApplication(), "anna", "anna2014");
	}

	/** Starts the app, then sends the post as the signed-in user; @return the feed when it shows the post */
	private ActivityFeedView start(Intent intent, String text) throws Exception {
		// setup runs the activity through create, start and resume, so the feed exists before the
		// post is sent.
		act = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		post(text, null, null);
		return shown(text);
	}

	private void post(String text, String sessionid, String parentpostid) throws Exception {
		Listener l = new Listener();
		// eventid is always the seeded "1"; a null sessionid and parentpostid make a top-level
		// event post.
		ActivityFeedRequest.addPost(act, l, "1", sessionid, parentpostid, text, null);
		// The test stops here unless the post succeeds.
		assertTrue(l.await());
	}

	private ActivityFeedView feed() {
		return find(act.getWindow().getDecorView(), ActivityFeedView.class);
	}

	/** Fetches the shown feed again; @return it when it shows the post */
	private ActivityFeedView shown(String text) throws Exception {
		// onResume makes the feed fetch again; await then polls until a row shows the text.
		feed().onResume();
		await(() -> position(feed(), text) >= 0);
		return feed();
	}

	@Test
	public void feedShowsThePostsOfTheServer() throws Exception {
		ActivityFeedView feed = start(new Intent(), "Hello feed");
		View row = row(feed, position(feed, "Hello feed"));
		assertEquals("Anna Peeters", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("A", ((TextView) row.findViewById(R.id.initial)).getText().toString());
		assertEquals("0", ((TextView) row.findViewById(R.id.likesTxt)).getText().toString());
		// The actions bar is shown on a top-level post.
		assertEquals(View.VISIBLE, row.findViewById(R.id.actions).getVisibility());
	}

	@Test
	public void sessionFeedShowsOnlyTheSessionsPosts() throws Exception {
		start(new Intent(), "Event post");
		post("Session post", "1", null);
		// A new activity opened with the session extra, whose feed must hold the session post but
		// not the event post.
		act = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("sessionid", "1")).setup().get();
		ActivityFeedView feed = shown("Session post");
		assertEquals(-1, position(feed, "Event post"));
	}

	@Test
	public void detailShowsThePostItsRepliesAndTheCommentCell() throws Exception {
		ActivityFeedView feed = start(new Intent(), "Parent post");
		// The reply names its parent by the postid that the server gave it.
		post("The reply", null, item("Parent post").get("postid"));

		// Tapping the post opens a new feed for the parent and its replies.
		feed.performItemClick(null, position(feed, "Parent post"), 0);
		ActivityFeedView detail = shown("The reply");
		assertNotSame(feed, detail);
		assertEquals("Parent post", ((TextView) row(detail, 0).findViewById(R.id.text)).getText().toString());
		TextView comment = row(detail, 1).findViewById(R.id.text);
		assertEquals("Comment", comment.getText().toString());
		assertEquals(4, comment.getMinLines());
		// Three rows: the parent, the comment cell and the reply.
		assertEquals(3, detail.getAdapter().getCount());

		act.onBackPressed();
		// Idling the main looper lets the back-stack pop run before the feed is looked up again.
		shadowOf(Looper.getMainLooper()).idle();
		// The post is found past row 0, which is not a post, and the reply is not listed in the
		// event feed.
		assertTrue(position(feed(), "Parent post") > 0);
		assertEquals(-1, position(feed(), "The reply"));
	}

	@Test
	public void likeFlipsAndAFailedLikeSaysSo() throws Exception {
		ActivityFeedView feed = start(new Intent(), "Like me");
		row(feed, position(feed, "Like me")).findViewById(R.id.likes).performClick();
		// A like sets liked to "1" and raises the like count from 0 to 1.
		await(() -> item("Like me").get("liked").equals("1") && item("Like me").get("numberoflikes").equals("1"));

		// Tapping the count text toggles as well, here back to not liked.
		row(feed(), position(feed(), "Like me")).findViewById(R.id.likesTxt).performClick();
		await(() -> item("Like me").get("liked").equals("0"));

		// Signing in again with another password makes the next like fail, which must show the
		// error toast.
		SignIn.signIn(act, "anna", "wrong");
		row(feed(), position(feed(), "Like me")).findViewById(R.id.likes).performClick();
		await(() -> act.getString(R.string.somethingwrong).equals(ShadowToast.getTextOfLatestToast()));
	}

	private TCObject item(String text) {
		// The TCObject behind the row, holding the post's liked and numberoflikes values.
		return (TCObject) feed().getAdapter().getItem(position(feed(), text));
	}

	@Test
	public void shareSendsThePostsText() throws Exception {
		ActivityFeedView feed = start(new Intent(), "Share me");
		row(feed, position(feed, "Share me")).findViewById(R.id.share).performClick();
		// The share button must start an ACTION_SEND intent that carries the post text.
		Intent sent = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Share me", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void longPressShowsThePopupWhoseLikeWorks() throws Exception {
		ActivityFeedView feed = start(new Intent(), "Popup post");
		int position = position(feed, "Popup post");
		View row = feed.getChildAt(position);
		// The listener returns true, so it consumes the long press.
		assertTrue(feed.getOnItemLongClickListener().onItemLongClick(feed, row, position, 0));

		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		TextView like = popup.getContentView().findViewById(R.id.like);
		assertEquals("Like", like.getText().toString());
		assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.reply).getVisibility());
		// The popup's like updates the same post as the row's like button.
		like.performClick();
		await(() -> item("Popup post").get("liked").equals("1"));
	}

	@Test
	public void addPostSendsTextAndPicture() throws Exception {
		ActivityFeedView feed = start(new Intent(), "First post");
		// Row 0 is the add cell; its tap opens the post form, and the window must then resize for
		// the keyboard.
		feed.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Masks the soft-input mode so that only its adjust bits are compared.
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
				act.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

		EditText text = find(act.getWindow().getDecorView(), EditText.class);
		LinearLayout form = (LinearLayout) text.getParent();
		// Children 1 and 2 of the form are the picture and send buttons, in the order
		// AddPostFragment adds them.
		form.getChildAt(1).performClick();
		File chosen = new File(act.getCacheDir(), "chosen.png");
		// The bytes need not be a valid image; the test only compares the uploaded file byte for
		// byte.
		Files.write(chosen.toPath(), new byte[]{1, 2, 3, 4});
		// Answers the pick request with the file's URI, which runs onActivityResult and copies the
		// file into the cache.
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(chosen)));
		text.setText("Picture post");
		form.getChildAt(2).performClick();
		await(() -> feed() != null && position(feed(), "Picture post") >= 0);

		TCObject post = item("Picture post");
		// A post with a picture has type "picture" and a url that serves the uploaded bytes.
		assertEquals("picture", post.get("type"));
		assertArrayEquals(new byte[]{1, 2, 3, 4}, new URL(post.get("url")).openStream().readAllBytes());

		SignIn.signIn(act, "anna", "wrong");
		feed().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		form = (LinearLayout) find(act.getWindow().getDecorView(), EditText.class).getParent();
		// With the wrong password the send fails, so the error toast shows and the form stays on
		// screen.
		form.getChildAt(2).performClick();
		await(() -> act.getString(R.string.somethingwrong).equals(ShadowToast.getTextOfLatestToast()));

		// the upload server drops the connection: the post fails, no picture post is made without its picture
		ShadowToast.reset();
		SignIn.signIn(act, "anna", "anna2014");
		// HttpExchange::close ends every exchange under this path without a response.
		ApiServer.server.createContext("/app_1/event_1/activity_feed/", HttpExchange::close);
		try {
			form.getChildAt(1).performClick();
			shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(chosen)));
			form.getChildAt(2).performClick();
			await(() -> act.getString(R.string.somethingwrong).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Removed in finally so that later tests get the normal handler back.
			ApiServer.server.removeContext("/app_1/event_1/activity_feed/");
		}
	}

	@Test
	public void localListShowsActionsOfTopLevelPostsAndTheAddCellSignedInOnly() throws Exception {
		// A bare FragmentActivity; the feeds below are built from rows that parsePosts writes into
		// the local database.
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		DB.open(act);
		ActivityFeedParser.parsePosts(new JSONArray("[{postid:'l1',eventid:'local',sessionid:null,parentpostid:null,author:{}},"
				+ "{postid:'l2',eventid:'local',sessionid:null,parentpostid:'l1',author:{}}]"), "local", null, null);

		ActivityFeedView feed = new ActivityFeedView(act, "local", null, null);
		// Two rows: the add cell, which is not a TCObject, and the one top-level post; the reply
		// l2 is not listed.
		assertEquals(2, feed.getAdapter().getCount());
		assertFalse(feed.getAdapter().getItem(0) instanceof TCObject);
		assertEquals(View.VISIBLE, row(feed, 1).findViewById(R.id.actions).getVisibility());
		// In a feed built for parent "l1", row 1 has its actions hidden.
		assertEquals(View.GONE, row(new ActivityFeedView(act, "local", null, "l1"), 1).findViewById(R.id.actions).getVisibility());

		// posts of one day come newest first
		ActivityFeedParser.parsePosts(new JSONArray("[{postid:'o1',eventid:'order',sessionid:null,parentpostid:null,timestampcreated:'2014-01-25 09:00:00',author:{}},"
				+ "{postid:'o2',eventid:'order',sessionid:null,parentpostid:null,timestampcreated:'2014-01-25 17:00:00',author:{}}]"), "order", null, null);
		// Item 0 is the add cell, so item 1 is the first post, o2, the later of the two.
		assertEquals("o2", ((TCObject) new ActivityFeedView(act, "order", null, null).getAdapter().getItem(1)).get("postid"));

		// Clearing the usermodule preferences signs the user out, because isLoggedIn needs a
		// non-empty login.
		act.getSharedPreferences("usermodule", 0).edit().clear().commit();
		// Once signed out, the add cell is gone and only the post remains.
		assertEquals(1, new ActivityFeedView(act, "local", null, null).getAdapter().getCount());
	}
}
