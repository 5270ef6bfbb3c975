/*
 * Runs contacts sync for the framework by forwarding each sync to a provider requester and
 * blocking the sync thread until the outcome is known. onPerformSync stores the account, authority
 * and SyncResult in fields, then performSync requests the sync and polls mSyncState every five
 * seconds. responseCallback, arriving on another thread, writes failures into the stored
 * SyncResult and clears mSyncState, which ends the wait. onUnbind also clears it, and first
 * reports whether a sync is still pending. If the sync is neither finished nor pending, it also
 * cancels the request and writes sync state 0 for this mSpType.
 */
package com.sec.android.app.snsaccount.twitter;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.sec.android.app.sns.ISnsRequester;
import com.sec.android.app.sns.ISnsService;
import com.sec.android.app.snsaccount.SnsAccountProviderServiceBase;
import com.sec.android.app.snsaccount.db.SnsAccountDB;

public class TwitterSyncAdapterContactsService extends SnsAccountProviderServiceBase {
	/**
	 * Passed to the provider calls and used as the row id in the sync-state URI.
	 */
	private static int mSpType = 2;
	
	private SyncAdapterImpl mSyncAdapter = null;
	// Written by the callback and onUnbind, polled by the sync thread.
	private volatile int mSyncState = 0;
	/**
	 * Stays -1 until a request succeeds and keeps the last id after a sync ends. A value of -2 is
	 * only logged as pending and is waited on like any other id.
	 */
	private int mPollingID = -1;
	private SyncResult mSyncResult = null;
	private Account mAccount = null;
	private String mAuthority = null;
	
