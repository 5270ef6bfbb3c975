/*
 * Registers an account authenticator for the account type used below and passes account removals
 * on to SnsAccountService as logout requests. Each call to onBind returns the authenticator's
 * binder for the authenticator action and also binds to SnsAccountService, whose connection stores
 * the service object in mServiceBinder. addAccount either adds the account at once from a
 * "username" option or hands back an intent for SnsAccountInformationActivity.
 * getAccountRemovalAllowed posts the logout to the service's handler, at once if the connection
 * has arrived, otherwise from a thread that waits for it. The remaining authenticator calls only
 * log and return null.
 */
package com.sec.android.app.snsaccount.myspace;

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

public class MySpaceAuthenticatorService extends Service {
	/**
	 * Overrides <code>AbstractAccountAuthenticator</code> to be registered in Android AccountManager..<br>
	 * addAccount : Adds the account directly if a user name is given, else starts <code>SnsAccountInformationActivity</code> class.<br>
	 * getAccountRemovalAllowed : When account is removed, sends a logout request to SnsAccountService.<br>
	 */
	public class MySpaceAccountAuthenticator extends AbstractAccountAuthenticator {
		/**
		 * The context given at construction, used both to reach AccountManager and to build the
		 * activity intent.
		 */
		private Context mAppContext;
		
		public MySpaceAccountAuthenticator(Context context) {
			super(context);
			mAppContext = context;
		}
		
		/**
		 * @param response To communicate back with our client.
		 * @param accountType Logged only.
		 * @param authTokenType Logged only.
		 * @param requiredFeatures Unused here.
		 * @param options Bundle from caller.
		 */
		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,	String[] requiredFeatures, Bundle options) throws NetworkErrorException {
			Log.d("SnsAccount", "MySpaceAuthenticatorService : " + accountType + " - " + authTokenType);
			Bundle result = new Bundle();
			// With no options, or options without "username", the activity path is taken. If
			// addAccountExplicitly returns false, the Bundle comes back empty, with neither
			// account name nor type.
			if (options != null && options.containsKey("username")) {
				final Account account = new Account(options.getString("username"), "com.sec.android.app.snsaccountmyspace.account_type");
				// The password is read from options under KEY_PASSWORD and may be absent; no user
				// data is stored with the account.
				if (AccountManager.get(mAppContext).addAccountExplicitly(account, options.getString(AccountManager.KEY_PASSWORD), null)) {
					result.putString(AccountManager.KEY_ACCOUNT_NAME, options.getString("username"));
	                result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.sec.android.app.snsaccountmyspace.account_type");
				}
			} else {
				// The intent is returned under KEY_INTENT for the AccountManager caller to start,
				// carrying the response so the activity can answer the client; the
				// "ServiceProvider" value 1 is the same provider type that
				// MySpaceSyncAdapterContactsService uses.
				final Intent intent = new Intent(mAppContext, SnsAccountInformationActivity.class);
				intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
				intent.putExtra("ServiceProvider", 1);
				intent.putExtra("RequestFriendlist", true);
				result.putParcelable(AccountManager.KEY_INTENT, intent);
			}
			return result;
		}
		
