/*
 * Collects a user name for one account provider, asks the bound account service to start an OAuth
 * login, and hands a successful reply on to the web-view activity. onCreate binds the service,
 * whose connection callback fills mServiceBinder. It also reads the provider index and friend-list
 * flag from the launching intent and wires the login button. A click posts a request to the
 * service handler, shows a modal progress dialog and arms a one-shot timer. The reply callback and
 * the timer's StopLoginTask then race, and the callback gives up if the task has already run.
 * Failures become numbered alert dialogs shown on the UI thread through UIThreadRunnable, and
 * onDestroy clears mAppContext, which both the callback and the task check before touching the UI.
 */
package com.sec.android.app.snsaccount.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sec.android.app.snsaccount.R;
import com.sec.android.app.snsaccount.SnsAccountRequest;
import com.sec.android.app.snsaccount.SnsAccountResource;
import com.sec.android.app.snsaccount.SnsAccountService;
import com.sec.android.app.snsaccount.type.SnsAccountSpType;
import com.sec.android.app.snsaccount.type.SnsAccountType;

import java.util.Timer;
import java.util.TimerTask;

public class SnsAccountOAuthPreloadActivity extends Activity {
	private Context mAppContext = null;
	/**
	 * Set and cleared only by mConnection; it is null until the asynchronous bind completes, so an
	 * early click reaches the null checks in the click handler.
	 */
	private SnsAccountService mServiceBinder = null;
	private String mUserName = null;
	private EditText mEditTextLogin;
	private TextView mTextViewId;
	private ProgressDialog mProgressDialog;
	/**
	 * A new timer is made for each login attempt, because a Timer cannot schedule again once it is
	 * cancelled. The reply callback, StopLoginTask or onDestroy cancels it.
	 */
	private Timer timer = null;
	/**
	 * Index into the per-provider arrays ACTIVITY_LABEL, ACCOUNT_TYPE and NAME; the launching
	 * intent must supply a value in range for those arrays under ServiceProvider.
	 */
	private int mSpType = -1;
	private boolean mbFriendList = false;

	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		mAppContext = this;
		// Binding is asynchronous, so mServiceBinder stays null until onServiceConnected runs;
		// BIND_AUTO_CREATE starts the service if it is not running.
		bindService(new Intent(mAppContext, SnsAccountService.class), mConnection, BIND_AUTO_CREATE);
		
		Intent intent = getIntent();
		mSpType =  intent.getIntExtra("ServiceProvider",-1);
		// Both extras are passed unchanged to the web-view activity when the login reply succeeds.
		mbFriendList = intent.getBooleanExtra("RequestFriendlist", false);
		
		setContentView(R.layout.setup_account_preload);
		
		setTitle(SnsAccountResource.ACTIVITY_LABEL[mSpType]);
				
		mTextViewId = (TextView) findViewById(R.id.text_username);
		mEditTextLogin = (EditText) findViewById(R.id.new_account_username);
		Button button = (Button) findViewById(R.id.new_account_login);
		
		mTextViewId.setText(getString(R.string.usernameonly));
		mEditTextLogin.setHint(getString(R.string.usernameonly));
		
		// On a retry, the name comes from the first account already registered for this provider
		// and the field is locked, so only that account can log in again. With no such account,
		// the field stays editable and empty.
		if (intent.getBooleanExtra("RetryLogin", false)) {
			AccountManager accountManager = AccountManager.get(mAppContext);
			Account[] accounts = accountManager	.getAccountsByType(SnsAccountType.ACCOUNT_TYPE[mSpType]);
			if (accounts.length > 0) {
				mEditTextLogin.setText(accounts[0].name);
				mEditTextLogin.setEnabled(false);
			}
		}

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mUserName = mEditTextLogin.getText().toString();
				
				// Only logged here; the request is still built, and the missing handler is caught
				// again before sending.
				if (mServiceBinder == null) {
					Log.e("SnsAccount", "SnsAccountOAuthPreloadActivity : mServiceBinder is NULL!!!. Need to Bind Service.");
				}
				
