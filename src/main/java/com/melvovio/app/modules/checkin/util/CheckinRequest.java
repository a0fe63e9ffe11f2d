/*
 * Uploads locally stored check-ins, check-outs and deletions from the "checkins" table to the
 * server on background threads, then marks or removes the local rows when the server answers. Each
 * public static method starts one new thread, while SyncThread walks every row with synced "0" and
 * calls run() on a DeleteThread or CheckinThread directly, so those uploads run one after another
 * on the sync thread. A successful check-in upload sets synced to "1" and stores the server's id,
 * which a later delete sends back. A thrown exception or a status other than "200" is only
 * printed, and the row stays unsynced for the next sync.
 */
package com.melvovio.app.modules.checkin.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CheckinRequest {	
	private static final String CHECKIN = "checkin/checkinAttendee";
	private static final String CHECKOUT = "checkin/checkoutAttendee";
	private static final String DELETE = "checkin/delete";
	
	public static void checkin(Context context, String id){
		new CheckinThread(context,id).start();
	}
	
	public static void delete(Context context, String id){
		new DeleteThread(context,id).start();
	}
	
	public static void sync(Context context){
		new SyncThread(context).start();
	}
	
	
	private static class SyncThread extends Thread{
		private Context context;
		
		public SyncThread(Context context) {
			super();
			this.context = context;
		}
		
		@Override
		public void run() {
			super.run();
			
			// Ordering by "id +0" makes SQLite compare the text ids as numbers, so "10" comes
			// after "9" and rows upload in creation order.
			for(TCObject checkin : DB.getListFromDb("checkins", "synced", "0", "id +0")){
				// Calling run() rather than start() keeps each upload on this thread and waits for
				// it before the next row is handled.
				if(checkin.get("deleted").equals("1"))
					new DeleteThread(context, checkin.get("id")).run();
				else
					new CheckinThread(context, checkin.get("id")).run();
			}
		}
	}
	
	private static class DeleteThread extends Thread{
		private Context context;
		private String id;
		
		public DeleteThread(Context context, String id) {
			super();
			this.context = context;
			this.id = id;
		}
		
		@Override
		public void run() {
			super.run();
			
			TCObject checkin = DB.getFirstObject("checkins", "id", id);
			// Rows already marked synced are skipped; CheckinUtil.delete resets synced to "0"
			// before starting this thread, so a pending delete passes this check.
			if(!checkin.get("synced","").equals("1")){
				List<NameValuePair> postparams = new ArrayList<NameValuePair>();
				postparams.add(new BasicNameValuePair("attendeeid", checkin.get("attendeeid")));
				// The server's id comes from an earlier successful CheckinThread upload of this
				// row.
				postparams.add(new BasicNameValuePair("id", checkin.get("server_id")));
				
				String response = Internet.request(DELETE, postparams, context);
				
				try{
					JSONObject json = new JSONObject(response);
					String status = json.getString("status");
					if(status.equals("200")){
						// The row is removed only on status "200"; otherwise it stays with deleted
						// "1" and synced "0", so SyncThread retries the delete.
						DB.remove("checkins", "id", id);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}	
		}
	}
	
	private static class CheckinThread extends Thread{
		private Context context;
		private String id;
		
		public CheckinThread(Context context,String id) {
			super();
			this.context = context;
			this.id = id;
		}
		
		@Override
		public void run() {
			super.run();
			
			TCObject checkin = DB.getFirstObject("checkins", "id", id);
			if(!checkin.get("synced","").equals("1")){
				// The stored time is epoch milliseconds, written by CheckinUtil from new
				// Date().getTime().
				long time = Long.valueOf(checkin.get("time"));
				// The timestamp is formatted in the device's default time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				List<NameValuePair> postparams = new ArrayList<NameValuePair>();
				postparams.add(new BasicNameValuePair("attendeeid", checkin.get("attendeeid")));
				postparams.add(new BasicNameValuePair("parenttype", checkin.get("parenttype")));
				postparams.add(new BasicNameValuePair("parentid", checkin.get("parentid")));
				postparams.add(new BasicNameValuePair("timestamp", sdf.format(new Date(time))));
				
				// An ischeckin of "1" goes to the check-in endpoint; any other value, including
				// the "0" that CheckinUtil.checkout writes, goes to the check-out endpoint.
				String response = Internet.request(checkin.get("ischeckin").equals("1")?CHECKIN:CHECKOUT, postparams, context);
				
				try{
					JSONObject json = new JSONObject(response);
					String status = json.getString("status");
					if(status.equals("200")){
						// The server id is saved with synced "1" so that a later DeleteThread can
						// name this record on the server.
						String server_id = json.getJSONObject("data").getString("id");
						ContentValues cv = new ContentValues();
						cv.put("synced","1");
						cv.put("server_id",server_id);
						DB.update("checkins", cv, "id == "+DatabaseUtils.sqlEscapeString(String.valueOf(id)));
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}	
		}
	}
}
