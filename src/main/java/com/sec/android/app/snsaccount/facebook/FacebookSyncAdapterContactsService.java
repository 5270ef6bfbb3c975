package com.sec.android.app.snsaccount.facebook;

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
public class FacebookSyncAdapterContactsService extends SnsAccountProviderServiceBase {
	
	/**
	 * Overrides <code>SyncAdapter</code>
	 */
	private class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		/**
		 * The second argument asks the framework to initialize the sync automatically for accounts
		 * that have no sync state yet.
		 */
		public SyncAdapterImpl(Context context) {
			super(context, true);
		}
		
		/*
		 * PERFORM SYNCHRONIZATION!!!
		 */
		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
			try {
				// The account, authority and result are kept in fields so onUnbind and
				// responseCallback, which run outside this call, can reach them.
				FacebookSyncAdapterContactsService.this.mAccount = account;
				FacebookSyncAdapterContactsService.this.mAuthority = authority;
				FacebookSyncAdapterContactsService.this.mSyncResult = syncResult;
				
				// A missing "AUTO POLLING" extra reads as false; the value only reaches the log.
				FacebookSyncAdapterContactsService.this.performSync(extras.getBoolean("AUTO POLLING"));
			} catch (OperationCanceledException e) {
				Log.d("SnsAccount", "FacebookSyncAdapterContactsService : onPerformSync is CANCELED!!!");
			}
		}
	}
	
	private static int mSpType = 0;
	private SyncAdapterImpl mSyncAdapter = null;
	// Written by the callback and onUnbind, polled by the sync thread.
	private volatile int mSyncState = 0;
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
	
	/**
	 * Return sync adapter when it is binded by Android system.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		super.onBind(intent);
		return mSyncAdapter.getSyncAdapterBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
    	// isSyncPending needs the account and authority stored by onPerformSync; if unbind comes
    	// before any sync, both are still null.
    	final boolean bPending = ContentResolver.isSyncPending(mAccount, mAuthority);
    	Log.i("SnsAccount", "FacebookSyncAdapterContactsService : onUnbind : " + (bPending ? "PENDING STATE : Maybe performSync will be called later!!!" : "COMPLETE STATE!!!"));
    	ISnsService service = getProviderService();
    	ISnsRequester requester = getProviderRequester();
    	if (service != null && requester != null) {
			try {
				service.setContactsSyncPending(mSpType, bPending);
				// The remote sync is cancelled only if a request id exists, the wait loop is still
				// running and the framework has no further sync queued.
				if (mPollingID != -1 && mSyncState == 1 && bPending == false) {
					requester.cancelSync(getAppID(), mPollingID);
					Log.d("SnsAccount", "FacebookSyncAdapterContactsService : cancelSync - mPollingID = [" + mPollingID + "]");
					int state = 0;
					
					ContentValues values = new ContentValues();
					values.put("sync", state);
					// The row for this provider is addressed by appending mSpType to the content
					// URI, e.g. ".../0" for this service.
					Uri uri = Uri.parse(SnsAccountDB.SyncAllAccount.CONTENT_URI+"/"+mSpType);
					getContentResolver().update(uri, values, null, null);
					
					Log.d("SnsAccount", "##### Set sync state : SpType = " + mSpType + ", state = " + state);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    	// Clearing the state here lets a blocked performSync loop leave within one sleep period.
    	mSyncState = 0;
		return super.onUnbind(intent);
	}
	
	/**
	 * Requests a contacts sync and blocks until the sync state is reset.
	 * @param bAutoPolling logged only.
	 */
	private void performSync(boolean bAutoPolling) throws OperationCanceledException {
		Log.d("SnsAccount", "***************** FacebookSyncAdapterContactsService : performSync - START !!! ***************** ");
		ISnsRequester requester = getProviderRequester();
		try {
			if (requester == null) throw new Exception("requester is NULL !!!");
			
			// The returned id is -1 on failure and -2 when the request is pending; any other value
			// is kept for cancelSync.
			// Set before the request, whose answer can come before the call returns.
			mSyncState = 1;
			mPollingID = requester.syncContactsNow(getAppID(), mSpType);
			if (mPollingID == -1) {
				throw new Exception("syncContactsNow is failed!!!");
			}
			Log.d("SnsAccount", "FacebookSyncAdapterContactsService : mPollingID = " + mPollingID + ", bAutoPolling = " + bAutoPolling);
			if (mPollingID == -2) {
				Log.d("SnsAccount", "FacebookSyncAdapterContactsService : Pending State !!!");
			}
			
			StringBuilder sb = new StringBuilder();
			// wait until responseCallback or onUnbind resets the sync state
			while (mSyncState == 1) {
				// The sync thread is held here, polling every 5 seconds, until mSyncState returns
				// to 0; the sync counts as running for the framework all that time.
				SystemClock.sleep(5000);
				if (Log.isLoggable("SnsAccount", Log.DEBUG)) {
					sb.delete(0, sb.length());
					sb.append("***************** FacebookSyncAdapterContactsService : performSync(");
					sb.append(mPollingID).append(") - OnGoing... *****************");
					Log.d("SnsAccount", sb.toString());
				}
			}
		} catch (RemoteException e) {
			Log.e("SnsAccount", "FacebookSyncAdapterContactsService : RemoteException !!! ", e);
			mSyncResult.stats.numIoExceptions++;
		} catch (Exception e) {
			Log.e("SnsAccount", "FacebookSyncAdapterContactsService : EXCEPTION !!! " + e.getMessage());
			mSyncResult.stats.numIoExceptions++;
		} finally {
			// Answered, unbound or failed: nothing is left for onUnbind to cancel.
			mSyncState = 0;
			Log.d("SnsAccount", "***************** FacebookSyncAdapterContactsService : performSync(" + mPollingID + ") - FINISHED !!! *****************");
		}
	}

	/**
	 * Callback from {@link SnsAccountProviderServiceBase SnsAccountProviderServiceBase}; ends the sync and records failures.
	 * @param data result Bundle.
	 */
	@Override
	protected void responseCallback(Bundle data) {
		boolean bResult = data.getBoolean("result");
		Log.i("SnsAccount", "FacebookSyncAdapterContactsService : responseCallback : Enter well");
		try {
			if (bResult == false) {
				int errorCode = data.getInt("errorcode");
				String reason = data.getString("reason");
				
				// Error codes 9001 and 3131, or reason "Error_RetryLogin", count as authentication
				// failures; every other failure counts as a conflict.
				if (errorCode == 9001 ||
	        			errorCode == 3131) {
					mSyncResult.stats.numAuthExceptions = 1;
				} else if (reason != null && reason.equals("Error_RetryLogin")) {
					mSyncResult.stats.numAuthExceptions = 1;
				} else {
					mSyncResult.stats.numConflictDetectedExceptions = 1;
				}
				Log.i("SnsAccount", "FacebookSyncAdapterContactsService : Sync result is FAILED!!!!!");
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			// Reset last, so the sync thread returns the counts written above.
			mSyncState = 0;
		}
	}
}
