/*
 * Drives the app the way a person would: it signs in, opens the first list entry, types a post and
 * sends it. It then prints every visible text and saves a PNG of the screen. Each step waits for
 * the UI thread before the next one looks up views, since the screens change after clicks and
 * after server answers.
 */
package com.melvovio.app;

import static com.melvovio.app.TestUtil.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.SignIn;

/**
 * The README's start: runs the app in Robolectric against the stand-in server, signed in, writes a
 * post as a person would, prints what the screen shows and writes it to target/start.png.
 * A run, not a test: mvn -q test -Dtest=StartRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

	@Test
	public void start() throws Exception {
		startServer();
		// Sign-in comes before the activity is built, so MainActivity starts with the account
		// already in preferences.
		SignIn.signIn(RuntimeEnvironment.getApplication(), "anna", "anna2014");
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = act.getWindow().getDecorView();

		// Clicks position 0 of the first ListView found depth-first; idling the main looper runs
		// the posted work so the next screen, with its EditText, is there to find.
		find(root, ListView.class).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		EditText text = find(root, EditText.class);
		text.setText("Welcome to the show! Who else is at the hall of classics?");
		((LinearLayout) text.getParent()).getChildAt(2).performClick();
		// Polls for up to ten seconds, 500 rounds of 20 ms, until a ListView shows more than one
		// row, meaning the new post has come back from the server.
		await(() -> find(root, ListView.class) != null && find(root, ListView.class).getChildCount() > 1);

		System.out.println("== Title: " + act.getTitle() + "; menu: " + shadowOf(act).getOptionsMenu().getItem(0).getTitle());
		print(root);
		// The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// or FileOutputStream throws.
		try(FileOutputStream out = new FileOutputStream("target/start.png")){
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Screen written to target/start.png");
	}

	/**
	 * Walks the tree depth-first in pre-order; isShown also checks ancestors, so text on hidden
	 * branches is skipped. EditText and Button extend TextView, so their text prints as well.
	 */
	private void print(View v) {
		if(v instanceof TextView && v.isShown())
			System.out.println(((TextView) v).getText());
		// The instanceof test is part of the loop condition, so a leaf view simply runs no
		// iterations.
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			print(((ViewGroup) v).getChildAt(i));
	}
}
