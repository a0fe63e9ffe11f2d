package com.melvovio.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melvovio.AutosalonBrussels20143240.R;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Internet {

	/** The one setting: the server of the app's API, which takes the picture uploads too */
	public static final String SERVER = System.getProperty("melvovio.server", "http://127.0.0.1:8089/");

	/**
	 * Posts the form to the API; a failure tells the user.
	 * @return the answer's body, or null when the request failed
	 */
	public static String request(String path, List<NameValuePair> params, Context context){
		return request(path, params, context, true);
	}

	/**
	 * Posts the form to the API; with showError a failure tells the user.
	 * @return the answer's body, or null when the request failed
	 */
	public static String request(String path, List<NameValuePair> params, final Context context, boolean showError){
		try {
			HttpPost post = new HttpPost(SERVER + path);
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), HTTP.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			if(showError){
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.somethingwrong, Toast.LENGTH_SHORT).show();
					}
				});
			}
			return null;
		}
	}
}
