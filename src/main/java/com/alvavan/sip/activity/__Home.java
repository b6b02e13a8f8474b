/*
 * Home screen that shows the main layout and an options menu for About, Settings, a SIP call and
 * exit. The menu is rebuilt each time it opens, and each selection starts an activity or intent,
 * or closes the screen.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.alvavan.spice.About;
import com.alvavan.spice.R;

public class __Home extends Activity {
    /**
     * Item ids are offsets from Menu.FIRST; onOptionsItemSelected switches on these same
     * constants, so they must stay distinct.
     */
    private static final int FIRST_MENU_ID = Menu.FIRST;
    private static final int RECENT_CALL_MENU_ITEM = FIRST_MENU_ID+3;
	private static final int ABOUT_MENU_ITEM = FIRST_MENU_ID+2;
    private static final int EXIT_MENU_ITEM = FIRST_MENU_ID+5;
    private static final int CONFIGURE_MENU_ITEM = FIRST_MENU_ID+1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }
    
    protected void onPause()
    {
        super.onPause();
    }

    protected void onResume()
    {
        super.onResume();
    }
    
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// This runs before every display of the menu, so clearing first keeps items from being
    	// added again.
    	menu.clear();
    	// Every item uses order 0, so items appear in the order they are added.
    	menu.add(0, ABOUT_MENU_ITEM, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
    	menu.add(0, CONFIGURE_MENU_ITEM, 0, R.string.menu_settings).setIcon(R.drawable.menu_settings);

    	menu.add(0, RECENT_CALL_MENU_ITEM, 0, R.string.menu_recentcalls).setIcon(android.R.drawable.ic_menu_call);
        
        menu.add(0, EXIT_MENU_ITEM, 0, R.string.menu_exit).setIcon(android.R.drawable.ic_menu_call);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // The superclass result is returned unchanged, even when a case below handles the item.
        boolean bReturn = super.onOptionsItemSelected(item);

    	switch(item.getItemId()) 
    	{
    	case ABOUT_MENU_ITEM:
    		{
    			Intent myIntent = new Intent(this, About.class);
        		startActivity(myIntent);
    		}
    		break;

    	case CONFIGURE_MENU_ITEM:
        	{
    			Intent myIntent = new Intent(this, Settings.class);
        		startActivity(myIntent);
        	}
            break;

        case RECENT_CALL_MENU_ITEM:
        	{
        		// Builds "sip:" plus host; ACTION_CALL places the call directly instead of opening
        		// a dialer.
        		String host = "sampleuser";
        		String callurl = "sip:"+host;
        		startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(callurl)));
        	}
            break;
  	
        case EXIT_MENU_ITEM:
        	{
				// Exit only finishes this activity.
				finish();
        	}
            break;
    	}
        return bReturn;
    }
}
