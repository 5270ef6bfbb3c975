/*
 * Lets AccountManager add accounts of the "com.sec.android.app.snsaccounttwitter.account_type"
 * type and asks SnsAccountService to act when one is removed. Each bind to this service returns
 * the authenticator's binder for the authenticator action and also binds to SnsAccountService,
 * whose instance arrives later on the main thread through mConnection. That instance, kept in the
 * volatile mServiceBinder, is shared with the authenticator callbacks and with a background thread
 * that waits for it. addAccount either creates the account at once or hands back an intent for an
 * activity. The remaining authenticator calls only log and return null.
 */
package com.sec.android.app.snsaccount.twitter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.sec.android.app.snsaccount.SnsAccountRequest;
import com.sec.android.app.snsaccount.SnsAccountService;
import com.sec.android.app.snsaccount.activity.SnsAccountInformationActivity;

public class TwitterAuthenticatorService extends Service {
	/**
	 * Inner rather than static so that the removal path can read the outer service's
	 * mServiceBinder.
	 */
	public class TwitterAccountAuthenticator extends AbstractAccountAuthenticator {
        private Context mAppContext;
        
        public TwitterAccountAuthenticator(Context context) {
                super(context);
                // getAccountAuthenticator passes the service itself, so this is the service
                // context, which AccountManager.get and the activity intent both use.
                mAppContext = context;
        }

		@Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, 
                                 String authTokenType, String[] requiredFeatures, 
                                 Bundle options) throws NetworkErrorException {
			Log.d("SnsAccount", "TwitterAuthenticatorService : " + accountType + " - " + authTokenType);

        	Bundle result = new Bundle();
			
        	// A username in the options means the caller already holds the credentials, so the
        	// account is created with no UI. Otherwise the returned KEY_INTENT makes
        	// AccountManager start the activity instead.
        	if(options != null && options.containsKey("username")) {
        		Account newAccount = new Account(options.getString("username"), 
						"com.sec.android.app.snsaccounttwitter.account_type");
        		AccountManager am = AccountManager.get(mAppContext);
				
				// addAccountExplicitly returns false when the account cannot be added, for example
				// when one with the same name and type already exists. The bundle then goes back
				// empty, with no name or type.
				if(am.addAccountExplicitly(newAccount, options.getString(AccountManager.KEY_PASSWORD), null)) {
					result.putString(AccountManager.KEY_ACCOUNT_NAME, options.getString("username"));
					result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.sec.android.app.snsaccounttwitter.account_type");
				}
			}
        	else {
        		Intent intent = new Intent(mAppContext, SnsAccountInformationActivity.class);
        		// Passing the response lets the activity report the final result back to
        		// AccountManager itself.
        		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        		intent.putExtra("ServiceProvider", 2);
        		intent.putExtra("RequestFriendlist", true);
        		result.putParcelable(AccountManager.KEY_INTENT, intent);
        	}
				
        	return result;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			Log.i("SnsAccount", "TwitterAuthenticatorService : confirmCredentials");
			return null;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			Log.i("SnsAccount", "TwitterAuthenticatorService : editProperties");
			return null;
		}        

		@Override
		public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
			Log.i("SnsAccount", "TwitterAuthenticatorService : getAccountRemovalAllowed");
            Bundle result = new Bundle();
            
