/*
 * Lets the user pick a sync interval from five choices, stores it in the PollingCycle table and
 * applies it to periodic contact sync, plus calendar sync for provider 0, of each provider that
 * has exactly one account. Started without a ServiceProvider extra it acts as a settings screen:
 * the Next area is hidden and tapping a row saves and closes. Started with a provider, as after
 * login, a tap only checks the row, and Next saves the checked value and opens
 * SnsAccountSyncSetupActivity. Saving runs on a new thread, so it may finish after the activity
 * does.
 */
package com.sec.android.app.snsaccount.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.sec.android.app.snsaccount.R;
import com.sec.android.app.snsaccount.SnsAccountResource;
import com.sec.android.app.snsaccount.db.SnsAccountDB;
import com.sec.android.app.snsaccount.type.SnsAccountSpType;
import com.sec.android.app.snsaccount.type.SnsAccountType;

public class SnsAccountSetupActivity extends ListActivity implements View.OnClickListener
{
	/**
	 * Static and refilled on each onCreate; row i must match SnsAccountResource.SYNC_INTERVALS[i],
	 * since a list position indexes that array directly.
	 */
	private static final String[] mIntervalItems = new String[5];
	/**
	 * Stays -1 when the DB read finds no row.
	 */
	private int mReturnedPollingTime = -1;
	private Context mAppContext = null;
	/**
	 * -1, the default when no provider is passed, marks settings mode.
	 */
	private int mSpType = -1;
	private View mNextArea = null;
	private Button mNextButton = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAppContext = this;
		
       	setContentView(R.layout.setup_screen);
   		setTitle(getResources().getString(R.string.sns_sync_interval_settings));
		Intent intent = getIntent();
        mSpType = intent.getIntExtra("ServiceProvider", -1);
        mIntervalItems[0] = getResources().getString(R.string.interval_value_none);
		mIntervalItems[1] = getResources().getString(R.string.interval_value_3hours);
		mIntervalItems[2] = getResources().getString(R.string.interval_value_6hours);
		mIntervalItems[3] = getResources().getString(R.string.interval_value_12hours);
		mIntervalItems[4] = getResources().getString(R.string.interval_value_onceaday);
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, mIntervalItems);
		
		setListAdapter(adapter);
        ListView lv = getListView();
        // Rows take clicks themselves instead of passing focus to child views.
        lv.setItemsCanFocus(false);
        Cursor cursor = null;
        try {
           // The stored interval is the "time" column of the first PollingCycle row.
           cursor = getContentResolver().query(SnsAccountDB.PollingCycle.CONTENT_URI, null, null, null, null);
            if ( cursor != null && cursor.moveToFirst() ) {
                int nIndex = cursor.getColumnIndex("time");
                mReturnedPollingTime = cursor.getInt(nIndex);
            } else {
                Log.w("SnsAccount", "Fail to read sync_interval_value from DB.");
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        // Position of the stored interval in the list; past the end if not found
        int nIndex = 0;
        // A stored value missing from SYNC_INTERVALS, including -1 when the read fails, leaves
        // nIndex at the array length, and then no row is checked.
        int[] intervals = SnsAccountResource.SYNC_INTERVALS;
        // The loop stops at the first entry equal to the stored value, so if it matches the third
        // entry, nIndex ends at 2 and the third row is checked.
        for (int value: intervals) {
            if(value == mReturnedPollingTime) {
                break;
            }
            nIndex++;
        }


        if (nIndex < intervals.length)
            lv.setItemChecked(nIndex, true);      
        
        mNextArea = findViewById(R.id.next_area);
        // In settings mode a row tap saves at once, so the Next button is hidden.
        if(mSpType == -1) {
        	mNextArea.setVisibility(View.GONE);
        }
        mNextButton = (Button)findViewById(R.id.next_button);
		mNextButton.setOnClickListener(this);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The tapped position indexes SYNC_INTERVALS directly.
		int intervalValue =  SnsAccountResource.SYNC_INTERVALS[position];
		// In provider mode the tap only changes the checked row of the single-choice list; Next
		// applies it.
		if(mSpType == -1) {
			new Thread(new SyncIntervalThreadRunnable(intervalValue)).start();
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == mNextButton) {
			 
			ListView lv = getListView();
			// Returns -1 when no row is checked, for example when the stored value was not found
			// and nothing was tapped; nothing is saved then, but the next screen still opens.
			int selectedIndex = lv.getCheckedItemPosition();
			if(selectedIndex != -1 ) {
				int intervalValue =  SnsAccountResource.SYNC_INTERVALS[selectedIndex];
				new Thread(new SyncIntervalThreadRunnable(intervalValue)).start();
			}
			Intent i = new Intent(mAppContext, SnsAccountSyncSetupActivity.class);
			i.putExtra("ServiceProvider", mSpType);
			startActivity(i);
			finish();
		}
		
	}
	
    @Override    
    protected void onDestroy() {
     	super.onDestroy();
    }  
	 
	 class SyncIntervalThreadRunnable implements Runnable {
		 int mSyncInterval = -1;
		 SyncIntervalThreadRunnable(int syncInterval) {
			 mSyncInterval = syncInterval;
		 }

	     public void run() {
	    	 setSyncInterval(mSyncInterval);
	     }
	 }

	 /**
	  * isec is in seconds as addPeriodicSync expects; 0 removes the periodic syncs instead of
	  * adding them.
	  */
	 private void setSyncInterval(int isec) {
		            ContentValues values = new ContentValues();
		            values.put("time", isec);
		            // With no selection the update writes "time" to every PollingCycle row.
		            getContentResolver().update(SnsAccountDB.PollingCycle.CONTENT_URI, values, null, null);

		            Bundle extras = new Bundle();
		            int[] spList = SnsAccountSpType.LIST;
		            for(int spType : spList) {
		            	Account[] account = AccountManager.get(this).getAccountsByType(SnsAccountType.ACCOUNT_TYPE[spType]);
		            	// Providers with no account or several accounts are skipped.
		            	if(account.length == 1) {
		            		if(isec == 0)
                			{      			
	                			// Removal matches on account, authority and extras, so the same
	                			// empty extras used when adding are passed here.
	                			ContentResolver.removePeriodicSync(account[0], ContactsContract.AUTHORITY, extras);
	                			// Provider 0 also has a calendar sync under
	                			// "com.android.calendar", updated alongside contacts.
	                			if(spType == 0){
	                				ContentResolver.removePeriodicSync(account[0], "com.android.calendar", extras);
	                			}
	                			Log.i("SnsAccount", "removePeriodicSync spType :" + spType);
			   				 }
		            		else
		            		{	
		            			ContentResolver.addPeriodicSync(account[0], ContactsContract.AUTHORITY, extras, isec);
		            			Log.i("SnsAccount", "addContactPeriodicSync spType :" + spType + " sec :" + isec);
		            			if(spType == 0){
			        				ContentResolver.addPeriodicSync(account[0], "com.android.calendar", extras, isec);
			        				Log.i("SnsAccount", "addCanlendarPeriodicSync spType :" + spType + " sec :" + isec );
			        			}
		            		}
		            	}
		            }
				}
}
