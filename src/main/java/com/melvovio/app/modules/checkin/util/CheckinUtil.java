/*
 * Tracks each attendee's latest check-in state for one parent, an event or a session given by
 * parenttype and parentid, and records new check-ins, check-outs and deletions. The constructor
 * reads one summary row per attendee into memory once; checkin and checkout insert a new unsynced
 * row, update that in-memory state, and pass the row id to CheckinRequest for upload. The static
 * delete either drops a row the server never received or flags it deleted and asks the server to
 * remove it. Changes made through another instance are not seen until a new CheckinUtil is built.
 */
package com.melvovio.app.modules.checkin.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.melvovio.AutosalonBrussels20143240.R;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckinUtil {
	
	/**
	 * Holds the same attendee ids as the checkins list, used for a quick contains test; each
	 * attendee appears at most once in both lists.
	 */
	private List<String> ids = new ArrayList<String>();
	private List<Checkin> checkins = new ArrayList<Checkin>();
	
	private String parenttype;
	private String parentid;
	private Context context;
	
	public CheckinUtil(Context context, String parenttype, String parentid){
		this.context = context;
		this.parenttype = parenttype;
		this.parentid = parentid;
		
		// In SQLite, a bare column in a query with a single MAX takes its value from the row
		// holding that maximum, so ischeckin is the state of each attendee's latest non-deleted
		// record.
		String query = "SELECT attendeeid, MAX(time) AS time, ischeckin FROM checkins WHERE parenttype == %1$s AND parentid == %2$s AND deleted != '1' GROUP BY attendeeid";
		query = String.format(query, DatabaseUtils.sqlEscapeString(String.valueOf(parenttype)), DatabaseUtils.sqlEscapeString(String.valueOf(parentid)));
		for(TCObject item:DB.getQueryFromDb(query)){
			ids.add(item.get("attendeeid"));
			checkins.add(new Checkin(item.get("attendeeid"),item.get("time"),item.get("ischeckin")));
		}
	}
	
	/**
	 * Counts attendees whose latest record is a check-in.
	 */
	public int getCurrentlyIn(){
		int size = 0;
		for(Checkin c:checkins){
			if(c.ischeckin){
				size++;
			}
		}
		return size;
	}
	
	/**
	 * Counts attendees whose latest record is a check-out.
	 */
	public int getCheckout(){
		int size = 0;
		for(Checkin c:checkins){
			if(!c.ischeckin){
				size++;
			}
		}
		return size;
	}
	
	/**
	 * An attendee with no record for this parent counts as not checked in.
	 */
	public boolean isCheckedIn(String attendeeid){
		if(ids.contains(attendeeid)){
			for(Checkin c: checkins){
				if(c.attendeeid.equals(attendeeid)){
					return c.ischeckin;
				}
			}
		}
		return false;
	}
	
	public String getCheckinString(String attendeeid){
		if(ids.contains(attendeeid)){
			for(Checkin c: checkins){
				if(c.attendeeid.equals(attendeeid)){
					return c.getCheckinString(context);
				}
			}
		}
		return "";
	}
	
	/**
	 * Inserts an unsynced check-in row, updates or adds the attendee's in-memory entry, then
	 * starts the upload at once; if that upload fails, CheckinRequest.sync can send the row later.
	 */
	public void checkin(String attendeeid){
		long time = new Date().getTime();
		String id = getNextId();
		
		ContentValues cv = new ContentValues();
		cv.put("id",id);
		cv.put("attendeeid", attendeeid);
		cv.put("time",time);
		cv.put("ischeckin", "1");
		cv.put("deleted", "0");
		cv.put("synced", "0");
		cv.put("parenttype", parenttype);
		cv.put("parentid", parentid);
		DB.insert("checkins", cv);
		
		if(ids.contains(attendeeid)){
			for(Checkin c: checkins){
				if(c.attendeeid.equals(attendeeid)){
					c.ischeckin = true;
					c.time = time;
				}
			}
		}else{
			ids.add(attendeeid);
			checkins.add(new Checkin(attendeeid, time+"","1"));
		}
		
		CheckinRequest.checkin(context,id);
	}
	
	public void checkout(String attendeeid){
		long time = new Date().getTime();
		String id = getNextId();
		
		ContentValues cv = new ContentValues();
		cv.put("id",id);
		cv.put("attendeeid", attendeeid);
		cv.put("time",time);
		cv.put("ischeckin", "0");
		cv.put("deleted", "0");
		cv.put("synced", "0");
		cv.put("parenttype", parenttype);
		cv.put("parentid", parentid);
		DB.insert("checkins", cv);
		
		if(ids.contains(attendeeid)){
			for(Checkin c: checkins){
				if(c.attendeeid.equals(attendeeid)){
					c.ischeckin = false;
					c.time = time;
				}
			}
		}else{
			ids.add(attendeeid);
			checkins.add(new Checkin(attendeeid, time+"","0"));
		}
		
		// Check-outs use the same upload call, which picks the check-out endpoint because
		// ischeckin is "0".
		CheckinRequest.checkin(context,id);
	}
	
	public static void delete(Context context,String id){
		// A row with synced "0", or no synced value at all, was never confirmed by the server, so
		// removing it locally is enough.
		if(DB.getFirstObject("checkins", "id", id).get("synced", "0").equals("0")){
			DB.remove("checkins", "id", id);
		}else{
			// A synced row is kept so that its server_id can be sent, and synced "0" lets
			// SyncThread retry if this request fails.
			ContentValues cv = new ContentValues();
			cv.put("deleted", "1");
			cv.put("synced", "0");
			DB.update("checkins", cv, "id == "+DatabaseUtils.sqlEscapeString(String.valueOf(id)));
			CheckinRequest.delete(context, id);
		}
	}
	
	/**
	 * Returns "1" for an empty table, otherwise the highest numeric id plus one; for example a top
	 * id of "9" gives "10". "id +0 DESC" sorts numerically so "10" ranks above "9".
	 */
	private String getNextId() {
		if(DB.getSize("checkins") == 0){
			return "1";
		}
		
		String topID = DB.getFirstObject("checkins", "id +0 DESC").get("id");
		return String.valueOf(Integer.valueOf(topID)+1);
	}
	
	/**
	 * Latest known state of one attendee; time is epoch milliseconds and ischeckin is true only
	 * for the stored value "1".
	 */
	public static class Checkin{
		public long time;
		public boolean ischeckin;
		public String attendeeid;
		
		public Checkin(String attendeeid, String time, String ischeckin) {
			super();
			this.attendeeid = attendeeid;
			this.time = Long.valueOf(time);
			this.ischeckin = ischeckin.equals("1");
		}
		
		public String getCheckinString(Context context){
			// The chosen string resource receives the record's date and time, formatted by
			// Dateparser, as its argument.
			int resid = ischeckin?R.string.Checked_in_at:R.string.Checked_out_at;
			return context.getString(resid, Dateparser.toDateTime(context, new Date(time)));
		}
	}
}
