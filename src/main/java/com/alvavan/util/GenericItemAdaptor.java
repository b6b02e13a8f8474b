/*
 * Feeds a list view from parallel arrays indexed by row position: labels, plus optional details,
 * image resources and enabled flags. setOptions replaces all four arrays at once. The row count
 * comes from the options array alone, so any other non-null array must be at least as long. Rows
 * reuse a recycled view when one is given and inflate the generic list item otherwise.
 */
package com.alvavan.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavan.spice.R;

public class GenericItemAdaptor extends BaseAdapter {
	private LayoutInflater inflater;
	private String[] options;
	private String[] details;
	private int[] images;
	private boolean[] enables;

	public GenericItemAdaptor(Context context, String[] options, String[] details, int[] images, boolean[] enables) {
		setOptions(options, details, images, enables);
		inflater = LayoutInflater.from(context);
	}

	public void setOptions(String[] options, String[] details, int[] images, boolean[] enables) {
		this.options = options;
		this.details = details;
		this.images = images;
		this.enables = enables;
	}

	public int getCount() {
		return options == null? 0: options.length;
	}

	/**
	 * Items and ids are just positions; callers look up the arrays themselves.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Without an enables array every row counts as enabled; with one, this returns false even if
	 * every flag is true, and isEnabled answers per row.
	 */
	public boolean areAllItemsEnabled() {
		return enables == null;
	}

	@Override
	public boolean isEnabled(int position) {
		return enables != null? enables[position]: true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if ( v == null) {
	        v = inflater.inflate(R.layout.generic_list_item, parent, false);
		}

		if (images != null) {
			ImageView image = (ImageView) v.findViewById(R.id.genericListImageView);
			image.setImageResource(images[position]);
		}

		TextView textView = (TextView) v.findViewById(R.id.genericListTextView);

		if (options[position] != null) {
		    textView.setText(options[position]);
			if (enables != null) {
				textView.setEnabled(enables[position]);
			}
		}

		// Shows the detail line only when this row has one and hides it otherwise, so a recycled
		// row never keeps an earlier row's detail.
		if (details != null && details[position] != null) {
			textView = (TextView) v.findViewById(R.id.genericListInfoTextView);
			textView.setText(details[position]);
			textView.setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.genericListInfoTextView).setVisibility(View.GONE);
		}

		return v;
	}
}
