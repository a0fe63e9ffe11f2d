/*
 * Adds a self-service check-in or check-out control for the logged-in attendee to an event or
 * session screen, either as a Cell in a view group or as an options menu item. Both routes need
 * the check-in module for the event, an attendee id, and the matching self-service flag in
 * "checkinsettings"; the menu route also gives up when the my-profile module exists and for
 * sessions marked as meetings. A click or menu selection builds a fresh CheckinUtil, flips the
 * attendee's state, shows a thank-you dialog and relabels the control. The parent is the session
 * when sessionid is given, otherwise the event.
 */
package com.melvovio.app.modules.checkin.util;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.AutosalonBrussels20143240.R;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Cell;

public class SelfCheckinUtil {
	/**
	 * Used as the menu item id and matched again in onOptionsItemSelected, so it must differ from
	 * the ids of other items in the same menu.
	 */
	private static final int CHECKIN = 68434;
	
	public static void addCell(ViewGroup content, String eventid, String sessionid, FragmentActivity act) {
		if(!ModuleUtil.hasModule(ModuleUtil.LAUNCHER_CHECKIN, eventid)){
			return;
		}

		String attendeeid = UserModule.getAttendeeId(act);
		if(attendeeid == null){
			return;
		}
		
		TCObject eventCheckin = DB.getFirstObject("checkinsettings", "eventid", eventid);
		
		// The event flag applies when there is no session and the session flag otherwise; a
		// missing flag defaults to "0", which hides the control.
		if (eventCheckin.get(sessionid == null ? "selfserviceeventcheckin" : "selfservicesessioncheckin", "0").equals("0")) {
			return;
		}
		
		CheckinUtil util = new CheckinUtil(act, sessionid == null ? "event" : "session" , sessionid == null?eventid:sessionid);
		
		// The label offers the opposite of the attendee's current state: Check out when checked
		// in, Check in otherwise.
		Cell c = UI.addCell(content, act.getString(util.isCheckedIn(attendeeid) ? R.string.Check_out : R.string.Check_in), null, UI.getColorOverlay(R.drawable.icon_checkin, LO.getLo("actionImageOverlayColor")));
		c.setOnClickListener(new CellClickListener(c, eventid, sessionid, act));
		c.setBackgroundDrawable(UI.getBackground());
	}
	
	public static void onCreateOptionsMenu(Menu menu, MenuInflater inflater, String eventid, String sessionid, FragmentActivity act){
		if(!ModuleUtil.hasModule(ModuleUtil.LAUNCHER_CHECKIN, eventid) ||
				ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE)){
			return;
		}
		
		String attendeeid = UserModule.getAttendeeId(act);
		if(attendeeid == null){
			return;
		}

		
		TCObject eventCheckin = DB.getFirstObject("checkinsettings", "eventid", eventid);
		
		if (eventCheckin.get(sessionid == null ? "selfserviceeventcheckin" : "selfservicesessioncheckin", "0").equals("0")) {
			return;
		}
		
		// The size is read before this item is added, so it tells whether any other items are
		// already in the menu.
		int size = menu.size();
		
		// Meetings get no self check-in
		if(sessionid != null){
			if(DB.getFirstObject("sessions", "id", sessionid).get("meeting", "").equals("1")){
				return;
			}
		}
		
		CheckinUtil util = new CheckinUtil(act, sessionid == null ? "event" : "session", sessionid != null ? sessionid : eventid);
		
		MenuItem item = menu.add(0, CHECKIN, 0, act.getString(util.isCheckedIn(attendeeid) ? R.string.Check_out : R.string.Check_in));
		// As the only item it may appear as a coloured icon in the action bar; alongside other
		// items it is shown as text.
		if (size == 0) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setIcon(UI.getColorOverlay(R.drawable.icon_checkin, LO.getLo("navigationColor")));
		} else {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}
	
	public static void onOptionsItemSelected(MenuItem item, String eventid, String sessionid, FragmentActivity act){
		switch (item.getItemId()) {
		// Other item ids are ignored.
		case CHECKIN:
			doCheckin(item, eventid, sessionid, act);
			break;
		}
	}
	
	/**
	 * Re-reads the stored state rather than trusting the menu title, so the toggle follows the
	 * database even if the title is stale.
	 */
	private static void doCheckin(MenuItem item, String eventid, String sessionid, FragmentActivity act) {
		String attendeeid = UserModule.getAttendeeId(act);
		CheckinUtil util = new CheckinUtil(act, sessionid == null ? "event" : "session", sessionid == null ? eventid : sessionid);
		if (util.isCheckedIn(attendeeid)) {
			util.checkout(attendeeid);
		} else {
			util.checkin(attendeeid);
		}
		
		
		TCObject o = sessionid == null?DB.getFirstObject("events", "id", eventid):DB.getFirstObject("sessions", "id", sessionid);
		String name = o.get("name");
		
		// checkin and checkout update util's in-memory state, so this reads the new state: an
		// attendee who was out is now in, which gives Thanks_checkin and a Check out title.
		int resId = (util.isCheckedIn(attendeeid)?R.string.Thanks_checkin:R.string.Thanks_checkout);
		String msg = act.getString(resId, name);
		
		new AlertDialog.Builder(act)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, null )
		.show();
		
		item.setTitle(util.isCheckedIn(attendeeid) ? R.string.Check_out : R.string.Check_in);
	}
	
	/**
	 * Repeats the doCheckin flow for the Cell, relabelling the cell instead of a menu item.
	 */
	private static class CellClickListener implements View.OnClickListener{
		private Cell c;
		private String eventid;
		private String sessionid;
		private FragmentActivity act;

		public CellClickListener(Cell c, String eventid, String sessionid, FragmentActivity act){
			this.c = c;
			this.eventid = eventid;
			this.sessionid = sessionid;
			this.act = act;
		}
		
		@Override
		public void onClick(View v) {
			// The attendee id and the check-in state are read again at click time, so a click acts
			// on the current stored state rather than on the state at the time the cell was built.
			String attendeeid = UserModule.getAttendeeId(act);
			
			CheckinUtil util = new CheckinUtil(act, sessionid == null ? "event" : "session" , sessionid == null?eventid:sessionid);
			if(util.isCheckedIn(attendeeid)){
				util.checkout(attendeeid);
			}else{
				util.checkin(attendeeid);
			}
			
			TCObject o = sessionid == null?DB.getFirstObject("events", "id", eventid):DB.getFirstObject("sessions", "id", sessionid);
			String name = o.get("name");
			
			int resId = (util.isCheckedIn(attendeeid)?R.string.Thanks_checkin:R.string.Thanks_checkout);
			String msg = act.getString(resId, name);
			
			new AlertDialog.Builder(act)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, null)
			.show();
			
			c.setText(act.getString(util.isCheckedIn(attendeeid) ? R.string.Check_out : R.string.Check_in));
		}
		
	}
}
