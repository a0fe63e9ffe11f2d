package com.melvovio.app.utils;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Converter {

	/**
	 * @return the first letter of the name, or "" when it has none
	 */
	public static String getInitial(String name){
		name = name.trim();
		return name.length() == 0 ? "" : name.substring(0, 1);
	}

	/**
	 * @return the md5 of the text as 32 lowercase hex digits
	 */
	public static String md5(String text){
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static int convertDpToPixel(float dp, Context context){
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
