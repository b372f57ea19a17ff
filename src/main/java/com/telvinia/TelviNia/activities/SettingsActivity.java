/*
 * Shows a two-entry settings list: one entry picks the NFC tag model and the other turns Dropbox
 * sync on or off. onCreate builds the labels from the current Dropbox login state. onListItemClick
 * either opens the NFC model dialog or switches the login state, then rewrites the second label in
 * place so that the list redraws with the new state.
 */
package com.telvinia.TelviNia.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.DropboxCloudManager;
import com.telvinia.TelviNia.utils.NFCManager;

public class SettingsActivity extends ListActivity {
	
	/**
	 * Label array backing the adapter; index 0 is the NFC entry and index 1 is the Dropbox entry
	 * whose text is rewritten on click.
	 */
	private String[] choices;
	ArrayAdapter<String> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        DropboxCloudManager dbm = DropboxCloudManager.getDropboxManager(getApplicationContext(), this);
		String dropbox = "";
		if(dbm.isLoggedIn()){
			dropbox = "Dropbox: Sync ON";
		}
		else{
			dropbox = "Dropbox: Sync OFF";
		}
		// Order matters, because onListItemClick treats position 0 as NFC and any other position
		// as Dropbox.
		choices = new String[] { "NFC Tag Model", dropbox };
		adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, choices);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if(position==0){
			Dialog d = createNfcTagChoiceDialog();
			d.show();
		}
		else{
			DropboxCloudManager dbm = DropboxCloudManager.getDropboxManager(getApplicationContext(), this);
			if(dbm.isLoggedIn()){
				dbm.Logout();
				// Changing choices[1] is enough because ArrayAdapter built from an array wraps it
				// through Arrays.asList, which writes through to the same array.
				choices[1] = "Dropbox: Sync OFF";
			}
			else{
				dbm.Login();
				// Login state is read right after Login() returns, and the label and the shared
				// DropBoxSync flag follow that value.
				Constants.DropBoxSync = dbm.isLoggedIn();
				choices[1] = Constants.DropBoxSync ? "Dropbox: Sync ON" : "Dropbox: Sync OFF";
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	public Dialog createNfcTagChoiceDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_nfc_model)
		       .setItems(R.array.nfc_model_array, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   // Stores the picked position in nfc_model_array, so the array's order
		        	   // defines the model numbering.
		        	   NFCManager.MODEL = which;
		           }
		       });
		return builder.create();
	}

}
