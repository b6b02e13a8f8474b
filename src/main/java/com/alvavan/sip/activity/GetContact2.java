/*
 * Lets the user pick a contact and hands one of its phone numbers back to the calling activity,
 * with every contact lookup going through PhoneContact3. show loads contacts for the current
 * search text and feeds their names to the list. Tapping a row asks PhoneContact3 for that
 * contact's numbers, stores them in results and shows a single-choice dialog. Picking a number
 * returns it under "target" with RESULT_OK and finishes; Back or either menu item finishes with no
 * result.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavan.spice.R;
import com.alvavan.util.GenericItemAdaptor;
import com.alvavan.util.PhoneContact3;

import java.util.ArrayList;
import java.util.Vector;

public class GetContact2 extends Activity implements DialogInterface.OnKeyListener, AdapterView.OnItemClickListener
{
	public final static int FIRST_MENU_ID = 1;
	public final static int DONE_MENU_ITEM = FIRST_MENU_ID + 1;
	public final static int CANCEL_MENU_ITEM = FIRST_MENU_ID + 2;
	
	private static final int DIALOG_PHONE_SELECTION = 55;

	private ListView contactView;
	private EditText search;
	private GenericItemAdaptor adaptor;
	/**
	 * Rows for the current search, read by list position in onItemClick.
	 */
	private ArrayList<String[]> contacts;
	private ArrayList<String> allNames;
	/**
	 * Numbers of the contact last tapped; the dialog's list and its click listener both read this
	 * array.
	 */
	private String[] results;
	private boolean showPhone;
	private boolean showEmail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list);
		
		this.contactView = (ListView)findViewById(R.id.listview);
		contactView.setOnItemClickListener(this);
		this.search = (EditText)findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) 
			{
				// Empty or all-space text brings back the unfiltered list.
				String str = search.getText().toString().trim();
		        if (str.length() == 0) 
		        {
		        	show(null);
		        } 		        
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Non-empty text filters the list; afterTextChanged covers the empty case.
				String str = search.getText().toString().trim();
		        if (str.length() > 0) 
		        {
		        	show(str);
		        }
			}});
		
		// First fill with no filter, creating the adaptor.
		show(null);		
	}	

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Both menu ids finish with no result set; super's return value is passed back.
		boolean retval = super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
			case DONE_MENU_ITEM:
				finish();
				break;
			case CANCEL_MENU_ITEM:
				finish();
				break;				
		}
		return retval;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean retval = super.onCreateOptionsMenu(menu);
		menu.add(0, DONE_MENU_ITEM, 0, "Done").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, CANCEL_MENU_ITEM, 0, "Cancel").setIcon(R.drawable.menu_settings);
		return retval;
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retval = true;

		switch (keyCode)
		{
            case KeyEvent.KEYCODE_BACK:
            {
                // Finishing without setResult gives the caller no "target".
                finish();
            }
            break;

            default:
                retval = super.onKeyDown(keyCode, event);
                break;
		}

		return retval;
	}	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;
		
		switch(id)
		{
			case DIALOG_PHONE_SELECTION:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Contacts").setOnKeyListener(this);

				builder.setSingleChoiceItems(results, 0, new android.content.DialogInterface.OnClickListener() 
											{
											        @Override
											        public void onClick(DialogInterface dialog, int whichButton) 
											        {                
											        	Intent intent = new Intent();
													    // whichButton indexes the rows built from results.
													    intent.putExtra("target", results[whichButton]);
													    setResult(RESULT_OK, intent);
													    finish();
											        }
											 });	
				
				dialog = builder.create();
				break;
			}
		}
		
		return dialog;
	}	
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
	{
		boolean retval = false;
		
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// This is the only removeDialog call, so it is what makes the next showDialog
				// build the dialog again through onCreateDialog.
				removeDialog(DIALOG_PHONE_SELECTION);
				retval = true;
				break;
			}
		}
		
		return retval;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// The tapped position is used directly as an index into contacts.
		Vector<String> result = PhoneContact3.getPhoneNumbers(this, contacts.get(position));
		
		results = new String[result.size()];
		results = result.toArray(results);
		
		// showDialog calls onCreateDialog only while no dialog with this id exists; otherwise the
		// dialog already created is shown again.
		showDialog(DIALOG_PHONE_SELECTION);
	}
	
	private void show(String search)
	{
		// A null search loads every contact; the names come from the same rows.
		contacts = PhoneContact3.getContacts(this, search);
		allNames = PhoneContact3.getAllNames(contacts);
		
		String[] tmp = new String[allNames.size()];
		tmp = allNames.toArray(tmp);
		
		// The adaptor is created once; later searches replace its items and notify the list.
		if (adaptor == null)
		{
			adaptor = new GenericItemAdaptor(this, tmp, null, null, null);
			contactView.setAdapter(adaptor);
		}
		else
		{
			adaptor.setOptions(tmp, null, null, null);
			adaptor.notifyDataSetChanged();
		}
	}
}
