/*
 * Exercises ActivityFeedRequest against the local HTTP server started before each test, with a
 * Robolectric MainActivity as the context. Each test signs in through SignIn, which writes the
 * account to preferences, then issues requests whose outcome arrives through a Listener. It checks
 * both that callback and the rows the app stored in the local tables posts and userscore. All
 * posts carry this instance's eventid, so data other tests leave on the shared in-memory server
 * stays out.
 */
package com.melvovio.app;

import static com.melvovio.app.TestUtil.*;
import static org.junit.Assert.*;

import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SignIn;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	private MainActivity act;
	/**
	 * nanoTime gives each test instance its own event, because the server keeps posts between
	 * tests in the same JVM.
	 */
	private String eventid = "requests" + System.nanoTime();

	@Before
	public void setUp() throws Exception {
		// ApiServer.start returns at once when a server already runs, so only the first test
		// actually starts one.
		startServer();
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Signs in before every post, so the author is whoever this call names, and fails the test
	 * unless the callback reports success.
	 */
	private void post(String login, String password, String parentpostid) throws Exception {
		SignIn.signIn(act, login, password);
		Listener l = new Listener();
		ActivityFeedRequest.addPost(act, l, eventid, null, parentpostid, login + "'s post", null);
		assertTrue(l.await());
	}

	private boolean getPosts(String parentpostid) throws Exception {
		Listener l = new Listener();
		ActivityFeedRequest.getPosts(act, l, eventid, null, parentpostid);
		return l.await();
	}

	@Test
	public void leaderboardStoresTheScores() throws Exception {
		// With no likes, the server scores one point per post: ben gets 1 and anna gets 2.
		post("ben", "ben2014", null);
		post("anna", "anna2014", null);
		post("anna", "anna2014", null);
		Listener l = new Listener();
		ActivityFeedRequest.getLeaderboard(act, l, eventid);
		assertTrue(l.await());
		// a second fetch replaces the scores
		Listener again = new Listener();
		ActivityFeedRequest.getLeaderboard(act, again, eventid);
		assertTrue(again.await());

		// Two rows rather than four shows that the second fetch did not add to the first;
		// descending score puts anna first.
		List<TCObject> scores = DB.getQueryFromDb("SELECT * FROM userscore ORDER BY score DESC");
		assertEquals(2, scores.size());
		assertEquals("anna", scores.get(0).get("username"));
		assertEquals("2", scores.get(0).get("score"));
		// name holds the surname, so Claes is ben's row.
		assertEquals("Claes", scores.get(1).get("name"));
	}

	@Test
	public void postDetailReportsSuccessOrFailure() throws Exception {
		post("anna", "anna2014", null);
		assertTrue(getPosts(null));
		Listener found = new Listener();
		// The getPosts call above fills the posts table, which is what lets getFirstObject find
		// the new post's id by eventid.
		ActivityFeedRequest.getPostDetail(act, found, DB.getFirstObject("posts", "eventid", eventid).get("postid"));
		assertTrue(found.await());

		Listener unknown = new Listener();
		// No post has this id, so the server answers a non-200 status and the listener gets
		// onFail.
		ActivityFeedRequest.getPostDetail(act, unknown, "unknown");
		assertFalse(unknown.await());
	}

	@Test
	public void fetchStoresRepliesAndWrongCredentialsFail() throws Exception {
		post("anna", "anna2014", null);
		assertTrue(getPosts(null));
		TCObject parent = DB.getFirstObject("posts", "eventid", eventid);
		// The top-level post is stored without a parentpostid field at all, not with an empty one.
		assertFalse(parent.has("parentpostid"));
		post("ben", "ben2014", parent.get("postid"));
		assertTrue(getPosts(parent.get("postid")));

		TCObject reply = DB.getFirstObject("posts", "parentpostid", parent.get("postid"));
		assertEquals("ben's post", reply.get("text"));
		// firstname comes from the post's nested author object, stored flat on the row.
		assertEquals("Ben", reply.get("firstname"));
		// liked is "0" because ben, the signed-in user, never liked the reply.
		assertEquals("0", reply.get("liked"));

		// The wrong password changes the request hash, so the server answers 401 for the fetch.
		SignIn.signIn(act, "ben", "wrong");
		assertFalse(getPosts(parent.get("postid")));
		// A failed fetch leaves the rows already stored untouched.
		assertEquals("ben's post", DB.getFirstObject("posts", "parentpostid", parent.get("postid")).get("text"));
	}
}
