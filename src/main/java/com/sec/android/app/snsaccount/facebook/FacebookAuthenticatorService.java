/*
 * Serves the account authenticator for "com.sec.android.app.snsaccountfacebook.account_type"
 * accounts and, each time it is bound, binds to SnsAccountService as well. addAccount either adds
 * the account directly from a username and password in the options, or returns an intent that
 * opens SnsAccountInformationActivity. getAccountRemovalAllowed sends a logout request through
 * SnsAccountService's handler, using mServiceBinder, which the ServiceConnection sets on connect
 * and clears on disconnect. If that binder has not arrived yet, a background thread waits for it.
 * onDestroy releases the binding, and the other authenticator calls only log and return null.
 */
package com.sec.android.app.snsaccount.facebook;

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

public class FacebookAuthenticatorService extends Service
{
    /**
     * Created on first use and then reused for the life of this service instance.
     */
    private FacebookAccountAuthenticator mAccAuth;
    // Written by the connection on the main thread, polled by the removal thread.
    private volatile SnsAccountService mServiceBinder = null;
    /**
     * Set when the bind is requested and never cleared.
     */
    private boolean mIsBound = false;
    
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast only works when SnsAccountService hands back its own SnsAccountBinder,
            // which means a binding in the same process.
            mServiceBinder = ((SnsAccountService.SnsAccountBinder) service).getService();
            Log.i("SnsAccount", "FacebookAuthenticatorService : onServiceConnected - mServiceBinder.");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // With the binder cleared, a later removal falls back to the waiting thread.
            mServiceBinder = null;
            Log.i("SnsAccount", "FacebookAuthenticatorService : onServiceDisconnected - mServiceBinder.");
        }
    };
    
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i("SnsAccount", "FacebookAuthenticatorService : onBind");
        
        IBinder ret = null;
        // Only the authenticator action gets the authenticator binder; any other action returns
        // null but still binds SnsAccountService. A null action would throw here.
        if (intent.getAction().equals(
                android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
            ret = getAccountAuthenticator().getIBinder();
        
        Intent svcIntent = new Intent(getBaseContext(), SnsAccountService.class);
        bindService(svcIntent, mConnection, BIND_AUTO_CREATE);
        mIsBound = true;
        
        return ret;
    }
    
    private void doUnbindService() 
    {
        // Released whether or not the connection has arrived, or has since been lost.
        if (mIsBound) 
        {
            unbindService(mConnection);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        doUnbindService();
    }
    
    private FacebookAccountAuthenticator getAccountAuthenticator()
    {
        if (null == mAccAuth)
        {
            mAccAuth = new FacebookAccountAuthenticator(this);
        }
        return mAccAuth;
    }
    
    public class FacebookAccountAuthenticator extends AbstractAccountAuthenticator
    {
        private Context mAppContext = null;
        
        public FacebookAccountAuthenticator(Context context)
        {
            super(context);
            mAppContext = context;
        }
        
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response,
                String accountType, String authTokenType, String[] requiredFeatures, Bundle options) 
                throws NetworkErrorException 
        {
            Log.d("SnsAccount", "FacebookAuthenticatorService : " + accountType + " - " + authTokenType);
            Bundle result = new Bundle();
            if(options != null && options.containsKey("username")){
        		Account account = new Account(options.getString("username"),"com.sec.android.app.snsaccountfacebook.account_type");
            	// Returns false if the account could not be added, for example when it already
            	// exists, and then an empty bundle is returned.
            	boolean accountAdded =  AccountManager.get(mAppContext).addAccountExplicitly(account, options.getString(AccountManager.KEY_PASSWORD), null);
            	if(accountAdded)
            	{
            		result.putString(AccountManager.KEY_ACCOUNT_NAME,options.getString("username"));
		            result.putString(AccountManager.KEY_ACCOUNT_TYPE,"com.sec.android.app.snsaccountfacebook.account_type");
            	}
            }else{
	            Intent intent = new Intent(mAppContext, SnsAccountInformationActivity.class);
	            // Passes the response on so that the activity, not this call, reports the outcome
	            // to AccountManager.
	            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
	            // The index 0 picks this provider's entries in the shared resource and account
	            // type arrays.
	            intent.putExtra("ServiceProvider", 0);
	            intent.putExtra("RequestFriendlist", true);
	            result.putParcelable(AccountManager.KEY_INTENT, intent);
		    }
            return result;
        }
        
        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                Account account, Bundle options) 
        {
            Log.i("SnsAccount", "FacebookAuthenticatorService : confirmCredentials");
            return null;
        }
        
        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response,
                String accountType) 
        {
            Log.i("SnsAccount", "FacebookAuthenticatorService : editProperties");
            return null;
        }
        
        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
                Account account)
        {
        	Log.i("SnsAccount", "FacebookAuthenticatorService : getAccountRemovalAllowed");
        	
        	Bundle result = new Bundle();
        	// A single read of the volatile field decides between sending now and waiting on a
        	// thread.
        	if(mServiceBinder != null) {
	    		Log.i("SnsAccount", "FacebookAuthenticatorService : getAccountRemovalAllowed : We can send logout request now...");

	    		Handler handler = mServiceBinder.getHandler();
	    		if(handler == null) {
	    			Log.e("SnsAccount", "FacebookAuthenticatorService : handler is NULL!!!. CANNOT LOGOUT AT THIS MOMENT !!!");
	    			// A false result refuses the account removal.
	    			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,false);
	    		} else {
	    			// Removal is approved as soon as the message is queued, without waiting for
	    			// the logout to finish.
	    			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,true);
	            
		            // logout request for Facebook
		            SnsAccountRequest request = new SnsAccountRequest(0, 1);
		    		handler.sendMessage(handler.obtainMessage(0, request));
	    		}
        	} else {
        		Log.i("SnsAccount", "FacebookAuthenticatorService : getAccountRemovalAllowed : We are waiting for binding to SnsAccountService...");
        		
        		// The service is not connected yet, so this thread polls every 100 ms until it is.
        		// It never gives up.
        		Thread t = new Thread() {
	    			@Override
	    			public void run() {	    				
	    				SnsAccountService service;
	    				// Copying the volatile field into a local makes the null check and the
	    				// later use see the same service, even if a disconnect clears the field in
	    				// between.
	    				while((service = mServiceBinder) == null) {
	    					// Interrupts are swallowed, so only a connection ends this loop.
	    					try {sleep(100);} catch (InterruptedException ex) {}
	    				}
	    				
	    	    		Handler handler = service.getHandler();
	    	    		// Removal has already been allowed on this path, so a null handler means
	    	    		// the account goes away without any logout being sent.
	    	    		if(handler == null) {
	    	    			Log.e("SnsAccount", "FacebookAuthenticatorService : handler is NULL!!!. CANNOT LOGOUT AT THIS MOMENT !!!");
	    	    			return;
	    	    		}
	    	    		
			            SnsAccountRequest request = new SnsAccountRequest(0, 1);
	    	    		handler.sendMessage(handler.obtainMessage(0, request));
	    			}
	    		};
	    		t.start();
	    		
        		// Returned at once while the thread is still waiting.
        		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,true);
        	}
	        
	        return result;
        }   
        
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response,
                Account account, String authTokenType, Bundle loginOptions) 
                throws NetworkErrorException 
        {
            Log.i("SnsAccount", "FacebookAuthenticatorService : getAuthToken");
            return null;
        }
        
        @Override
        public String getAuthTokenLabel(String authTokenType)
        {
            Log.i("SnsAccount", "FacebookAuthenticatorService : getAuthTokenLabel");
            return null;
        }
        
        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response,
                Account account, String[] features) throws NetworkErrorException
        {
            Log.i("SnsAccount", "FacebookAuthenticatorService : hasFeatures");
            return null;
        }
        
        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response,
                Account account, String authTokenType, Bundle loginOptions) 
        {
            Log.i("SnsAccount", "FacebookAuthenticatorService : updateCredentials");
            return null;
        }
    }
}