				/* username is required */
				if (mUserName.length() <= 0){
					// An empty name shows dialog 1, the wrong-address alert, and starts no request
					// or timer.
					showDialog(1);
				}
				else {
					// The dialog is not cancelable and swallows the search key, so it closes only
					// when the reply callback, StopLoginTask or onDestroy dismisses it.
					mProgressDialog = new ProgressDialog(mAppContext) 
					{
							@Override
							public boolean onKeyDown(int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_SEARCH)
									return true;
								return super.onKeyDown(keyCode, event);
							}
						};
						mProgressDialog.setCancelable(false);
						mProgressDialog.setMessage(getString(R.string.progress_logging_in));
						mProgressDialog.show();
						timer = new Timer();
						// The 60000 ms watchdog shows the generic failure dialog if no response
						// arrives; a response after that is dropped.
						final StopLoginTask stopLoginTask = new StopLoginTask();
						timer.schedule(stopLoginTask, 60000L);
					    // The request uses code 0 and a two-slot parameter array whose second slot
					    // is null, so only the user name reaches the service.
					    String[] paramList = {mUserName, null}; 
					    SnsAccountRequest request = new SnsAccountRequest(mSpType, 0, paramList, 
																	new SnsAccountRequest.ISnsAccountCallback(){
																		public void onResponse(Bundle resultBundle){
																			Log.d("SnsAccount", "ISnsAccountCallback : Login response ");
																			// TimerTask.cancel returns false once the watchdog
																			// has already run, so a late reply is ignored. A
																			// true result also stops the watchdog from running
																			// afterwards.
																			if (!stopLoginTask.cancel())
																				return; // the user was already told that the login failed
																			// The order here matters. The web view starts, then
																			// the progress dialog and the timer are cleared,
																			// then the result is set so the caller sees
																			// RESULT_OK when this activity finishes. Once the
																			// activity is gone, a success is dropped too.
																			if (resultBundle.getBoolean("result") == true && mAppContext != null) {
																				Log.d("SnsAccount", "SnsAccountOAuthPreloadActivity : addAccount() :  mUserName = " +mUserName);
																				Intent intent = new Intent( mAppContext , SnsAccountOAuthWebViewActivity.class);
																				intent.putExtra("ServiceProvider", mSpType);
																				intent.putExtra("RequestFriendlist", mbFriendList);
																				intent.putExtra("OauthURL", resultBundle.getString("uri"));
																				startActivityForResult(intent,0);
																				mProgressDialog.dismiss();
																				timer.cancel();
																				returnLoginSuccessResult();
																			}
																			else {
																				// mAppContext is cleared in onDestroy, which has
																				// already closed the dialog and the timer.
																				if (mAppContext != null) {
																					mProgressDialog.dismiss();
																					timer.cancel();
																					
																					// Example mapping: errorcode 3111 with suberrorcode
																					// 31111 shows dialog 1, 31112 shows dialog 2, and
																					// any other sub code shows dialog 3. Code 3115 shows
																					// 1 and 3116 shows 2. Any other code shows 5 when
																					// reason is exactly Network unreachable, otherwise
																					// the generic dialog 0.
																					switch(resultBundle.getInt("errorcode")) {
																					case 3111:
																						switch(resultBundle.getInt("suberrorcode")) {
																						case 31111:
																							runOnUiThread(new UIThreadRunnable(mAppContext, 1));
																							break;
																						case 31112:
																							runOnUiThread(new UIThreadRunnable(mAppContext, 2));
																							break;
																						default :
																							runOnUiThread(new UIThreadRunnable(mAppContext, 3));
																						}						
																						break;
																					case 3115:
																						runOnUiThread(new UIThreadRunnable(mAppContext, 1));
																						break;
																					case 3116:
																						runOnUiThread(new UIThreadRunnable(mAppContext, 2));
																						break;
																					default :
																						String reason = resultBundle.getString("reason");
																						if(reason!=null && reason.equals("Network unreachable")){
																							runOnUiThread(new UIThreadRunnable(mAppContext, 5));
																						} else {
																							runOnUiThread(new UIThreadRunnable(mAppContext, 0));
																						}
																					}
																				}
																			}
																		}
																	});
						
