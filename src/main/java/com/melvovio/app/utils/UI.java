package com.melvovio.app.utils;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.views.Cell;

public class UI {

	/**
	 * @return the drawable, painted in the colour where it is not transparent
	 */
	public static Drawable getColorOverlay(int resid, int color){
		Drawable d = App.context.getResources().getDrawable(resid).mutate();
		d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return d;
	}

	/**
	 * Gives every text of the group the app's font, keeping its style.
	 */
	public static void setFont(ViewGroup group){
		for(int i = 0; i < group.getChildCount(); i++){
			View v = group.getChildAt(i);
			if(v instanceof ViewGroup){
				setFont((ViewGroup) v);
			} else if(v instanceof TextView){
				Typeface tf = ((TextView) v).getTypeface();
				((TextView) v).setTypeface(Typeface.create(Typeface.SANS_SERIF, tf == null ? Typeface.NORMAL : tf.getStyle()));
			}
		}
	}

	/**
	 * Adds a cell with an icon, its text and an optional second line to the content.
	 */
	public static Cell addCell(ViewGroup content, String text, String subtext, Drawable icon){
		Cell c = new Cell(content.getContext());
		c.setText(subtext == null ? text : text + "\n" + subtext);
		c.setTextColor(0xff222222);
		c.setGravity(Gravity.CENTER_VERTICAL);
		int padding = Converter.convertDpToPixel(12, content.getContext());
		c.setPadding(padding, padding, padding, padding);
		c.setCompoundDrawablePadding(padding);
		icon.setBounds(0, 0, padding * 2, padding * 2);
		c.setCompoundDrawables(icon, null, null, null);
		content.addView(c);
		return c;
	}

	/**
	 * @return a background that darkens while pressed
	 */
	public static Drawable getBackground(){
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xffd0d8e0));
		bg.addState(new int[]{}, new ColorDrawable(0xfff7f7f7));
		return bg;
	}
}