            // Removal is refused only when the bound service has no handler. Otherwise true is
            // returned, and the request goes to that handler as message 0.
            if(mServiceBinder != null) {
            	Log.i("SnsAccount", "TwitterAuthenticatorService : getAccountRemovalAllowed : " +
            			"We can send logout request now...");
            	Handler handler = mServiceBinder.getHandler();
            	if(handler == null) {
            		Log.e("SnsAccount", "TwitterAuthenticatorService : handler is NULL!!!. " +
							"CANNOT LOGOUT AT THIS MOMENT !!!");
            		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            	}
            	else{
            		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            		SnsAccountRequest request =new SnsAccountRequest(2, 1);
            		handler.sendMessage(handler.obtainMessage(0, request));
            	}
            }
            else {
            	Log.i("SnsAccount", "TwitterAuthenticatorService : getAccountRemovalAllowed : " +
            			"We are waiting for binding to SnsAccountService...");
            	// Until the connection arrives, a thread polls every 100 ms and true is answered
            	// at once. The request is therefore sent only after this method has returned. If
            	// the handler turns out to be null then, nothing is sent, even though removal was
            	// already allowed.
            	Thread t = new Thread() {
        			@Override
        			public void run() {
        				SnsAccountService service;
        				// The volatile field is read once into a local. A disconnect that sets it
        				// back to null after the loop ends then cannot make the getHandler call
        				// fail.
        				while((service = mServiceBinder)  == null) {
        					try {
        						sleep(100);
        					} 
        					catch (InterruptedException e) {
        						// An interrupt does not end the wait; the loop simply keeps
        						// polling.
        						;
        					}
        				}
        				Handler handler = service.getHandler();
        				if(handler == null) {
        					Log.e("SnsAccount", "TwitterAuthenticatorService : handler is NULL!!!. " +
        							"CANNOT LOGOUT AT THIS MOMENT !!!");
        					return;
        				}
        				SnsAccountRequest request = new SnsAccountRequest(2, 1);
        				handler.sendMessage(handler.obtainMessage(0, request));
        			}
        		};
            	t.start();
            	result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            }

			return result;
		}   

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) 
				throws NetworkErrorException {
			Log.i("SnsAccount", "TwitterAuthenticatorService : getAuthToken");
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			Log.i("SnsAccount", "TwitterAuthenticatorService : getAuthTokenLabel");
			return null;
		}        
		         
		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
			Log.i("SnsAccount", "TwitterAuthenticatorService : hasFeatures");
			return null;
		}  
		
		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			Log.i("SnsAccount", "TwitterAuthenticatorService : updateCredentials");
			return null;
		}                
	}

	// Written by the connection on the main thread, polled by the removal thread.
	private volatile SnsAccountService mServiceBinder = null;
	private boolean mIsBound = false;
	
	/**
	 * Callbacks run on the main thread. mServiceBinder is null from the first onBind until
	 * onServiceConnected, and again after onServiceDisconnected.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
       		// This is called when the connection with the service has been
    		// established, giving us the service object we can use to
    		// interact with the service. The binder is a local one, so it
    		// is cast to its concrete class and accessed directly.
    		mServiceBinder = ((SnsAccountService.SnsAccountBinder)service).getService();
    		Log.i("SnsAccount", "TwitterAuthenticatorService : onServiceConnected - mServiceBinder.");
        }
    
    	public void onServiceDisconnected(ComponentName className) {
    	    // This is called when the connection with the service has been
       		// unexpectedly disconnected.
    	    mServiceBinder = null;
    	    Log.i("SnsAccount", "TwitterAuthenticatorService : onServiceDisconnected - mServiceBinder.");
    	}
    };
    
    @Override 
    public IBinder onBind(Intent intent) {
    	Log.i("SnsAccount", "TwitterAuthenticatorService : onBind");
    	
    	IBinder ret = null;
    	// Binds for any other action get a null binder but still trigger the bind to
    	// SnsAccountService below.
    	if(intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
    		ret = getAccountAuthenticator().getIBinder();
    	}
    	
    	// BIND_AUTO_CREATE starts SnsAccountService if needed. The connection is delivered
    	// asynchronously, which is why getAccountRemovalAllowed must handle a null mServiceBinder.
    	bindService(new Intent(getBaseContext(), SnsAccountService.class), mConnection, BIND_AUTO_CREATE);
    	mIsBound = true;
    	
    	return ret;
    }

    private void doUnbindService() {
        // Released whether or not the connection has arrived, or has since been lost.
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Called after super.onDestroy, so the connection is released as this service goes away.
    	doUnbindService();
    }
    
    private TwitterAccountAuthenticator mAccAuth = null;    
    /**
     * Created once per service instance, so every authenticator bind returns the same binder.
     */
    private TwitterAccountAuthenticator getAccountAuthenticator() {
    	if(mAccAuth == null) {
    		mAccAuth = new TwitterAccountAuthenticator(this);
        }
    	return mAccAuth;
    }
}
