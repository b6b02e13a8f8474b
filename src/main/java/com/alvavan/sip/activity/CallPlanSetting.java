/*
 * Lists the calling-plan options that SunnoFeatures does not hide, using each feature's display
 * name and enabled flag for its row. Tapping a row runs HttpService.autoLogin on a background
 * thread with a page key chosen by the row's menu type.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvavan.spice.Define;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFeatures;
import com.alvavan.util.GenericItemAdaptor;
import com.alvavan.util.HttpService;

public class CallPlanSetting extends Activity implements AdapterView.OnItemClickListener {

	private ListView						listView;
	private String[]						menu_names;
	private Define.CALLING_PLAN_MENU[]		menu_types;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		listView = (ListView)findViewById(R.id.listview_settings);
		listView.setOnItemClickListener(this);

		// Order matters: funcs[i] is paired with the i-th CALLING_PLAN_MENU constant below, so the
		// enum's declaration order must follow this array.
		final String[] funcs = { "callingplan/prepaid", "callingplan/subscription" };
		final String[] funcNames = new String[funcs.length];
		final boolean[] hides = new boolean[funcs.length];
		final boolean[] enables = new boolean[funcs.length];
		SunnoFeatures sunnoFeatures = SunnoFeatures.getInstance();
		int index = 0;
		for (String f: funcs) {
			hides[index] = sunnoFeatures.isFeatureHide(f);
			enables[index] = sunnoFeatures.isFeatureEnable(f);
			funcNames[index] = sunnoFeatures.getFeatureName(f);
			Log.i("voxline", f + " hide " + hides[index] + " enable " + enables[index] + " name " + funcNames[index]);
			index++;
		}
		
		int count = 0;
		for (boolean hide: hides)
			if (!hide)
				count++;
		int[] images = new int[count];
		menu_types = new Define.CALLING_PLAN_MENU[count];
		menu_names = new String[count];
		boolean[] menu_enables = new boolean[count];
		// Compacts the arrays to visible entries only; j counts rows and i counts features.
		// Example: with prepaid hidden, count is 1 and row 0 gets values()[1] and funcNames[1].
		int j = 0;
		for (int i=0; i!=hides.length; i++) {
			if (!hides[i]) {
				menu_types[j] = Define.CALLING_PLAN_MENU.values()[i];
				menu_names[j] = funcNames[i];
				menu_enables[j] = enables[i];
				images[j] = R.drawable.list_settings;
				j++;
			}
		}

		// No secondary text is given, and every row uses the same settings icon.
		listView.setAdapter(new GenericItemAdaptor(this, menu_names, null, images, menu_enables));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position counts visible rows, so it is looked up in the compacted menu_types rather than
		// in funcs.
		final Define.CALLING_PLAN_MENU type = menu_types[position];
		switch (type) {
		case MENU_PLAN_PREPAID:
			// autoLogin runs on a worker thread because it makes network calls, which must stay
			// off the main thread.
			new Thread() {
				public void run() {
					HttpService.autoLogin(CallPlanSetting.this, "prepaid-info-wap");
				}
			}.start();
			break;
		case MENU_PLAN_SUBSCRIPTION:
			new Thread() {
				public void run() {
					HttpService.autoLogin(CallPlanSetting.this, "sub-info-wap");
				}
			}.start();
			break;
		}
	}
}
