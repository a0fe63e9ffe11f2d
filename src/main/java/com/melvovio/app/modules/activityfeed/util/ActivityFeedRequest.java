/*
 * Runs the activity-feed network calls on new background threads and reports each outcome on the
 * UI thread. Each public method starts one Thread subclass, which builds form parameters and
 * appends login-based signing fields through addCredentials. The thread then posts to a server
 * endpoint through Internet.request and reads the JSON reply: a status of "200" leads to onSucces,
 * and anything else or any exception leads to onFail. The posts and leaderboard threads store the
 * returned data through ActivityFeedParser before signalling success, and adding a post may first
 * upload a file as multipart. Callbacks are delivered only when the given Context is an Activity.
 */
package com.melvovio.app.modules.activityfeed.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.usermodule.UserModule;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFeedRequest {

	/**
	 * The format slots are the app id and the event id. App.id "7" and eventid "12" give SERVER +
	 * "app_7/event_12/activity_feed/".
	 */
	private static final String IMAGE_UPLOAD = Internet.SERVER + "app_%1$s/event_%2$s/activity_feed/";

	/**
	 * Endpoint paths handed to Internet.request.
	 */
	private static final String GET_POSTS = "activity/getPosts";
	private static final String GET_LEADERBOARD = "activity/getLeaderBoard";
	private static final String ADD_POST = "activity/addPost";
	private static final String ADD_LIKE = "activity/addLike";
	private static final String REMOVE_LIKE = "activity/removeLike";
	private static final String GET_POST_DETAIL = "activity/getPostDetail";

	public static void getPosts(Context context, ActivityFeedListener listener, String eventid, String sessionid, String parentpostid){
		new GetPostsThread(context, listener, eventid, sessionid, parentpostid).start();
	}
	
	public static void getPostDetail(Context context, ActivityFeedListener listener, String parentpostid){
		new GetPostDetailThread(context, listener, parentpostid).start();
	}
	
	public static void addPost(Context context, ActivityFeedListener listener, String eventid, String sessionid, String parentpostid, String text, File file){
		new AddPostThread(context, listener, eventid, sessionid, parentpostid, text, file).start();
	}
	
	public static void getLeaderboard(Context context, ActivityFeedListener listener, String eventid){
		new GetLeaderboardThread(context, listener, eventid).start();
	}
	
	public static void like(Context context, ActivityFeedListener listener, String eventid, String postid, boolean isLike){
		new LikeThread(context, listener, eventid, postid, isLike).start();
	}
	
	// Signs the request with a hash of the login, the current time and the salted password hash
	private static ArrayList<NameValuePair> addCredentials(Context context, ArrayList<NameValuePair> parameters){
		
		// Logged-out users get the parameters back unchanged, so their requests carry no signing
		// fields.
		if(UserModule.isLoggedIn(context)){
			SharedPreferences pref = context.getSharedPreferences("usermodule", Context.MODE_PRIVATE);
			// Seconds since the epoch, cast to int; for example, 12345678 ms becomes "12345". The
			// same value is sent as both timestamp and currenttimestamp and is part of the hash.
			String curtime ="" + (int) (System.currentTimeMillis()/1000);
			String salt = "YOUR_SALT_HERE";
			String login = pref.getString("login", "");
			String password = pref.getString("password", "");
			// The password is hashed with the salt first, and that digest is then combined with
			// the login, the time and the salt again.
			String passhash = Converter.md5(password + salt);
			String hash = Converter.md5(login + curtime + passhash + salt);

			parameters.add(new BasicNameValuePair("login", login));
			parameters.add(new BasicNameValuePair("hash", hash));
			parameters.add(new BasicNameValuePair("timestamp", curtime));
			parameters.add(new BasicNameValuePair("currenttimestamp", curtime));
		}
		
		return parameters;
	}
	
	/**
	 * For a Context that is not an Activity, the runnable is dropped and the listener hears
	 * nothing.
	 */
	private static void runOnUiThread(Context context, Runnable run){
		if(context instanceof Activity)
			((Activity)context).runOnUiThread(run);
	}

	/**
	 * Called on the UI thread. onSucces means the server answered status "200"; for the posts and
	 * leaderboard fetches, the rows are already stored by then.
	 */
	public interface ActivityFeedListener{
		void onSucces();
		void onFail();
	}
	
	/**
	 * Both runnables ignore a null listener, so callers may start a request without passing one.
	 */
	private static class FailRunnable implements Runnable{
		private ActivityFeedListener listener;
		
		public FailRunnable(ActivityFeedListener listener) {
			this.listener = listener;
		}
		
		@Override
		public void run() {
			if(listener != null)
				listener.onFail();
		}
		
	}
	
	private static class SuccesRunnable implements Runnable{
		private ActivityFeedListener listener;
		
		public SuccesRunnable(ActivityFeedListener listener) {
			this.listener = listener;
		}
		
		@Override
		public void run() {
			if(listener != null)
				listener.onSucces();
		}
	}
	
	/**
	 * Each thread copies its arguments into fields in the constructor and uses them once in run.
	 */
	private static class LikeThread extends Thread {

		private String eventid;
		private String postid;
		private boolean isLike;
		private Context context;
		private ActivityFeedListener listener;

		public LikeThread(Context context, ActivityFeedListener listener, String eventid, String postid, boolean isLike){
			this.context = context;
			this.listener = listener;
			this.eventid = eventid;
			this.postid = postid;
			this.isLike = isLike;
		}
		
		public void run() {
			super.run();
			
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("eventid", eventid));
			parameters.add(new BasicNameValuePair("postid", postid));

			parameters = addCredentials(context, parameters);
			
			// isLike chooses between the add and remove endpoints; the parameters are the same for
			// both.
			String response = Internet.request(isLike ? ADD_LIKE : REMOVE_LIKE, parameters, context, false);
			
			try {
				JSONObject json = new JSONObject(response);
				
				// Status is compared as a string; getString also turns a numeric 200 into "200".
				if(json.getString("status").equals("200")){
					runOnUiThread(context, new SuccesRunnable(listener));
					return;
				}
				
			} catch (Exception e){
				e.printStackTrace();
			}
			
			runOnUiThread(context, new FailRunnable(listener));
		}
	}

	private static class GetLeaderboardThread extends Thread{

		private String eventid;
		private Context context;
		private ActivityFeedListener listener;

		public GetLeaderboardThread(Context context, ActivityFeedListener listener, String eventid){
			this.context = context;
			this.listener = listener;
			this.eventid = eventid;
		}
		
		public void run() {
			super.run();
			
			// Only the event id and the signing fields are sent.
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("eventid", eventid));
			
			parameters = addCredentials(context, parameters);
			
			String response = Internet.request(GET_LEADERBOARD, parameters, context, false);
			
			try {
				JSONObject json = new JSONObject(response);
				
				if(json.getString("status").equals("200")){
					JSONArray data = json.getJSONArray("data");

					// Parsing runs on this background thread, so the table is already replaced
					// when the listener is told.
					ActivityFeedParser.parseLeaderboard(data);

					runOnUiThread(context, new SuccesRunnable(listener));
					return;
				}
				
			} catch (Exception e){
				e.printStackTrace();
			}
			
			runOnUiThread(context, new FailRunnable(listener));
		}
	}
	
	private static class AddPostThread extends Thread{

		private String eventid;
		private String sessionid;
		private String parentpostid;
		private String text;
		private File file;
		private Context context;
		private ActivityFeedListener listener;

		public AddPostThread(Context context, ActivityFeedListener listener, String eventid, String sessionid, String parentpostid, String text, File file){
			this.context = context;
			this.listener = listener;
			this.eventid = eventid;
			this.sessionid = sessionid;
			this.parentpostid = parentpostid;
			this.text = text;
			this.file = file;
		}

		public void run() {
			super.run();
			
			String url = null;
			
			// A picture is uploaded before the post is created, and the upload's response body
			// becomes the post's url.
			if(file != null && file.exists()){
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("file", new FileBody(file));
				
				HttpPost post = new HttpPost(String.format(IMAGE_UPLOAD, App.id, eventid));
				post.setEntity(entity);
				// The whole plain-text response body is read as the url.
				post.addHeader("Accept", "text/plain");

				HttpClient client = new DefaultHttpClient();
				try {
					HttpResponse httpResponse = client.execute(post);
					url = EntityUtils.toString(httpResponse.getEntity());
				} catch (Exception e) {
					// An upload failure ends the request before any post is created.
					e.printStackTrace();
					runOnUiThread(context, new FailRunnable(listener));
					return;
				}
			}

			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("eventid", eventid));
			if(sessionid != null)
				parameters.add(new BasicNameValuePair("sessionid", sessionid));
			if(parentpostid != null)
				parameters.add(new BasicNameValuePair("parentpostid", parentpostid));
			// Type is "picture" only when the file exists, which matches the upload branch; a
			// text-only post sends no url.
			parameters.add(new BasicNameValuePair("type", file != null && file.exists() ? "picture" : "text"));
			parameters.add(new BasicNameValuePair("text", text));
			if(url != null)
				parameters.add(new BasicNameValuePair("url", url));
			
			// The author id is sent along with the signing fields.
			parameters.add(new BasicNameValuePair("userid", UserModule.getUserId(context)));
			
			parameters = addCredentials(context, parameters);
			
			String response = Internet.request(ADD_POST, parameters, context, false);
			
			try {
				JSONObject json = new JSONObject(response);
				
				if(json.getString("status").equals("200")){
					
					runOnUiThread(context, new SuccesRunnable(listener));
					return;
				}
				
			} catch (Exception e){
				e.printStackTrace();
			}
			
			runOnUiThread(context, new FailRunnable(listener));
		}
	}
	
	private static class GetPostDetailThread extends Thread{

		private String parentpostid;
		private Context context;
		private ActivityFeedListener listener;


		public GetPostDetailThread(Context context, ActivityFeedListener listener, String parentpostid){
			this.context = context;
			this.listener = listener;
			this.parentpostid = parentpostid;
		}
		
		public void run() {
			super.run();
			
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("parentpostid", parentpostid));
			
			parameters = addCredentials(context, parameters);
			
			String response = Internet.request(GET_POST_DETAIL, parameters, context);
			
			try {
				JSONObject json = new JSONObject(response);
				
				// Only the reply status is checked; nothing from the reply is stored.
				if(json.getString("status").equals("200")){
					runOnUiThread(context, new SuccesRunnable(listener));
					return;
				}
				
			} catch (Exception e){
				e.printStackTrace();
			}
			
			runOnUiThread(context, new FailRunnable(listener));
		}
	}
	
	private static class GetPostsThread extends Thread {

		private String eventid;
		private String sessionid;
		private String parentpostid;
		private Context context;
		private ActivityFeedListener listener;

		public GetPostsThread(Context context, ActivityFeedListener listener, String eventid, String sessionid, String parentpostid){
			this.context = context;
			this.listener = listener;
			this.eventid = eventid;
			this.sessionid = sessionid;
			this.parentpostid = parentpostid;
		}
		
		public void run() {
			super.run();

			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("eventid", eventid));
			// Optional ids are sent only when set. The same ids tell parsePosts which cached rows
			// to replace.
			if(sessionid != null)
				parameters.add(new BasicNameValuePair("sessionid", sessionid));
			if(parentpostid != null)
				parameters.add(new BasicNameValuePair("parentpostid", parentpostid));
			
			parameters = addCredentials(context, parameters);
			
			String response = Internet.request(GET_POSTS, parameters, context, false);
			
			try {
				JSONObject json = new JSONObject(response);
				
				if(json.getString("status").equals("200")){
					JSONArray data = json.getJSONArray("data");

					ActivityFeedParser.parsePosts(data, eventid, sessionid, parentpostid);

					runOnUiThread(context, new SuccesRunnable(listener));
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached on a non-200 status or on any exception, including an unreadable response or
			// a parse failure after rows were already removed.
			runOnUiThread(context, new FailRunnable(listener));
		}
	}
}
