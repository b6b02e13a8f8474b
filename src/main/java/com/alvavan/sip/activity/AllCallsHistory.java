/*
 * Shows the call log as a list and places a call to the number of a tapped row. Each time the
 * activity is created or resumed, initialise queries the call log for the FROM columns, and
 * showEvents wraps the new cursor in a CallsItemAdapter after closing the previous adapter's
 * cursor. onDestroy closes the last cursor. The options menu can clear every logged event, after
 * which the screen closes.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AllCallsHistory extends Activity {

	private ListView			listView;
	protected Cursor			cursor;
	/**
	 * CursorAdapter needs a column named _id; the other three are the ones the adapter and the
	 * click handler read.
	 */
	protected String[]			FROM = { "_id", "type", "phone", "time" };
	private CallsItemAdapter	callsAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllogs);
		setTitle("voxline - Recent Calls");
		listView = (ListView)findViewById(R.id.call_logs);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// CursorAdapter.getItem returns its cursor moved to this row, so the phone column
				// is read from the tapped entry.
				Cursor cursor = (Cursor) callsAdapter.getItem(position);
				String phoneNo = cursor.getString(cursor.getColumnIndex("phone"));
				String scheme = null;
				boolean here = true;
				SunnoFactory.makeCall(getApplicationContext(), phoneNo, scheme, here);
				// The history screen closes once the call has been handed to SunnoFactory.
				finish();
			}
		});

		initialise();
	}

	protected void onResume() {
		super.onResume();
		// onCreate also calls initialise, so on first launch the log is queried twice and
		// showEvents closes the first cursor.
		initialise();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (callsAdapter != null) callsAdapter.getCursor().close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_clear, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.menu_clear:
	            SunnoFactory.getCallMgr().getCallLog().clearAllEvents();
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	protected void initialise() {
		// Each call replaces the cursor and adapter; showEvents closes the previous cursor.
		cursor = SunnoFactory.getCallMgr().getCallLog().getAllEvents(FROM);
		showEvents(cursor);
	}

	protected void showEvents(Cursor cursor) {
		// Closing here, before the new adapter replaces the old one, keeps only one cursor open
		// for this activity.
		if (callsAdapter != null) callsAdapter.getCursor().close();
		callsAdapter = new CallsItemAdapter(this, cursor);
		listView.setAdapter(callsAdapter);
	}

	/**
	 * Binds call log entries from the cursor to list rows.
	 */
	public class CallsItemAdapter extends CursorAdapter {

		private int		   			phoneIndex;
		private int		   			timeIndex;
		private int	   				typeIndex;
		private LayoutInflater		mInflater;
		private int[]				images;

		public CallsItemAdapter(Context context, Cursor c) {
			super(context, c);
			typeIndex = c.getColumnIndex("type");
			timeIndex = c.getColumnIndex("time");
			phoneIndex = c.getColumnIndex("phone");
			mInflater = LayoutInflater.from(context);
			// Order matters: the type column indexes this array, so 0 shows outgoing, 1 incoming
			// and 2 missed; any other value throws ArrayIndexOutOfBoundsException in bindView.
			images = new int[] {R.drawable.icon_outgoingcalls, R.drawable.icon_incomingcalls, R.drawable.icon_missedcall_notification};
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView imageView = (ImageView)view.findViewById(R.id.genericListImageView);
			long type = cursor.getLong(typeIndex);
			imageView.setImageResource(images[(int) type]);

			TextView title = (TextView)view.findViewById(R.id.genericListTextView);			
			TextView time = (TextView)view.findViewById(R.id.genericListInfoTextView);
			title.setText(cursor.getString(phoneIndex));
			// The time column is read as epoch milliseconds, which is what Date(long) takes.
			long lTime = cursor.getLong(timeIndex);
			Date date = new Date(lTime);
			// The pattern gives weekday, two-digit day, abbreviated month, four-digit year and
			// 12-hour time with an AM/PM marker, in the default locale and time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy h:mm a");
			String formattedDate = dateFormat.format(date);
			time.setText(formattedDate);
			time.setVisibility(View.VISIBLE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.generic_list_item, parent, false);
		}

	}

}
