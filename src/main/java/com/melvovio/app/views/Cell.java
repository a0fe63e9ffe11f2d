package com.melvovio.app.views;

import android.content.Context;
import android.widget.TextView;

/**
 * A tappable row of a screen: an icon and a text.
 */
public class Cell extends TextView {

	public Cell(Context context) {
		super(context);
	}
}
