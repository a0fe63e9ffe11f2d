package com.melvovio.app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

public class Dateparser {

	/**
	 * @return the time relative to now, e.g. "5 minutes ago"
	 */
	public static String getTimeAgo(long time, Context context){
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * @return the date and time in the user's format
	 */
	public static String toDateTime(Context context, Date date){
		return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
	}
}
