package com.melvovio.app.utils;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.melvovio.app.modules.activityfeed.AddPostFragment;
import com.melvovio.app.modules.activityfeed.PostDetailFragment;

public class Navigation {

	public static final int ACTIVITY_DETAIL = 1;
	public static final int ACTIVITY_ADD_POST = 2;

	/**
	 * Shows the screen of the type over the current one, with the intent's extras as its arguments.
	 * Back returns to the current one.
	 */
	public static void open(FragmentActivity act, Intent intent, int type, String title){
		Fragment f = type == ACTIVITY_DETAIL ? new PostDetailFragment() : new AddPostFragment();
		f.setArguments(intent.getExtras());

		if(intent.getBooleanExtra("adjustResize", false))
			act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		act.setTitle(title);
		act.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).addToBackStack(null).commit();
	}
}
