/*
 * Maps a colour name to a fixed ARGB int; the two navigation names share one value, and any other
 * name throws IllegalArgumentException.
 */
package com.melvovio.app.utils;

/**
 * The app's layout options: its colours by name.
 */
public class LO {

	public static int getLo(String name){
		switch(name){
		case "navbarColor":
		case "navigationColor":
			return 0xff1f4e79;
		case "actionImageOverlayColor":
			return 0xff5b7d99;
		case "seperatorBackgroundColor":
			return 0xff2a6f97;
		case "separatorTextColor":
			return 0xffffffff;
		default:
			throw new IllegalArgumentException("No colour " + name);
		}
	}
}
