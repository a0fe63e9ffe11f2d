/*
 * Builds a form in code: a text box of at least four lines, a button that asks the system for any
 * image, a send button and an image preview. A picked image is copied into a fixed file in the
 * cache directory and kept in picture. Sending passes the text, that file and the eventid,
 * sessionid and parentpostid arguments to ActivityFeedRequest.addPost, with this fragment as the
 * listener. On success the back stack is popped to the previous screen. On failure a toast is
 * shown and the form keeps its text and picture.
 */
package com.melvovio.app.modules.activityfeed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvovio.AutosalonBrussels20143240.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a post, or a reply when a parentpostid is given: a text and an optional picture.
 */
public class AddPostFragment extends BaseFragment implements ActivityFeedRequest.ActivityFeedListener {

	/**
	 * Request code checked in onActivityResult, so results of any other request are ignored.
	 */
	private static final int PICK_PICTURE = 1;

	private EditText text;
	private ImageView preview;
	private File picture;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);

		text = new EditText(getActivity());
		text.setMinLines(4);
		text.setGravity(Gravity.TOP);
		layout.addView(text);

		Button pick = new Button(getActivity());
		pick.setText(R.string.Picture);
		pick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PICTURE);
			}
		});
		layout.addView(pick);

		Button send = new Button(getActivity());
		send.setText(R.string.Send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = getArguments();
				// Arguments are the opening intent's extras; a missing key gives null, and picture
				// stays null until an image is picked.
				ActivityFeedRequest.addPost(getActivity(), AddPostFragment.this, args.getString("eventid"), args.getString("sessionid"),
						args.getString("parentpostid"), text.getText().toString(), picture);
			}
		});
		layout.addView(send);

		preview = new ImageView(getActivity());
		preview.setAdjustViewBounds(true);
		layout.addView(preview);
		return layout;
	}

	/**
	 * Copies the chosen picture to a file, for the upload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick returns here and keeps any earlier picture.
		if(requestCode != PICK_PICTURE || resultCode != Activity.RESULT_OK)
			return;

		// The name is fixed, so a second pick overwrites the first copy.
		File file = new File(getActivity().getCacheDir(), "post_picture");
		try {
			InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			// Copies in chunks of up to 8192 bytes until read stops returning a positive count.
			for(int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			out.close();
			// Set only after the copy has finished, so a failed copy leaves picture as it was.
			picture = file;
			preview.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.somethingwrong, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onSucces() {
		// Returns to the screen underneath, which Navigation.open put on the back stack.
		getFragmentManager().popBackStack();
	}

	@Override
	public void onFail() {
		Toast.makeText(getActivity(), R.string.somethingwrong, Toast.LENGTH_SHORT).show();
	}
}
