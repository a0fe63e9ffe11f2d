/*
 * Opens the local database, then keeps the first event row's id and the optional "sessionid" extra
 * in fields that the options menu and the nested fragment both read. The fragment is added only on
 * a fresh start. It stacks the self check-in cell above an activity feed that takes the remaining
 * height, and resets the title and refreshes the feed on each resume. CheckinRequest.sync runs on
 * every creation of the activity.
 */
package com.melvovio.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvovio.AutosalonBrussels20143240.R;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.modules.checkin.util.CheckinRequest;
import com.melvovio.app.modules.checkin.util.SelfCheckinUtil;
import com.melvovio.app.utils.database.DB;

/**
 * The start: the app's event, or the session of the "sessionid" extra, with its self check-in and
 * its activity feed.
 */
public class MainActivity extends FragmentActivity {

	private String eventid, sessionid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the events query below; DB.open returns early when the same database is
		// already open.
		DB.open(this);

		// With no event row, getFirstObject gives an empty TCObject and get returns "", so eventid
		// is never null.
		eventid = DB.getFirstObject("events", "id").get("id");
		// Null when the extra is absent; that null is passed on as is to the menu, the cell and
		// the feed.
		sessionid = getIntent().getStringExtra("sessionid");

		// On recreation the fragment manager restores the earlier EventFragment, so adding one
		// here would stack two.
		if(savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EventFragment()).commit();

		// Sends what was stored while the server was unreachable
		CheckinRequest.sync(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SelfCheckinUtil.onCreateOptionsMenu(menu, getMenuInflater(), eventid, sessionid, this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SelfCheckinUtil.onOptionsItemSelected(item, eventid, sessionid, this);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The self check-in cell above the feed
	 */
	public static class EventFragment extends BaseFragment {

		private ActivityFeedView feed;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Reads the activity's fields directly, so this fragment only works inside
			// MainActivity after its onCreate has set them.
			MainActivity act = (MainActivity) getActivity();
			LinearLayout content = new LinearLayout(act);
			content.setOrientation(LinearLayout.VERTICAL);

			SelfCheckinUtil.addCell(content, act.eventid, act.sessionid, act);
			feed = new ActivityFeedView(act, act.eventid, act.sessionid, null);
			// A height of 0 with weight 1 lets the feed fill whatever height the check-in cell
			// leaves.
			content.addView(feed, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			return content;
		}

		@Override
		public void onResume() {
			super.onResume();
			getActivity().setTitle(R.string.app_name);
			feed.onResume();
		}
	}
}
