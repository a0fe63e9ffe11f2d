package com.melvovio.app.utils.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads images off the UI thread and shows them in their view.
 */
public class FastImageLoader {

	private Handler handler = new Handler(Looper.getMainLooper());

	public void DisplayImage(String url, ImageView view){
		DisplayImage(url, view, 0, 0);
	}

	/**
	 * Shows the image scaled to height and width, when both are given.
	 */
	public void DisplayImage(final String url, final ImageView view, final int height, final int width){
		new Thread(){
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(bitmap == null)
					return;
				final Bitmap shown = height > 0 && width > 0 ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						view.setImageBitmap(shown);
					}
				});
			}
		}.start();
	}
}
