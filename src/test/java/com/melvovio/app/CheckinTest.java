/*
 * Robolectric tests of check-in against a stub API server started before each test, with a user
 * signed in. They drive MainActivity's check-in cell and its menu item, check CheckinUtil's local
 * bookkeeping, and check that deletions and rows stored offline reach the server. Syncing runs in
 * the background, so synced waits with await until the newest row of an attendee is marked synced,
 * and only then reads the stub server's records.
 */
package com.melvovio.app;

import static com.melvovio.app.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.view.MenuItem;

import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.Cell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ApiServer;
import stubs.SignIn;

@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

	private Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// startServer and await come from TestUtil; sign-in only happens once the stub server is
		// running.
		startServer();
		SignIn.signIn(context, "anna", "anna2014");
	}

	/**
	 * Message of the newest alert dialog, which the check-in actions show as confirmation.
	 */
	private String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** @return the server's id of the attendee's last check-in, once it is synced */
	private String synced(String attendeeid) throws Exception {
		// "id + 0" sorts the TEXT ids as numbers, so the newest row comes first, for example id 10
		// before 9.
		await(() -> DB.getListFromDb("checkins", "attendeeid", attendeeid, "id + 0 DESC").get(0).get("synced").equals("1"));
		// server_id links the local row to its record in ApiServer.checkins.
		return DB.getListFromDb("checkins", "attendeeid", attendeeid, "id + 0 DESC").get(0).get("server_id");
	}

	@Test
	public void cellChecksInAndOut() throws Exception {
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		Cell cell = find(act.getWindow().getDecorView(), Cell.class);
		assertEquals("Check in", cell.getText().toString());

		cell.performClick();
		assertEquals("Thanks, you are checked in at Car Show 2014.", dialog());
		assertEquals("Check out", cell.getText().toString());
		// The synced row of attendee "21" is stored on the server with ischeckin "1".
		assertEquals("1", ApiServer.checkins.get(synced("21")).get("ischeckin"));

		// A short pause gives the check-out a later time than the check-in, so it becomes the
		// attendee's last row.
		Thread.sleep(5);
		cell.performClick();
		assertEquals("Thanks, you are checked out of Car Show 2014.", dialog());
		assertEquals("Check in", cell.getText().toString());
	}

	@Test
	public void menuChecksInTheSession() throws Exception {
		// The "sessionid" extra points the menu at the seeded session "1" instead of the event.
		MainActivity act = Robolectric.buildActivity(MainActivity.class,
				new android.content.Intent().putExtra("sessionid", "1")).setup().get();
		MenuItem item = shadowOf(act).getOptionsMenu().getItem(0);
		assertEquals("Check in", item.getTitle().toString());

		// Calls the activity's handler directly; the same item's title is then expected to change
		// in place.
		act.onOptionsItemSelected(item);
		assertEquals("Thanks, you are checked in at Opening keynote.", dialog());
		assertEquals("Check out", item.getTitle().toString());
		assertEquals("session", ApiServer.checkins.get(synced("21")).get("parenttype"));
	}

	@Test
	public void bookkeepingCountsTheLastCheckinOfEachAttendee() throws Exception {
		DB.open(context);
		// Event "1": attendee 21 checks in, and attendee 22 checks in and then, after a pause,
		// checks out.
		CheckinUtil util = new CheckinUtil(context, "event", "1");
		util.checkin("21");
		util.checkin("22");
		Thread.sleep(5);
		util.checkout("22");

		// A fresh CheckinUtil reads only what the database holds.
		CheckinUtil read = new CheckinUtil(context, "event", "1");
		// Only each attendee's last row counts: 21 is in and 22 is out, so the result is one in
		// and one out.
		assertEquals(1, read.getCurrentlyIn());
		assertEquals(1, read.getCheckout());
		assertTrue(read.isCheckedIn("21"));
		assertFalse(read.isCheckedIn("22"));
		assertTrue(read.getCheckinString("21").startsWith("Checked in at "));
		// An attendee with no rows gives an empty string.
		assertEquals("", read.getCheckinString("23"));
		// Rows are counted per parent, so session "1" has no check-ins.
		assertEquals(0, new CheckinUtil(context, "session", "1").getCurrentlyIn());
	}

	@Test
	public void deleteRemovesAnUnsyncedRowAndSendsASyncedOne() throws Exception {
		DB.open(context);
		ContentValues cv = new ContentValues();
		cv.put("id", "1");
		cv.put("synced", "0");
		DB.insert("checkins", cv);
		// The row was never synced, so delete removes it at once.
		CheckinUtil.delete(context, "1");
		assertEquals(0, DB.getSize("checkins"));

		new CheckinUtil(context, "event", "1").checkin("21");
		String serverId = synced("21");
		CheckinUtil.delete(context, "1");
		// A synced row is first only marked deleted, which already removes it from the count. It
		// leaves the table once the server deletion is done.
		assertEquals("1", DB.getFirstObject("checkins", "id", "1").get("deleted"));
		assertEquals(0, new CheckinUtil(context, "event", "1").getCurrentlyIn());
		await(() -> DB.getSize("checkins") == 0);
		assertNull(ApiServer.checkins.get(serverId));
	}

	@Test
	public void startSendsWhatWasStoredOffline() throws Exception {
		DB.open(context);
		new CheckinUtil(context, "event", "1").checkin("21");
		String deletedId = synced("21");
		ContentValues cv = new ContentValues();
		cv.put("deleted", "1");
		cv.put("synced", "0");
		// Simulates an offline deletion of the synced row; the row inserted next is a check-in of
		// attendee 22 that was never sent.
		DB.update("checkins", cv, "id == '1'");
		cv = new ContentValues();
		for(String[] value : new String[][]{{"id", "2"}, {"attendeeid", "22"}, {"time", "1000"}, {"ischeckin", "1"},
				{"deleted", "0"}, {"synced", "0"}, {"parenttype", "event"}, {"parentid", "1"}})
			cv.put(value[0], value[1]);
		DB.insert("checkins", cv);

		// Creating MainActivity calls CheckinRequest.sync, which is expected to send both stored
		// changes.
		Robolectric.buildActivity(MainActivity.class).setup();
		String sentId = synced("22");
		assertEquals("22", ApiServer.checkins.get(sentId).get("attendeeid"));
		// get("id") returns "" once the row is gone.
		await(() -> DB.getFirstObject("checkins", "id", "1").get("id").isEmpty());
		assertNull(ApiServer.checkins.get(deletedId));
	}
}
