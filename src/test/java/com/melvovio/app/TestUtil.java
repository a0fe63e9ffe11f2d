package com.melvovio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;

import java.net.URI;
import java.util.function.BooleanSupplier;

import stubs.ApiServer;

/** What the tests share: the stand-in server, waiting for answers, finding views. */
public class TestUtil {

	public static void startServer() throws Exception {
		ApiServer.start(URI.create(Internet.SERVER).getPort());
	}

	/** Runs the UI thread until the condition holds, for at most ten seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for(int i = 0; i < 500 && !condition.getAsBoolean(); i++){
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Hears the answer of a request. */
	public static class Listener implements ActivityFeedRequest.ActivityFeedListener {
		public Boolean ok;

		@Override
		public void onSucces() {
			ok = true;
		}

		@Override
		public void onFail() {
			ok = false;
		}

		public boolean await() throws InterruptedException {
			TestUtil.await(() -> ok != null);
			return ok;
		}
	}

	public static <T extends View> T find(View v, Class<T> type) {
		if(type.isInstance(v))
			return type.cast(v);
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++){
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if(found != null)
				return found;
		}
		return null;
	}

	/** @return the position of the post with the text in the list, or -1 */
	public static int position(ListView list, String text) {
		for(int i = 0; i < list.getAdapter().getCount(); i++){
			Object item = list.getAdapter().getItem(i);
			if(item instanceof TCObject && ((TCObject) item).get("text").equals(text))
				return i;
		}
		return -1;
	}

	/** @return the row at the position, as the list shows it */
	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
