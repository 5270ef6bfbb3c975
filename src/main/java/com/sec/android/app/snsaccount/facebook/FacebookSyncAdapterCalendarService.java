/*
 * Runs calendar sync for provider 0 as a sync adapter. onPerformSync stores the account, authority
 * and SyncResult in fields and calls performSync. performSync starts the sync through the
 * ISnsRequester from the base class and blocks, checking every 5 seconds, until mSyncState is back
 * to 0. responseCallback writes failure counts into the stored SyncResult and clears the state.
 * onUnbind reports to the provider service whether a sync is still pending, and if no sync is
 * pending it cancels a request that is still ongoing by its polling id. The shared fields always
 * hold the values of the most recent sync.
 */
package com.sec.android.app.snsaccount.facebook;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.sec.android.app.sns.ISnsRequester;
import com.sec.android.app.sns.ISnsService;
import com.sec.android.app.snsaccount.SnsAccountProviderServiceBase;

public class FacebookSyncAdapterCalendarService extends SnsAccountProviderServiceBase
{
	private SyncAdapterImpl mSyncAdapter = null;
	/**
	 * The provider index passed on every call to the requester and the provider service.
	 */
	private static int mSpType = 0;
	// 0 : completed, 1 : ongoing; written by the callback and onUnbind, polled by the sync thread
	private volatile int mSyncState = 0;
	
	/**
	 * -1 means no request id has been obtained yet, or the request failed; performSync also stops
	 * waiting when it reads -2.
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
    public boolean onUnbind(Intent intent)
    {
    	// Uses the account and authority from the latest onPerformSync, and they are still null if
    	// no sync has run.
    	boolean bPending = ContentResolver.isSyncPending(mAccount, mAuthority);
    	String syncState = "COMPLETE STATE!!!";
    	if(bPending) {
    		syncState = "PENDING STATE : Maybe performSync will be called later!!!"; 
    	}
    	
    	Log.i("SnsAccount", "FacebookSyncAdapterCalendarService : onUnbind : " + syncState);
    	    	
    	try {
    		ISnsService service = getProviderService();
    		ISnsRequester requester = getProviderRequester();
    		if(service != null && requester != null) {
    			service.setCalendarSyncPending(mSpType, bPending);
    			
    			// Cancels only when a request id exists, its answer is still outstanding, and the
    			// framework has no further sync pending.
    			if(mPollingID != -1) {
    				if(mSyncState == 1) {
    					if(bPending == false) {
    						requester.cancelSync(getAppID(), mPollingID);
            				Log.d("SnsAccount", "FacebookSyncAdapterCalendarService : cancelSync - mPollingID = [" + mPollingID + "]");
    					}
    				}
    			}
	        }
        } catch(RemoteException ex) {
        	ex.printStackTrace();
        }
        
    	// Clearing the state makes a waiting performSync leave its loop at its next 5-second
    	// check.
    	mSyncState = 0;
    	return super.onUnbind(intent);
    }
    
    private class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
    	public SyncAdapterImpl(Context context) {
    		// The true flag lets the base class answer initialization requests itself by marking
    		// the account syncable.
    		super(context, true);
    	}
    	
    	@Override
        public void onPerformSync(Account account, Bundle extras,
                String authority, ContentProviderClient provider,
                SyncResult syncResult) {
    			try {
    				mAccount = account;
    				mAuthority = authority;
    				mSyncResult = syncResult;
    				// A missing "AUTO POLLING" extra reads as false, and the value is only logged.
    				FacebookSyncAdapterCalendarService.this.performSync(extras.getBoolean("AUTO POLLING"));
    			} catch (OperationCanceledException ex) {
    				Log.d("SnsAccount", "FacebookSyncAdapterCalendarService : onPerformSync is CANCELED!!!");
    			}
        }
    }
    
    private void performSync(boolean bAutoPolling) throws OperationCanceledException {
    	Log.d("SnsAccount", "***************** FacebookSyncAdapterCalendarService : performSync - START !!! ***************** ");
    	
    	ISnsRequester requester = getProviderRequester();
    	try {
			if(requester == null) {
				throw new Exception("requester is NULL !!!");
			}
			// Set before the request, whose answer can come before the call returns.
			mSyncState = 1;
			// A -1 result raises the generic exception, and the finally block below then clears
			// the state that was just set to 1.
			if((mPollingID=requester.syncCalendarNow(getAppID(), mSpType)) == -1) {
				throw new Exception("syncCalendarNow is failed!!!");
			}
			Log.d("SnsAccount", "FacebookSyncAdapterCalendarService : mPollingID = " + mPollingID + ", bAutoPolling = " + bAutoPolling);
			
			// wait until responseCallback marks the sync as completed
			StringBuilder log = new StringBuilder();
			// Because the state is checked only once every 5 s, an answer can take up to 5 s to
			// end the wait.
			while((mSyncState == 1) && (mPollingID != -2)) {
				SystemClock.sleep(5000);
				// The progress message is built only when debug logging is enabled for the tag.
				if(Log.isLoggable("SnsAccount", Log.DEBUG)) {
					log.delete(0, log.length());
					log.append("***************** FacebookSyncAdapterCalendarService : performSync(");
					log.append(mPollingID);
					log.append(") - OnGoing... *****************");
					Log.d("SnsAccount", log.toString());
				}
			}
    	} catch(RemoteException ex) {
			Log.e("SnsAccount", "FacebookSyncAdapterCalendarService : RemoteException !!! ", ex);
			// mSyncResult was stored by onPerformSync just before this call, so the error is
			// counted on the current sync.
			mSyncResult.stats.numIoExceptions++;
		} catch(Exception ex) {
			Log.e("SnsAccount", "FacebookSyncAdapterCalendarService : EXCEPTION !!! " + ex.getMessage());
			mSyncResult.stats.numIoExceptions++;
		} finally {
			// Answered, unbound or failed: nothing is left for onUnbind to cancel.
			mSyncState = 0;
			Log.d("SnsAccount", "***************** FacebookSyncAdapterCalendarService : performSync(" + mPollingID + ") - FINISHED !!! *****************");
		}
    }
    
    @Override
    protected void responseCallback(Bundle bundle) {
    	// A missing "result" key reads as false and is handled as a failure.
    	boolean bResult = bundle.getBoolean("result");
    	Log.i("SnsAccount", "FacebookSyncAdapterCalendarService : responseCallback : Enter well");
    	    		
    		try {
    			if(bResult == false) {
    				int errorCode = bundle.getInt("errorcode");
    				String reason = bundle.getString("reason");
    				
    				// Either of the two error codes, or the reason "Error_RetryLogin", counts as
    				// an auth failure; any other failure, including one with a null reason, counts
    				// as a conflict. For example, error code 0 with a null reason sets
    				// numConflictDetectedExceptions to 1.
    				if((errorCode == 9001) || (errorCode == 3131)) {
    					mSyncResult.stats.numAuthExceptions = 1;
    				} else if((reason == null) || (reason.equals("Error_RetryLogin") == false)) {
        				mSyncResult.stats.numConflictDetectedExceptions = 1;
        			} else {
        				mSyncResult.stats.numAuthExceptions = 1;
        			}
    				Log.i("SnsAccount", "FacebookSyncAdapterCalendarService : Sync result is FAILED!!!!!");
        		}
    		} catch (NullPointerException ex) {
	            ex.printStackTrace();
	        } finally {
	        	// Reset last, so performSync returns the counts written above.
	        	mSyncState = 0;
	        }
    }
}
