/*
 * Shows the settings menu built from two feature keys, skipping the hidden ones, and opens sign-in
 * or call settings when a row is tapped. The visible entries are compacted into menu_types, so a
 * tapped position maps back to its SETTING_MENU value. The screen registers with the shared
 * SettingsServer on creation, removes itself on destroy, and finishes whenever settings change.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvavan.spice.Define;
import com.alvavan.spice.R;
import com.alvavan.spice.SettingsServer;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.spice.SunnoFeatures;
import com.alvavan.util.GenericItemAdaptor;

public class SubSettings extends Activity implements AdapterView.OnItemClickListener, SettingsServer.SettingsListener {

    /**
     * Holds the SETTING_MENU value for each visible row, in row order.
     */
    private Define.SETTING_MENU[] menu_types;

    private String[] menu_names;

    private ListView listView;

    private SettingsServer settingsServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);
        listView = (ListView) findViewById(R.id.listview_settings);
        listView.setOnItemClickListener(this);
        // list of keys we've have
        String[] keys = {
                "setting/signin", "setting/call",
        };
        String[] keynames = new String[keys.length];
        // The per-key flags are read only here in onCreate, so this instance keeps the menu it was
        // built with.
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
        int[] image_ids = new int[count]; // count of items to show
        menu_types = new Define.SETTING_MENU[count];
        menu_names = new String[count];
        boolean[] menu_enables = new boolean[count];
        int counter = 0;
        for (i = 0; i != hides.length; ++i) {
            if (!hides[i]) {
                // As in Streaming, the key index is used as the enum ordinal, so the keys array
                // and SETTING_MENU must list their entries in the same order.
                menu_types[counter] = Define.SETTING_MENU.values()[i];
                menu_names[counter] = keynames[i];
                menu_enables[counter] = enables[i];
                // Every visible row gets the same settings icon.
                image_ids[counter] = R.drawable.list_settings;
                ++counter;
            }
        }
        listView.setAdapter(new GenericItemAdaptor(this, menu_names, null, image_ids, menu_enables));

        settingsServer = SettingsServer.getInstance();
        // Registered last, after the list is ready; onDestroy removes it so the shared server
        // holds no reference to a finished activity.
        settingsServer.addSettingsListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settingsServer.removeSettingsListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position counts only visible rows, so it indexes menu_types directly.
        Define.SETTING_MENU type = menu_types[position];
        switch (type) {
            case MENU_SIGNIN: {
                SunnoFactory.gotoRegistration(this, false, false, false, false);
                break;
            }
            case MENU_CALL: {
                startActivity(new Intent(this, CallSettings.class));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onSettingsChange() {
        // close when settings change
        finish();
    }
}
