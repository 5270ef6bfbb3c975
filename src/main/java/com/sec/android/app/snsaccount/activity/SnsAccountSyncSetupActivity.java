/*
 * Shows a sync setup screen for one service provider, chosen by the "ServiceProvider" intent
 * extra. It offers three check boxes: contact sync, adding all friends, and calendar sync, the
 * last only for provider 0. When Done is pressed, it turns on automatic sync for that provider's
 * single account and stores the chosen contact sync mode in the provider's row of the
 * sync_all_contacts_list content URI. If the user chose to pick friends, it then opens a
 * friend-picker activity, and in every case it finishes.
 */
package com.sec.android.app.snsaccount.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.sec.android.app.snsaccount.R;
import com.sec.android.app.snsaccount.SnsAccountResource;
import com.sec.android.app.snsaccount.db.SnsAccountDB;
import com.sec.android.app.snsaccount.type.SnsAccountType;

public class SnsAccountSyncSetupActivity extends PreferenceActivity implements View.OnClickListener
{
	private Context mAppContext = null;
	private int mSpType = -1;
	private Button mDoneButton;
	CheckBoxPreference mContactCheckBox;
	CheckBoxPreference mAllSyncCheckBox;
	CheckBoxPreference mCalendarCheckBox;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mAppContext = this;
        setContentView(R.layout.sync_setup_screen);
        addPreferencesFromResource(R.xml.sync_settings);
        // The caller must pass a valid provider index, because the -1 default would make every
        // resource array lookup below throw.
        mSpType = getIntent().getIntExtra("ServiceProvider", -1);
        setTitle(SnsAccountResource.ACTIVITY_LABEL[mSpType]);
        
        mDoneButton = (Button)findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(this);
        
        mContactCheckBox = new CheckBoxPreference(mAppContext);
        mContactCheckBox.setTitle(R.string.sync_contacts);
        mContactCheckBox.setSummary(SnsAccountResource.SYNC_CONTACTS_SUMMARY[mSpType]);
        mContactCheckBox.setKey("snsaccount_sync_contacts");
        getPreferenceScreen().addPreference(mContactCheckBox);
        mContactCheckBox.setChecked(true);
        
        mAllSyncCheckBox = new CheckBoxPreference(mAppContext);
        mAllSyncCheckBox.setTitle(R.string.sync_sync_all_contacts_list);
        mAllSyncCheckBox.setSummary(SnsAccountResource.ADD_ALL_FRIENDS[mSpType]);
        mAllSyncCheckBox.setKey("snsaccount_sync_allsync");
        getPreferenceScreen().addPreference(mAllSyncCheckBox);
        // Ties this box to the contacts box through its key string, so it is disabled whenever
        // contact sync is unchecked; the two key strings must stay equal.
        mAllSyncCheckBox.setDependency("snsaccount_sync_contacts");
        mAllSyncCheckBox.setChecked(true);
        
        // calendar sync is only offered for Facebook (service provider 0)
        if(mSpType == 0){
	        mCalendarCheckBox = new CheckBoxPreference(mAppContext);
	        mCalendarCheckBox.setTitle(R.string.sync_calendar);
	        mCalendarCheckBox.setSummary(R.string.sync_calendar_subtitle_facebook);
	        mCalendarCheckBox.setKey("snsaccount_sync_calendar");
	        getPreferenceScreen().addPreference(mCalendarCheckBox);
	        mCalendarCheckBox.setChecked(true);
        }
    }
	
	@Override
	public void onClick(View v)
	{
		if(v == mDoneButton){
			// Stays 0 unless contact sync is checked and exactly one account exists, and a 0 keeps
			// the friend picker from opening.
			int syncState = 0;
			Account[] account = AccountManager.get(mAppContext).getAccountsByType(SnsAccountType.ACCOUNT_TYPE[mSpType]);
			// With zero accounts or with several, no sync setting is changed, but the screen still
			// closes.
			if(account.length==1){
				if(mContactCheckBox.isChecked()){
					ContentResolver.setIsSyncable(account[0], ContactsContract.AUTHORITY, 1);
					ContentResolver.setSyncAutomatically(account[0], ContactsContract.AUTHORITY, true);
					
					// 3 : add all friends, 1 : let the user pick friends
					if(mAllSyncCheckBox.isChecked()){
						syncState = 3;
					}else{
						syncState = 1;
					}
					
					ContentValues cv = new ContentValues();
		  	        cv.put("sync", syncState);
		  	        // Addresses one provider's row by appending its index, so provider 0 gives the
		  	        // table URI followed by "/0".
		  	        Uri uri = Uri.parse(SnsAccountDB.SyncAllAccount.CONTENT_URI + "/" + mSpType);
		  	        getContentResolver().update(uri, cv, null, null);
					Log.d("SnsAccount","##### Set sync state : SpType = " + mSpType + ", state = " + syncState);
				}
				
				// mCalendarCheckBox exists only for provider 0, and the && checks the provider
				// first, so the box is never read when it is null.
				if((mSpType == 0)&&(mCalendarCheckBox.isChecked())){
					ContentResolver.setIsSyncable(account[0], "com.android.calendar", 1);
					ContentResolver.setSyncAutomatically(account[0],"com.android.calendar", true);
				}
			}
			
			// syncState is 1 only when the user left "add all friends" unchecked under contact
			// sync; the picker is told the provider index.
			if((syncState == 1)&&(mContactCheckBox.isChecked())){
				Intent intent = new Intent("com.sec.android.contacts.action.GET_FRIENDS");
				intent.putExtra("service_provider", mSpType);
				startActivity(intent);
			}
			finish();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
