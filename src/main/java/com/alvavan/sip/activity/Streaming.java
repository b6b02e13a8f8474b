/*
 * Builds a menu of streaming items from a fixed key list and dials an access number when an item
 * is tapped. Items that SunnoFeatures marks hidden are dropped. onCreate fills per-key arrays,
 * compacts the visible entries into menu_types and menu_names, and hands them to
 * GenericItemAdaptor together with each visible item's enabled flag. onListItemClick maps the
 * tapped row back through menu_types. Access numbers come from SunnoSettings, with a built-in
 * fallback for each item.
 */
package com.alvavan.sip.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.alvavan.spice.Define;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.spice.SunnoFeatures;
import com.alvavan.spice.SunnoSettings;
import com.alvavan.util.GenericItemAdaptor;

/** listView - MUST contain a ListView object **/
public class Streaming extends ListActivity {
    /**
     * Indexed by visible row, not by key, so a row position from the list maps straight into this
     * array.
     */
    private Define.STREAMING_MENU[] menu_types;

    private String[] menu_names;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);

        // list of keys we've have
        String[] keys = {
                "streaming/music",
                "streaming/devotional",
        };
        // These three arrays run parallel to keys, with one slot per key whether it is hidden or
        // not.
        String[] keynames = new String[keys.length];
        boolean[] hides = new boolean[keys.length];
        boolean[] enables = new boolean[keys.length];
        SunnoFeatures dss = SunnoFeatures.getInstance();
        int i = 0;
        for (String k : keys) {
            hides[i] = dss.isFeatureHide(k);
            enables[i] = dss.isFeatureEnable(k);
            keynames[i] = dss.getFeatureName(k);
            Log.i("mediaring", k + " hide " + hides[i] + " enable " + enables[i] + " name " + keynames[i]);
            ++i;
        }
        int count = 0;
        for (boolean h : hides) {
            if (!h)
                ++count;
        }
        // Sized to the visible count; for example, with the music key hidden, count is 1 and only
        // the devotional entry fills slot 0.
        int[] image_ids = new int[count]; // count of items to show
        menu_types = new Define.STREAMING_MENU[count];
        menu_names = new String[count];
        boolean[] menu_enables = new boolean[count];
        int counter = 0;
        for (i = 0; i != hides.length; ++i) {
            if (!hides[i]) {
                // The key index doubles as the enum ordinal, so keys must stay in the same order
                // as the STREAMING_MENU constants; a key past the last constant throws
                // ArrayIndexOutOfBoundsException.
                menu_types[counter] = Define.STREAMING_MENU.values()[i];
                menu_names[counter] = keynames[i];
                menu_enables[counter] = enables[i];
                switch (menu_types[counter]) {
                    case MENU_MUSIC:
                        image_ids[counter] = R.drawable.music;
                        break;
                    case MENU_DEVOTIONAL:
                        image_ids[counter] = R.drawable.devotional;
                        break;
                    default:
                        break;
                }
                ++counter;
            }
        }
        setListAdapter(new GenericItemAdaptor(this, menu_names, null, image_ids, menu_enables));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Define.STREAMING_MENU type = menu_types[position];
        switch (type) {
            case MENU_MUSIC: {
                String accnumber;
                accnumber = SunnoSettings.getInstance().getAttributeValue("streaming/music", "accessnumber");
                // A missing accessnumber attribute falls back to the fixed number for this item.
                if (accnumber == null) {
                    accnumber = "2101";
                }
                SunnoFactory.makeCall(getApplicationContext(), accnumber, null, true);
                break;
            }
            case MENU_DEVOTIONAL: {
                String accnumber;
                accnumber = SunnoSettings.getInstance().getAttributeValue("streaming/devotional",
                        "accessnumber");
                if (accnumber == null) {
                    accnumber = "2102";
                }
                SunnoFactory.makeCall(getApplicationContext(), accnumber, null, true);
                break;
            }
            default:
                break;
        }
    }
}
