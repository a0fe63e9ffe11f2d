/*
 * Replaces cached activity-feed rows in the local database with JSON arrays from the server. Each
 * method first removes the rows it is about to refresh, then inserts one row per array element,
 * copying every field as a string. parsePosts flattens each post's nested author object into the
 * same posts row, and parseLeaderboard fills the userscore table.
 */
package com.melvovio.app.modules.activityfeed.util;

import android.content.ContentValues;

import com.melvovio.app.utils.database.DB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedParser {
	
	public static void parsePosts(JSONArray data, String eventid, String sessionid, String parentpostid) throws JSONException{
		// The most specific id wins: a reply thread by parentpostid, else a session feed by
		// sessionid, else the whole event feed. For example, parentpostid "5" with a sessionid
		// also set removes only rows whose parentpostid is 5.
		if(parentpostid != null)
			DB.remove("posts", "parentpostid", parentpostid);
		else if(sessionid != null)
			DB.remove("posts", "sessionid", sessionid);
		else
			DB.remove("posts", "eventid", eventid);
		
		int len = data.length();
		for(int i = 0; i < len; i++){
			JSONObject post = data.getJSONObject(i);
			
			ContentValues cv = new ContentValues();
			// optString stores an empty string for a missing key, so absent post fields never stop
			// the loop.
			cv.put("postid", post.optString("postid"));
			cv.put("eventid", post.optString("eventid"));
			cv.put("sessionid", post.optString("sessionid"));
			cv.put("parentpostid", post.optString("parentpostid"));
			cv.put("type", post.optString("type"));
			cv.put("timestampcreated", post.optString("timestampcreated"));
			cv.put("url", post.optString("url"));
			cv.put("text", post.optString("text"));
			cv.put("numberofcomments", post.optString("numberofcomments"));
			cv.put("numberoflikes", post.optString("numberoflikes"));
			cv.put("liked", post.optString("liked"));
			
			// getJSONObject throws when author is missing. That stops the loop after the removal
			// and any earlier inserts, and the exception goes to the caller.
			JSONObject author = post.getJSONObject("author");
			cv.put("username", author.optString("username"));
			cv.put("attendeeid", author.optString("attendeeid"));
			cv.put("firstname", author.optString("firstname"));
			cv.put("name", author.optString("name"));
			cv.put("imageurl", author.optString("imageurl"));
			
			DB.insert("posts", cv);
		}
		
	}
	
	public static void parseLeaderboard(JSONArray data) throws JSONException{
		// Unlike parsePosts, no id scopes this removal, so the leaderboard is refreshed as one
		// list.
		DB.remove("userscore", null, null);

		int len = data.length();
		for(int i = 0; i < len; i++){
			JSONObject userscore = data.getJSONObject(i);
			
			ContentValues cv = new ContentValues();
			cv.put("score", userscore.optString("score"));
			cv.put("username", userscore.optString("username"));
			cv.put("attendeeid", userscore.optString("attendeeid"));
			cv.put("firstname", userscore.optString("firstname"));
			cv.put("name", userscore.optString("name"));
			cv.put("imageurl", userscore.optString("imageurl"));
			
			DB.insert("userscore", cv);
		}
		
	}
	
}