	@Override 
	public void onCreate() {
		super.onCreate();
		
		if(mSyncAdapter == null) {
			mSyncAdapter = new SyncAdapterImpl(this);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		super.onBind(intent);

		return mSyncAdapter.getSyncAdapterBinder();
	}
	
	@Override 
	public boolean onUnbind(Intent intent) {
		
		// mAccount and mAuthority are whatever the latest onPerformSync stored.
		boolean bPending = ContentResolver.isSyncPending(mAccount, mAuthority);
		
		Log.i("SnsAccount", "TwitterSyncAdapterContactsService : onUnbind : " 
		+ (bPending ? "PENDING STATE : Maybe performSync will be called later!!!" : "COMPLETE STATE!!!"));

		ISnsService service = getProviderService();
		ISnsRequester requester = getProviderRequester();
		
		if(service != null && requester != null) {
			try {
				service.setContactsSyncPending(mSpType, bPending);
				
				// Cancels only when a request was made, performSync is still waiting (state 1),
				// and the framework will not rerun the sync. The URI then ends in "/2", marking
				// that row's sync as 0.
				if(mPollingID != -1) {
					if(mSyncState == 1 && !bPending) {
						requester.cancelSync(getAppID(), mPollingID);
						Log.d("SnsAccount", "TwitterSyncAdapterContactsService : cancelSync - mPollingID = [" + mPollingID + "]");
						
						final int syncState = 0;
						ContentValues value = new ContentValues();
						
						value.put("sync", syncState);
						Uri uri = Uri.parse(SnsAccountDB.SyncAllAccount.CONTENT_URI + "/" + mSpType);
					    getContentResolver().update(uri, value, null, null);
					    Log.d("SnsAccount", "##### Set sync state : SpType = " + mSpType + ", state = " + syncState);
					}
				}
			} 
			catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		// Clearing the state here ends performSync's loop at its next check, within about five
		// seconds.
		mSyncState = 0;
		
		return super.onUnbind(intent);
	}
	
	private void performSync(boolean bAutoPolling) throws OperationCanceledException {
		Log.d("SnsAccount", "***************** TwitterSyncAdapterContactsService : " +
				"performSync - START !!! ***************** ");
		
		ISnsRequester requester = getProviderRequester();
						
		try {
			if(requester != null) {
				// Set before the request, whose answer can come before the call returns.
				mSyncState = 1;
				// Only -1 is treated as failure; any other value, including -2, leads to the wait
				// below.
				mPollingID = requester.syncContactsNow(getAppID(), mSpType);
				
				if(mPollingID == -1) {
					throw new Exception("syncContactsNow is failed!!!");
				}
				
				Log.d("SnsAccount", "TwitterSyncAdapterContactsService : mPollingID = " + mPollingID + ", bAutoPolling = " + bAutoPolling);
				
				if(mPollingID == -2) {
					Log.d("SnsAccount", "TwitterSyncAdapterContactsService : Pending State !!!");
				}
		
					StringBuilder sb = new StringBuilder();
					
					// Wait until responseCallback or onUnbind resets the sync state
					while(mSyncState == 1) {
						// The loop sees a reset only after its current five-second sleep, so a
						// sync can end up to that long after the answer arrives. bAutoPolling is
						// only logged.
						SystemClock.sleep(5000);
						
						// The message is built only when debug logging for the tag is enabled.
						if(Log.isLoggable("SnsAccount", Log.DEBUG)) {
							sb.delete(0, sb.length());
							sb.append("***************** TwitterSyncAdapterContactsService : " +
									"performSync(");
							sb.append(mPollingID);
							sb.append(") - OnGoing... *****************");
							Log.d("SnsAccount", sb.toString());
						}
					}
			}
			else {
				throw new Exception("requester is NULL !!!");
			}
		} 
		catch (RemoteException e) {
			Log.e("SnsAccount", "TwitterSyncAdapterContactsService : RemoteException !!! ", e);
			// A failed call to the requester is counted like any other I/O error.
			mSyncResult.stats.numIoExceptions++;
		}
		catch (Exception e) {
			// A request that could not be made counts as an I/O error, so the framework retries.
			Log.e("SnsAccount", "TwitterSyncAdapterContactsService : EXCEPTION !!! " + e.getMessage());
			mSyncResult.stats.numIoExceptions++;
		}
		finally {
			// Answered, unbound or failed: nothing is left for onUnbind to cancel.
			mSyncState = 0;
			Log.d("SnsAccount", "***************** TwitterSyncAdapterContactsService : " +
					"performSync(" + mPollingID + ") - FINISHED !!! *****************");
		}

	}
	
	private class SyncAdapterImpl extends AbstractThreadedSyncAdapter {

		public SyncAdapterImpl(Context context) {
			// true asks the framework to initialize the adapter automatically.
			super(context, true);			
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, 
									ContentProviderClient provider, SyncResult syncResult) {
			try {	
				// These are stored in fields because onUnbind and responseCallback read them from
				// other threads.
				mAccount = account;
				mAuthority = authority;
				mSyncResult = syncResult;
				// An absent "AUTO POLLING" extra reads as false.
				TwitterSyncAdapterContactsService.this.performSync(extras.getBoolean("AUTO POLLING"));
			} 
			catch (OperationCanceledException e) {
				Log.d("SnsAccount", "TwitterSyncAdapterContactsService : onPerformSync is CANCELED!!!");
			}
		}
	}
	
	@Override
	protected void responseCallback(Bundle data) {
		// A missing "result" key reads as false and is handled as a failure.
		boolean bResult = data.getBoolean("result");
		
		Log.i("SnsAccount", "TwitterSyncAdapterContactsService : responseCallback : Enter well");
		
		try {
			if(!bResult) {				
				int errorCode = data.getInt("errorcode");		
	    		String reason = data.getString("reason");
	    		
	    		// Auth and conflict counts are hard errors in SyncResult, unlike the I/O count set
	    		// in performSync.
	    		if(errorCode == 9001 || errorCode == 3131) {	// Authentication failure
	    			mSyncResult.stats.numAuthExceptions = 1;
	    		}
	    		else if (reason != null && reason.equals("Error_RetryLogin")) {
	    			/** Authentication failure */
	    			mSyncResult.stats.numAuthExceptions = 1;
	    		}
	    		else {
	    			mSyncResult.stats.numConflictDetectedExceptions = 1;
	    		}
	    		
	    		Log.i("SnsAccount", "TwitterSyncAdapterContactsService : Sync result is FAILED!!!!!");
			}
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}
		finally {
			// Reset last, so performSync returns the counts written above.
			mSyncState = 0;
		}
	}
}