					    // If the service is not bound yet, nothing is sent, and the progress
					    // dialog stays up until the watchdog fires after 60 s and shows dialog 0.
					    Handler handler = mServiceBinder != null ? mServiceBinder.getHandler() : null;
					    if(handler != null){
					    	// The message has what 0 and carries the request as obj. The callback
					    	// reads result and uri on success, and errorcode, suberrorcode and
					    	// reason on failure.
					    	handler.sendMessage(handler.obtainMessage(0, request));
					    }		    
					    else
					    	Log.e("SnsAccount", "SnsAccountOAuthPreloadActivity : handler is NULL!!!. Need to Bind Service.");
				    }
			}	
			
		});
	}

		
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 0:
			AlertDialog alert = (AlertDialog) dialog;
			alert.setMessage(getString(R.string.login_failed_message));
			break;
		case 1:
			AlertDialog alertEmail = (AlertDialog) dialog;
			alertEmail.setMessage(getString(R.string.wrong_email_address));
			break;
		case 2:
			AlertDialog alertPwd = (AlertDialog) dialog;
			alertPwd.setMessage(getString(R.string.wrong_password));
			break;
		case 3:
			AlertDialog alertEmailPwd = (AlertDialog) dialog;
			alertEmailPwd.setMessage(getString(R.string.wrong_email_or_pwd));
			break;
		case 4:
			AlertDialog alertAdded = (AlertDialog) dialog;
			alertAdded.setMessage(SnsAccountSpType.NAME[mSpType] + " " + getString(R.string.already_added));
			break;
		case 5:
			AlertDialog alertNetwork = (AlertDialog) dialog;
			alertNetwork.setMessage(getString(R.string.network_unavailable));
			break;
		}
	}
	
	/**
	 * Builds alert ids 0 to 5, each titled login failed with one OK button that dismisses the same
	 * id; any other id returns null.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.login_failed)
					.setMessage(getString(R.string.login_failed_message))
					.setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissDialog(0);
							
						}
					}).create();
			break;
		case 1:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.login_failed)
					.setMessage(getString(R.string.wrong_email_address))
					.setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissDialog(1);
						}
					}).create();
			break;
		case 2:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.login_failed)
					.setMessage(getString(R.string.wrong_password))
					.setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissDialog(2);
						}
					}).create();
			break;
		case 3:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.login_failed)
					.setMessage(getString(R.string.wrong_email_or_pwd))
					.setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissDialog(3);
						}
					}).create();
			break;
			
		case 4:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.login_failed)
					.setMessage(SnsAccountSpType.NAME[mSpType] + " " + getString(R.string.already_added))
					.setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissDialog(4);
						}
					}).create();
			break;
					
		case 5:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.login_failed)
				.setMessage(getString(R.string.network_unavailable))
				.setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						dismissDialog(5);
					}
				}).create();
			break;
			
		}
		return dialog;
	}	
	
	@Override
	protected void onDestroy() {
		if (mProgressDialog!=null)
			mProgressDialog.dismiss();
		if (timer != null)
			timer.cancel();
		unbindService(mConnection);
		mAppContext = null;
		super.onDestroy();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the web-view activity started on success. Whatever it returns, this
		// activity finishes, and the caller receives the RESULT_OK already set by
		// returnLoginSuccessResult.
		if (requestCode == 0) {
			finish();
		}
	}

	
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mServiceBinder = ((SnsAccountService.SnsAccountBinder)service).getService();
			Log.i("SnsAccount","SnsAccountOAuthPreloadActivity : onServiceConnected - mServiceBinder.");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceBinder = null;
			Log.i("SnsAccount","SnsAccountOAuthPreloadActivity : onServiceDisconnected - mServiceBinder.");
		}
	};
	
	/**
	 * Sets RESULT_OK with an empty intent. The caller sees it only once this activity finishes,
	 * which happens after the web view returns.
	 */
	void returnLoginSuccessResult() {
		setResult(RESULT_OK, new Intent());
	}
	
	/**
	 * Holds the activity as a Context and casts it back to show one dialog on the UI thread.
	 * Action types 0, 1, 2, 3 and 5 show the dialog with the same id, and any other value does
	 * nothing.
	 */
	class UIThreadRunnable implements Runnable {
		Context mAppContext = null;
		int mActionType = -1;
		String mContent = null;
		Uri mImageUri = null;
		int[] mColIndex = null;
		UIThreadRunnable(Context ctxt, int actionType){
			this.mAppContext = ctxt;
			this.mActionType = actionType;
			
		}
		public void run() {
			switch (this.mActionType) {
				case 0:
					((SnsAccountOAuthPreloadActivity) this.mAppContext).showDialog(0);
					break;
				case 1:
					((SnsAccountOAuthPreloadActivity) this.mAppContext).showDialog(1);
					break;
				case 2:
					((SnsAccountOAuthPreloadActivity) this.mAppContext).showDialog(2);
					break;
				case 3:
					((SnsAccountOAuthPreloadActivity) this.mAppContext).showDialog(3);
					break;
				case 5:
					((SnsAccountOAuthPreloadActivity) this.mAppContext).showDialog(5);
					break;
			}
		}
	}

	class StopLoginTask extends TimerTask{
		/**
		 * Runs on the Timer's background thread when no reply has cancelled it within 60 s. It
		 * ends the timer, closes the progress dialog and queues the generic failure dialog 0 on
		 * the UI thread.
		 */
		public void run()
		{
			timer.cancel();
			mProgressDialog.dismiss();
			// Read once, as onDestroy clears it on another thread.
			Context context = mAppContext;
			if (context != null) {
				runOnUiThread(new UIThreadRunnable(context, 0));
			}
		}
		
	}
}
