/*
 * Fetches the call log as a JSON array through JSONParser2, turns each row into a "number|details"
 * string and lists the rows; tapping a row calls its number and closes the screen. Like
 * TransactionHistory, it starts a 20-second Timer and a progress dialog, downloads on an
 * AsyncTask, and lets the shared handler dismiss the dialog or finish the activity on timeout.
 * Here the background task itself posts MSG_DOWNLOAD_OK as soon as the fetch returns, so the
 * dialog closes before onPostExecute builds the list.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.util.JSONParser2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dratevan.tools.Timer;
import org.dratevan.tools.TimerListener;

public class TransactionHistory2 extends Activity implements TimerListener {

    static final int MSG_DOWNLOAD_OK = 1;

    static final int MSG_DOWNLOAD_ERROR = 2;

    static final int DOWNLOAD_TIMEOUT = 20000; // milliseconds

    /**
     * Shares its log tag with TransactionHistory, so both classes log under the same name.
     */
    private static String TAG = "TransactionHistory";

    private Timer historyTimeout;

    private String[] history = null;
    
    /**
     * Written on the background thread and read in buildHistory, where null means no rows and
     * history stays null.
     */
    private JSONArray json;
    
    private ListView history_list;

    private ProgressDialog pd;

    private HistoryItemAdapter historyItemAdapter;

    /**
     * Created when the activity is constructed on the UI thread, so messages posted from the
     * background task are still handled there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // stop the timer
            if (historyTimeout != null) {
                historyTimeout.halt();
                historyTimeout = null;
            }
            switch (msg.what) {
                case MSG_DOWNLOAD_OK: {
                    Log.i(TAG, "handler MSG_DOWNLOAD_OK");
                    if (pd != null) {
                        Log.e(TAG, "What's going on?!");
                        pd.dismiss();
                        pd = null;
                    }
                    break;
                }
                case MSG_DOWNLOAD_ERROR: {
                    Log.i(TAG, "handler MSG_DOWNLOAD_ERROR");
                    if (pd != null) {
                        pd.dismiss();
                        pd = null;
                    }
                    finish();
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactionhistory);
        setTitle("mediaring" + " - " + "Call Logs");
        // The adapter and list view are set before initialise here, though onPostExecute would
        // only read them after onCreate returns anyway.
        historyItemAdapter = new HistoryItemAdapter(TransactionHistory2.this); 
        this.history_list = (ListView)findViewById(R.id.listview_history);
        if (history == null) {
            initialise();
        }
        history_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The number is read back from the row's title view, which getView fills with the
				// part before '|', the dialnumber.
				TextView phoneNo = (TextView)view.findViewById(R.id.historyListTextView);
				if (phoneNo != null) {
					String uri = null;
					boolean gotoWifi = true;
					SunnoFactory.makeCall(getApplicationContext(), phoneNo.getText().toString(), uri, gotoWifi);
					// The log screen closes once the call is started.
					finish();
				}
			}
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    @Override
    public void onTimeout(Timer t) {
        // Cleared first, so the handler does not halt a timer that has already fired.
        historyTimeout = null;
        Message msg = new Message();
        msg.what = MSG_DOWNLOAD_ERROR;
        handler.sendMessage(msg);
    }

    /**
     * As in TransactionHistory, the download runs on a background task and the list is built on
     * the UI thread once it ends.
     */
    protected void initialise() {
        // Start a timer
        if (historyTimeout != null) {
            historyTimeout.halt();
        }
        historyTimeout = new Timer(DOWNLOAD_TIMEOUT, TAG, this);
        historyTimeout.start();
        // Load history
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        pd = ProgressDialog.show(this, "", "Please wait, downloading history...", true);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Unlike TransactionHistory, the build runs whatever the dialog state; when
                // history stays null, the list gets no adapter and shows nothing.
                buildHistory();
                if (history != null) {
                    history_list.setAdapter(historyItemAdapter);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                downloadHistory();
                return null;
            }
        }.execute();
    }

    private void downloadHistory() {

        JSONParser2 jParser = new JSONParser2();

        // Getting JSON from URL
        json = jParser.getJSONFromUrl2(SunnoFactory.getUser().getUrl().transactionHistory());
        // Posted from the background thread whether or not json came back null, so the OK path
        // also runs after an empty fetch.
        Message msg = new Message();
        msg.what = MSG_DOWNLOAD_OK;
        handler.sendMessage(msg);
    }

    private void buildHistory() {
        String[] new_history = null;
        int j = 0;
        if (json != null) {
            // Sized for every row; rows that throw leave trailing slots empty, and the copy below
            // drops them.
            new_history = new String[json.length()];
            for (int i = 0; i < json.length(); i++) {
                JSONObject row;
                try {
                    row = json.getJSONObject(i);
                    // Each row becomes "dialnumber|billsec secs stime salecost", matching the
                    // two-part split in getView; a row that throws is left out.
                    new_history[j] = row.getString("dialnumber") + "|" + row.getString("billsec") + "secs  " + row.getString("stime") + "  " + row.getString("salecost");
                    j++;

                } 
                catch (JSONException e) {
                    // Example: with three rows where the second lacks salecost, getString throws
                    // for it, j is not advanced, and history ends up with rows one and three.
                    e.printStackTrace();
                } 
                catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        // Attach the json data to a listadaptor
        if (new_history != null) {
            // history keeps only the j rows that were filled in.
            history = new String[j];
            System.arraycopy(new_history, 0, history, 0, j);
            // On the first build, the adapter is not attached yet; onPostExecute attaches it right
            // after.
            historyItemAdapter.notifyDataSetChanged();
        }
    }

    private class HistoryItemAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public HistoryItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Returns the position, not the row string.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean areAllItemsEnabled () {
            return true;
        }

        public boolean isEnabled (int position) {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	View v;
			if (convertView == null) {
		    v = inflater.inflate(R.layout.history_list_item, parent, false);
		    }
			else {
				v = convertView;
			}            
            
            // A dialnumber or other field containing '|' yields more than two parts, and such a
            // row shows whatever the recycled or fresh view held.
            String[] history_item = history[position].split("\\|");
            if (history_item.length == 2) {
                ImageView imageView = (ImageView)v.findViewById(R.id.historyListImageView);
                // Unlike TransactionHistory, every well-formed row shows the outgoing-call icon.
                imageView.setImageResource(R.drawable.icon_outgoingcalls);
                imageView.setVisibility(View.VISIBLE);
                TextView textView = (TextView)v.findViewById(R.id.historyListTextView);
                textView.setText(history_item[0]);
                textView.setEnabled(true);
                TextView detailView = (TextView)v.findViewById(R.id.historyListInfoTextView);
                detailView.setText(history_item[1]);
                detailView.setEnabled(true);
            }

            return v;
        }

        public int getCount() {
            // history is non-null whenever this adapter is attached, since onPostExecute attaches
            // it only after a build has filled it.
            return history.length;
        }
    }

}
