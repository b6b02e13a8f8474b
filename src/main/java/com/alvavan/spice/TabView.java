/*
 * A tab indicator view that inflates the tab layout into itself, then sets the icon from the
 * drawable resource id and the label from the text.
 */
package com.alvavan.spice;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabView extends LinearLayout {

    public TabView(Context context, int resid, String text) {
        super(context);
        inflate(context, R.layout.tab, this);
        ImageView iv = (ImageView) findViewById(R.id.tabImageView);
        iv.setImageResource(resid);
        TextView tv = (TextView) findViewById(R.id.tabTextView);
        tv.setText(text);
    }
}
