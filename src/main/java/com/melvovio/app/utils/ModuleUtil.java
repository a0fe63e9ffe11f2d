package com.melvovio.app.utils;

import com.melvovio.app.utils.database.DB;

/**
 * Which modules the app's events have turned on.
 */
public class ModuleUtil {

	public static final String LAUNCHER_CHECKIN = "checkin";
	public static final String LAUNCHER_MY_PROFILE = "myprofile";

	/**
	 * @return whether any event has the module
	 */
	public static boolean hasModule(String type){
		return hasModule(type, null);
	}

	/**
	 * @return whether the event has the module (any event when eventid is null)
	 */
	public static boolean hasModule(String type, String eventid){
		for(TCObject module : DB.getListFromDb("modules", "type", type, null)){
			if(eventid == null || module.get("eventid").equals(eventid))
				return true;
		}
		return false;
	}
}
