/*
 * Runs contacts sync for provider type 1 by handing the work to the SNS provider service reached
 * through SnsAccountProviderServiceBase. The system binds, gets the SyncAdapterImpl binder and
 * calls onPerformSync on a worker thread; that stores the account, authority and SyncResult in
 * fields and calls performSync, which asks the requester for a sync and then sleeps while
 * mSyncState is 1. responseCallback writes failure counts into the stored SyncResult and clears
 * the state, ending the wait. onUnbind reports the pending status to the service and, when a
 * request is unanswered and no further sync is queued, cancels it and marks the SyncAllAccount row
 * for this type as not syncing.
 */
package com.sec.android.app.snsaccount.myspace;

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

/**
 * Service for SyncAdapter!!!<br>
 * onCreate : Called by the Android system <code>SyncAdapter</code> instance.<br>
 * onBind : Return <code>SyncAdapter</code> control binder to the Android system.<br>
 * onPerformSync : Run sync contacts request to each Base App and response of Sync All Status.(Thread type)<br>
 */
public class MySpaceSyncAdapterContactsService extends SnsAccountProviderServiceBase {
	
	/**
	 * Overrides <code>SyncAdapter</code>
	 */
	private class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		
		public SyncAdapterImpl(Context context) {
			// Passing true as autoInitialize lets the framework mark the account syncable on its
			// first sync if that is not yet set.
			super(context, true);
		}
		
		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
			try {
				// Kept in fields because onUnbind and responseCallback read them outside this
				// call; each new sync overwrites them.
				mAccount = account;
				mAuthority = authority;
				mSyncResult = syncResult;
				
				// The "AUTO POLLING" extra reads as false when absent, and performSync only logs
				// it.
				performSync(extras.getBoolean("AUTO POLLING"));
			} catch (OperationCanceledException e) {
				Log.d("SnsAccount", "MySpaceSyncAdapterContactsService : onPerformSync is CANCELED!!!");
			}
		}
	}
	
	/**
	 * Sent as the provider type to syncContactsNow and setContactsSyncPending, and appended to the
	 * SyncAllAccount URI in onUnbind.
	 */
	private static int mSpType = 1;
	private SyncAdapterImpl mSyncAdapter = null;
	// Written by the callback and onUnbind, polled by the sync thread.
	private volatile int mSyncState = 0;
	/**
	 * Keeps the id of the last request; onUnbind's cancel test only excludes -1, so a -2 id also
	 * reaches cancelSync.
	 */
	private int mPollingID = -1;
	private SyncResult mSyncResult = null;
	private Account mAccount = null;
	private String mAuthority = null;
	
	/**
	 * Create sync adapter.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (mSyncAdapter == null)
			mSyncAdapter = new SyncAdapterImpl(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		super.onBind(intent);
		return mSyncAdapter.getSyncAdapterBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
    	// True when another sync for the stored account and authority is queued; in that case the
    	// running request is not cancelled.
    	final boolean bPending = ContentResolver.isSyncPending(mAccount, mAuthority);
    	Log.i("SnsAccount", "MySpaceSyncAdapterContactsService : onUnbind : " + (bPending ? "PENDING STATE : Maybe performSync will be called later!!!" : "COMPLETE STATE!!!"));
    	ISnsService service = getProviderService();
    	ISnsRequester requester = getProviderRequester();
    	if (service != null && requester != null) {
			try {
				// The pending flag is reported even when no request is running.
				service.setContactsSyncPending(mSpType, bPending);
				if (mPollingID != -1 && mSyncState == 1 && bPending == false) {
					requester.cancelSync(getAppID(), mPollingID);
					Log.d("SnsAccount", "MySpaceSyncAdapterContactsService : cancelSync - mPollingID = [" + mPollingID + "]");
					int state = 0;
					
					ContentValues values = new ContentValues();
					values.put("sync", state);
					// For provider type 1 this is CONTENT_URI followed by "/1", the row whose
					// "sync" column is set to 0 here.
					Uri uri = Uri.parse(SnsAccountDB.SyncAllAccount.CONTENT_URI+"/"+mSpType);
					getContentResolver().update(uri, values, null, null);
					
					Log.d("SnsAccount", "##### Set sync state : SpType = " + mSpType + ", state = " + state);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    	// Cleared whether or not the service was reachable, so the sync thread leaves its wait
    	// loop after its current 5 s sleep.
    	mSyncState = 0;
		return super.onUnbind(intent);
	}
	
	private void performSync(boolean bAutoPolling) throws OperationCanceledException {
		Log.d("SnsAccount", "***************** MySpaceSyncAdapterContactsService : performSync - START !!! ***************** ");
		ISnsRequester requester = getProviderRequester();
		try {
			// Caught by the generic handler below, which counts an I/O exception and ends the sync
			// without a request.
			if (requester == null) throw new Exception("requester is NULL !!!");
			
			// Set before the request, whose answer can come before the call returns.
			mSyncState = 1;
			// A result of -1 is thrown as failure; -2 is logged as pending, and the thread still
			// waits for the state to be reset.
			mPollingID = requester.syncContactsNow(getAppID(), mSpType);
			if (mPollingID == -1) {
				throw new Exception("syncContactsNow is failed!!!");
			}
			Log.d("SnsAccount", "MySpaceSyncAdapterContactsService : mPollingID = " + mPollingID + ", bAutoPolling = " + bAutoPolling);
			if (mPollingID == -2) {
				Log.d("SnsAccount", "MySpaceSyncAdapterContactsService : Pending State !!!");
			}
			
			StringBuilder sb = new StringBuilder();
			// wait until responseCallback or onUnbind resets the sync state
			while (mSyncState == 1) {
				// The state is checked only after each 5 s sleep, so performSync can return up to
				// about 5 s after the reset.
				SystemClock.sleep(5000);
				if (Log.isLoggable("SnsAccount", Log.DEBUG)) {
					sb.delete(0, sb.length());
					sb.append("***************** MySpaceSyncAdapterContactsService : performSync(");
					sb.append(mPollingID).append(") - OnGoing... *****************");
					Log.d("SnsAccount", sb.toString());
				}
			}
		} catch (RemoteException e) {
			Log.e("SnsAccount", "MySpaceSyncAdapterContactsService : RemoteException !!! ", e);
			// A positive numIoExceptions makes the SyncResult report a soft error to the sync
			// framework.
			mSyncResult.stats.numIoExceptions++;
		} catch (Exception e) {
			Log.e("SnsAccount", "MySpaceSyncAdapterContactsService : EXCEPTION !!! " + e.getMessage());
			mSyncResult.stats.numIoExceptions++;
		} finally {
			// Answered, unbound or failed: nothing is left for onUnbind to cancel.
			mSyncState = 0;
			Log.d("SnsAccount", "***************** MySpaceSyncAdapterContactsService : performSync(" + mPollingID + ") - FINISHED !!! *****************");
		}
	}

	/**
	 * Callback from {@link SnsAccountProviderServiceBase SnsAccountProviderServiceBase}; ends the sync and records failures.
	 * @param data result Bundle.
	 */
	@Override
	protected void responseCallback(Bundle data) {
		// A missing "result" key reads as false, so such a Bundle is handled as a failed sync.
		boolean bResult = data.getBoolean("result");
		Log.i("SnsAccount", "MySpaceSyncAdapterContactsService : responseCallback : Enter well");
		try {
			if (bResult == false) {
				int errorCode = data.getInt("errorcode");
				String reason = data.getString("reason");
				// Codes 9001 and 3131, or the reason "Error_RetryLogin", record an authentication
				// failure; anything else, for example code 0 with a null reason, is recorded as a
				// conflict.
				if (errorCode == 9001 ||
	        			errorCode == 3131) {
					mSyncResult.stats.numAuthExceptions = 1;
				} else if (reason != null && reason.equals("Error_RetryLogin")) {
					mSyncResult.stats.numAuthExceptions = 1;
				} else {
					mSyncResult.stats.numConflictDetectedExceptions = 1;
				} 
				Log.i("SnsAccount", "MySpaceSyncAdapterContactsService : Sync result is FAILED!!!!!");
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			// Reset last, so the sync thread returns the counts written above.
			mSyncState = 0;
		}
	}
}
