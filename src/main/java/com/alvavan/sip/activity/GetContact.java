/*
 * Lets the user pick a contact from the device and hands one of that contact's phone numbers or
 * email addresses back to the calling activity. onCreate reads the phone and email flags from the
 * starting intent, and show fills the list from PhoneContact or PhoneContact2, picked by platform
 * level, again each time the search text changes. Tapping a row collects that contact's wanted
 * entries into results and opens a single-choice dialog built from them. Picking an entry returns
 * it under "target" with RESULT_OK and finishes; Back or either menu item finishes without setting
 * a result.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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
import com.alvavan.util.PhoneContact;
import com.alvavan.util.PhoneContact2;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GetContact extends Activity implements DialogInterface.OnKeyListener, AdapterView.OnItemClickListener
{
	public final static int FIRST_MENU_ID = 1;
	/**
	 * Menu ids 2 and 3, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	public final static int DONE_MENU_ITEM = FIRST_MENU_ID + 1;
	public final static int CANCEL_MENU_ITEM = FIRST_MENU_ID + 2;
	
	/**
	 * Id passed to showDialog, removeDialog and onCreateDialog for the entry-selection dialog.
	 */
	private static final int DIALOG_PHONE_SELECTION = 55;

	private ListView contactView;
	private EditText search;
	private GenericItemAdaptor adaptor;
	/**
	 * Rows for the current search; onItemClick reads row i for list position i, taking index 0 as
	 * the key for email lookups and indices 3 to 6 as phone entries.
	 */
	private ArrayList<String[]> contacts;
	private ArrayList<String> allNames;
	/**
	 * Entries of the contact last tapped; both the dialog's list and its click listener read this
	 * array, so the chosen index points into it.
	 */
	private String[] results;
	private boolean showPhone;
	private boolean showEmail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list);

		Intent startingIntent = getIntent();
		// With no extras the picker offers phone entries only and no emails.
		showPhone = startingIntent.getBooleanExtra("phone", true);
		showEmail = startingIntent.getBooleanExtra("email", false);
		
		this.contactView = (ListView)findViewById(R.id.listview);
		contactView.setOnItemClickListener(this);
		this.search = (EditText)findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) 
			{
				// A field holding only spaces trims to empty here, so it brings back the full
				// list, the same as an empty field.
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
				// Non-empty text is filtered here; afterTextChanged handles the empty case, so
				// each edit runs show once.
				String str = search.getText().toString().trim();
		        if (str.length() > 0) 
		        {
		        	show(str);
		        }
			}});
		
		// First fill with no filter, which also creates the adaptor that later calls reuse.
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
		// Both ids just finish, so the caller gets no result; the value from super is returned
		// unchanged.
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
                // Finishing here with no setResult means the caller receives no "target"; true
                // marks Back as handled.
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

				// The choice list is built from results as it is when the dialog is created;
				// onItemClick removes the dialog before each showDialog, so it is built again with
				// the new contact's entries.
				builder.setSingleChoiceItems(results, 0, new android.content.DialogInterface.OnClickListener() 
											{
											        @Override
											        public void onClick(DialogInterface dialog, int whichButton) 
											        {                
											        	Intent intent = new Intent();
													    // whichButton is the index of the tapped row, so it
													    // maps straight into results.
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
				// Removing the dialog makes the next showDialog call onCreateDialog again;
				// returning true marks Back as handled by this listener.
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
		Vector<String> result = new Vector<String>();
		
		// A position past the end of contacts leaves result empty, so the dialog opens with no
		// entries.
		if (position < contacts.size())
		{
			String[] contact = contacts.get(position);
			
			if (showPhone)
			{
				// i runs 0 to 3, so idx covers slots 3 to 6; for example [3]="555", [4]="" and the
				// rest null give one entry, since null and empty slots are skipped.
				for (int i = 0; i != 4; i++)
				{
					int idx = i + 3;
					
					if (contact[idx] != null && !contact[idx].equals(""))
					{
						result.add(contact[idx]);
					}
				}
			}
			
			if (showEmail)
			{
				// Build.VERSION.SDK is a string, parsed here; 7 or below uses PhoneContact,
				// otherwise PhoneContact2, the same split show uses.
				if (Integer.parseInt(Build.VERSION.SDK) <= 7)
				{
					// SDK 7 or below
					List<String> emails = PhoneContact.getEmail(this, contact[0]);
					for(String e : emails)
					{
						result.add(e);
					}
				}
				else
				{
					// SDK 8 or above
					List<String> emails = PhoneContact2.getEmail(this, contact[0]);
					for(String e : emails)
					{
						result.add(e);
					}
				}
			}
		}
		
		// The array is sized to the vector, so toArray fills it and returns it.
		results = new String[result.size()];
		results = result.toArray(results);
		
		removeDialog(DIALOG_PHONE_SELECTION);
		showDialog(DIALOG_PHONE_SELECTION);
	}
	
	private void show(String search)
	{
		// The same platform split as onItemClick, so rows and email lookups come from one helper.
		if (Integer.parseInt(Build.VERSION.SDK) <= 7)
		{
			// SDK 7 or below
			contacts = PhoneContact.getContacts(this, search);
			allNames = PhoneContact.getAllNames(contacts);
		}
		else
		{
			// SDK 8 or above
			contacts = PhoneContact2.getContacts(this, search);
			allNames = PhoneContact2.getAllNames(contacts);
		}
		
		// The names become the adaptor's items, and onItemClick reads contacts by the tapped
		// position.
		String[] tmp = new String[allNames.size()];
		tmp = allNames.toArray(tmp);
		
		// The adaptor is made once; later searches swap its items and call notifyDataSetChanged so
		// the ListView redraws with the same adaptor.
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