		/**
		 * Not supported; always returns null.
		 */
		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			Log.i("SnsAccount", "MySpaceAuthenticatorService : confirmCredentials");
			return null;
		}
		
		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			Log.i("SnsAccount", "MySpaceAuthenticatorService : editProperties");
			return null;
		}
		
		/**
		 * This is the signal that we should take action because an account is about to be removed. 
		 * Will send request to SnsAccountService.
		 */
		@Override
		public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
			Log.i("SnsAccount", "MySpaceAuthenticatorService : getAccountRemovalAllowed");
			// Removal is allowed unless the service is bound but has no handler. In the waiting
			// branch true is returned before any logout is sent, so the account is removed even if
			// the logout later cannot be posted.
			Bundle result = new Bundle();
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
			if (mServiceBinder != null) {
				Log.i("SnsAccount", "MySpaceAuthenticatorService : getAccountRemovalAllowed : We can send logout request now...");
				Handler handler = mServiceBinder.getHandler();
				if (handler == null) {
					Log.e("SnsAccount", "MySpaceAuthenticatorService : handler is NULL!!!. CANNOT LOGOUT AT THIS MOMENT !!!");
					result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
				} else {
					// The request travels as the object of message 0; the same request is built in
					// the waiting thread below.
					SnsAccountRequest request = new SnsAccountRequest(1, 1);
					handler.sendMessage(handler.obtainMessage(0, request));
				}
			} else {
				Log.i("SnsAccount", "MySpaceAuthenticatorService : getAccountRemovalAllowed : We are waiting for binding to SnsAccountService...");
				// Polls every 100 ms until the connection supplies the service. The field is read
				// once into a local, so the null test and the later getHandler call see the same
				// instance even if a disconnect clears the field in between.
				new Thread() {
					public void run() {
						SnsAccountService service;
						while (true) {
							if ((service = mServiceBinder) != null) 
								break;
							try {sleep(100);} catch (InterruptedException e) {}
						}
						// A null handler here only logs; the removal result has already been
						// returned as allowed.
						Handler handler = service.getHandler();
						if (handler == null) {
							Log.e("SnsAccount", "MySpaceAuthenticatorService : handler is NULL!!!. CANNOT LOGOUT AT THIS MOMENT !!!");
							return;
						}
						SnsAccountRequest request = new SnsAccountRequest(1, 1);
						handler.sendMessage(handler.obtainMessage(0, request));
					}
				} .start();
			}
			return result;
		}
		
		/**
		 * Not supported; always returns null.
		 */
		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
			Log.i("SnsAccount", "MySpaceAuthenticatorService : getAuthToken");
			return null;
		}
		
		/**
		 * Not supported; always returns null.
		 */
		@Override
		public String getAuthTokenLabel(String authTokenType) {
			Log.i("SnsAccount", "MySpaceAuthenticatorService : getAuthTokenLabel");
			return null;
		}
		
		/**
		 * Not supported; always returns null.
		 */
		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
			Log.i("SnsAccount", "MySpaceAuthenticatorService : hasFeatures");
			return null;
		}
		
		/**
		 * Not supported; always returns null.
		 */
		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			Log.i("SnsAccount", "MySpaceAuthenticatorService : updateCredentials");
			return null;
		}
	} 
	
	/**
	 * Created on first use by getAccountAuthenticator and reused for every later bind.
	 */
	private MySpaceAccountAuthenticator mAccAuth;
	// Written by the connection on the main thread, polled by the removal thread.
	private volatile SnsAccountService mServiceBinder = null;
	/**
	 * Set in onBind right after bindService and read by doUnbindService when the service is
	 * destroyed.
	 */
	private boolean mIsBound = false;
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is the SnsAccountBinder of the in-process SnsAccountService, and
			// getService returns the service object whose handler receives logout requests.
			mServiceBinder = ((SnsAccountService.SnsAccountBinder)service).getService();
			Log.i("SnsAccount", "MySpaceAuthenticatorService : onServiceConnected - mServiceBinder.");
		}

		public void onServiceDisconnected(ComponentName name) {
			// While this is null, removals take the waiting-thread path until the connection comes
			// back.
			mServiceBinder = null;
			Log.i("SnsAccount", "MySpaceAuthenticatorService : onServiceDisconnected - mServiceBinder.");
		}
	};
	
	private void doUnbindService() {
		// Released whether or not the connection has arrived, or has since been lost.
		if (mIsBound)
			unbindService(mConnection);
	}

	/**
	 * Return <code>AccountManager</code> control binder to the Android system.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("SnsAccount", "MySpaceAuthenticatorService : onBind");
		IBinder binder = null;
		// For any other action the binder stays null, but the binding to SnsAccountService below
		// still happens.
		if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
			binder = getAccountAuthenticator().getIBinder();
		Intent i = new Intent(getBaseContext(), SnsAccountService.class);
		// BIND_AUTO_CREATE starts SnsAccountService if it is not already running, so the
		// connection can arrive later.
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		return binder;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the SnsAccountService binding made in onBind.
		doUnbindService();
	}
	
	private MySpaceAccountAuthenticator getAccountAuthenticator() {
		if (mAccAuth == null)
			mAccAuth = new MySpaceAccountAuthenticator(this);
		return mAccAuth;
	}
}
