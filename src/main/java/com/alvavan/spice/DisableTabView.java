/*
 * A tab view built from the shared tab layout that shows an image and a gray label and takes no
 * input.
 */
package com.alvavan.spice;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DisableTabView extends LinearLayout {
	/**
	 * Constructor of this view.
	 */
	public DisableTabView(Context context, int imageID, String label) {
		super(context);

		inflate(context, R.layout.tab, this);
		this.setEnabled(false);
		this.setClickable(false);
		
		ImageView iv = (ImageView) findViewById(R.id.tabImageView);
		iv.setImageResource(imageID);
		// The image is marked selected while the view itself is disabled and not clickable, so it
		// keeps its selected look.
		iv.setSelected(true);
		
		TextView tv = (TextView) findViewById(R.id.tabTextView);
		tv.setTextColor(Color.DKGRAY);
		tv.setText(label);
		
	}

}
