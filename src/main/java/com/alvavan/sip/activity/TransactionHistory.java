/*
 * Downloads the user's transaction history as HTML, splits it into one row per <br/>-separated
 * entry, and lists the rows. onCreate calls initialise, which starts a 20-second Timer and a
 * progress dialog and then runs downloadHistory on an AsyncTask. onPostExecute builds the rows on
 * the UI thread and posts MSG_DOWNLOAD_OK. The handler, the timer callback and onPostExecute share
 * historyTimeout and pd: whichever path ends first dismisses the dialog, and a timeout or a build
 * failure finishes the activity.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.dratevan.tools.Timer;
import org.dratevan.tools.TimerListener;

public class TransactionHistory extends Activity implements TimerListener {

    static final int MSG_DOWNLOAD_OK = 1;

    static final int MSG_DOWNLOAD_ERROR = 2;

    /**
     * Timer length for the whole download; when it expires, onTimeout posts MSG_DOWNLOAD_ERROR and
     * the screen closes.
     */
    static final int DOWNLOAD_TIMEOUT = 20000; // milliseconds

    private static String TAG = "TransactionHistory";

    private Timer historyTimeout;

    /**
     * Null until buildHistory runs; getCount reads its length, so the adapter is attached to the
     * list only after a build.
     */
    private String[] history = null;

    private String urlStr;

    /**
     * Raw response body, written on the background thread; it stays null when the server does not
     * answer 200 or the read fails.
     */
    private String html;

    private URLConnection ucon;

    private ListView history_list;

    private ProgressDialog pd;

    private HistoryItemAdapter historyItemAdapter;

    /**
     * Every message first stops the timer, so it cannot fire once the outcome is known.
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
        // history starts null on each new instance, so each creation triggers a fresh download.
        if (history == null) {
            initialise();
        }
        // This is set after initialise has started the task; that works because onPostExecute is
        // posted to the UI thread and only runs after onCreate returns.
        historyItemAdapter = new HistoryItemAdapter(TransactionHistory.this); 
        this.history_list		= (ListView)	findViewById(R.id.listview_history);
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
        // Cleared before posting, so handleMessage does not halt a timer that has already fired.
        historyTimeout = null;
        Message msg = new Message();
        msg.what = MSG_DOWNLOAD_ERROR;
        handler.sendMessage(msg);
    }

    protected void initialise() {
        // Start a timer
        if (historyTimeout != null) {
            historyTimeout.halt();
        }
        // Any earlier timer is halted above before this one replaces it.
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
                // The timer is halted here but left set; handleMessage nulls it when the OK or
                // error message arrives.
                if (historyTimeout != null) {
                    historyTimeout.halt();
                }
                // pd is null once a timeout has dismissed it and closed the screen, so the list is
                // not built for a finished activity.
                if (pd != null) {
                    try {
                        buildHistory();
                        history_list.setAdapter(historyItemAdapter);
                        Message msg = new Message();
                        msg.what = MSG_DOWNLOAD_OK;
                        handler.sendMessage(msg);
                    }
                    catch (Exception e) {
                        // No history to build (html is null when the download failed): close
                        // the screen as a timeout does.
                        handler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
                    }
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
        try {
            urlStr = SunnoFactory.getUser().getUrl().transactionHistory();
            Log.e(TAG, urlStr);
            URL url = new URL(urlStr);
            ucon = url.openConnection();
            HttpURLConnection httpConnection = (HttpURLConnection) ucon;
            int responseCode = httpConnection.getResponseCode();
            // Only a 200 response is read; any other code leaves html unchanged and logs nothing.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = ucon.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line endings, so one newline is appended to each line to
                        // keep the body's line structure.
                        sb.append(line + "\n");
                    }
                    html = sb.toString();
                }
                catch (Exception e) {}
                finally {
                    try {
                        is.close();
                    }
                    catch (Exception e) {}
                }
            }
        }
        catch (IOException e) {
            Log.v(TAG, "Error: " + e);
        }
    }

    private void buildHistory() {
        // Example: "<b>A|B</b><br/> <br/>C|D" splits into three pieces; tag stripping gives "A|B",
        // " " and "C|D", the blank one is skipped, and j ends at 2.
        String[] temp_history = html.split("<br/>");
        String[] new_history = new String[temp_history.length];
        String entry;
        int j = 0;
        for (int i = 0; i < temp_history.length; i++) {
            // The pattern removes every run from '<' to the next '>', leaving only the text
            // between tags.
            entry = temp_history[i].replaceAll("\\<[^>]*>", "");
            if (entry != null && !entry.trim().isEmpty()) {
                new_history[j] = entry;
                j++;
            }
        }
        // history keeps only the j pieces that were filled in.
        history = new String[j];
        System.arraycopy(new_history, 0, history, 0, j);
        // This has an effect only on a list already using this adapter; on the first build, the
        // adapter is attached just after.
        historyItemAdapter.notifyDataSetChanged();
    }

    private class HistoryItemAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public HistoryItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public Object getItem(int position) {
            // Returns the position itself, not the row text.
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
        	
            // Rows are expected as "title|detail"; any other number of parts leaves the view
            // showing whatever a recycled row or the layout already holds.
            String[] history_item = history[position].split("\\|");
            if (history_item.length == 2) {
                ImageView imageView = (ImageView)v.findViewById(R.id.historyListImageView);
                imageView.setImageResource(R.drawable.icon_outgoingcalls);
                imageView.setVisibility(View.VISIBLE);
                // Rows whose title mentions Transfer show no call icon.
                if (history_item[0].contains("Transfer")) {
                    imageView.setVisibility(View.GONE);
                }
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
            return history.length;
        }
    }

}
