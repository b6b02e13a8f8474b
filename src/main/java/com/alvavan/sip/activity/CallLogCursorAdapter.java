/*
 * Binds call log rows to the generic list item layout: an icon chosen by call type, the phone
 * number as the title and the call time as info text, formatted with Date.toLocaleString.
 */
package com.alvavan.sip.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavan.spice.R;

import java.util.Date;

public class CallLogCursorAdapter extends CursorAdapter {

	private int		   			phoneIndex;
	private int		   			timeIndex;
	private int	   				typeIndex;
	private LayoutInflater		mInflater;
	private int[]				images;

	public CallLogCursorAdapter(Context context, Cursor c) {
		super(context, c);
		// Column indexes are looked up once from the constructor's cursor, so any cursor bound
		// later must keep the same column layout.
		typeIndex = c.getColumnIndex("type");
		timeIndex = c.getColumnIndex("time");
		phoneIndex = c.getColumnIndex("phone");
		mInflater = LayoutInflater.from(context);
		images = new int[] {R.drawable.icon_outgoingcalls, R.drawable.icon_incomingcalls, R.drawable.icon_missedcall_notification};
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView imageView = (ImageView)view.findViewById(R.id.genericListImageView);
		long type = cursor.getLong(typeIndex);
		// The type value indexes images directly: 0 outgoing, 1 incoming, 2 missed; other values
		// throw ArrayIndexOutOfBoundsException.
		imageView.setImageResource(images[(int) type]);
		
		TextView title = (TextView)view.findViewById(R.id.genericListTextView);			
		TextView time = (TextView)view.findViewById(R.id.genericListInfoTextView);
		title.setText(cursor.getString(phoneIndex));
		long lTime = cursor.getLong(timeIndex);
		Date date = new Date(lTime);
		// The time column is read as epoch milliseconds and shown in the default locale and time
		// zone.
		time.setText(date.toLocaleString());
		time.setVisibility(View.VISIBLE);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.generic_list_item, parent, false);
	}

}
