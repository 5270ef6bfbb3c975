/*
 * Runs a login screen that checks a user name and password through a bound SnsAccountService. On
 * success, it adds or refreshes an Android account for the provider index passed in the launching
 * intent. onCreate binds the service and wires the controls. A login click shows a blocking
 * progress dialog, arms a one-minute StopLoginTask on a Timer and posts an SnsAccountRequest to
 * the service's handler. The response callback and the timeout race through TimerTask.cancel, so
 * only one of them acts. Success adds the account, or for a re-login updates contact settings,
 * then sets periodic sync; failures become managed alert dialogs, and onDestroy clears mAppContext
 * so late callbacks skip them.
 */
package com.sec.android.app.snsaccount.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sec.android.app.snsaccount.R;
import com.sec.android.app.snsaccount.SnsAccountRequest;
import com.sec.android.app.snsaccount.SnsAccountResource;
import com.sec.android.app.snsaccount.SnsAccountService;
import com.sec.android.app.snsaccount.db.SnsAccountDB;
import com.sec.android.app.snsaccount.type.SnsAccountSpType;
import com.sec.android.app.snsaccount.type.SnsAccountType;
import com.sec.android.app.snsaccount.util.SnsAccountUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SnsAccountAuthenticatorActivity extends AccountAuthenticatorActivity 
{
	/**
	 * Managed dialog ids, passed to showDialog and UIThreadRunnable and switched on in
	 * onCreateDialog and onPrepareDialog; each id maps to one message string.
	 */
	static final int DIALOG_LOGIN_FAILED = 0;
	static final int DIALOG_WRONG_EMAIL_ADDRESS = 1;
	static final int DIALOG_WRONG_PASSWORD = 2;
	static final int DIALOG_WRONG_EMAIL_OR_PWD = 3;
	static final int DIALOG_ACCOUNT_EXIST = 4;
	static final int DIALOG_NETWORK_UNAVAILABLE = 5;
	
	private EditText mEditTextLogin;
	private EditText mEditTextPassword;
	private CheckBox mCheckboxShowPassword;
	private TextView mTextViewId;
	private ProgressDialog mProgressDialog;
	/**
	 * Set to this in onCreate and nulled in onDestroy; the response callback and the timeout task
	 * test it for null before showing UI.
	 */
	private Context mAppContext = null;
	/**
	 * Filled in by mConnection once the bind completes, and nulled on disconnect; a login click
	 * before that sends nothing.
	 */
	private SnsAccountService mServiceBinder = null;
	/**
	 * Captured from the text fields on each login click and read later by the response callback
	 * and mAccountManagerCallback, so both work on the values that were submitted.
	 */
	private String mUserName = null;
	private String mPassword = null;
	/**
	 * A new Timer per login attempt, holding the single StopLoginTask; cancelled by whichever of
	 * response, timeout or onDestroy comes first.
	 */
	private Timer timer = null;
	/**
	 * Index into SnsAccountType.ACCOUNT_TYPE, SnsAccountResource.ACTIVITY_LABEL and
	 * SnsAccountSpType.NAME, and also the row id of the sync table and the notification id. It
	 * must be a valid index for these arrays.
	 */
	private int mSpType = -1;
	/**
	 * Chooses what happens after the account is added: true launches SnsAccountSetupActivity,
	 * false finishes this activity.
	 */
	private boolean mbFriendList = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; the timer thread
	 * and the response callback use it to show dialogs.
	 */
	private Handler mHandler = new Handler();
    /**
     * Passed to AccountManager.addAccount with no handler, so it runs on the main thread once the
     * add completes or fails.
     */
    AccountManagerCallback<Bundle> mAccountManagerCallback = new AccountManagerCallback<Bundle>() 
    {
		@Override
		public void run(AccountManagerFuture<Bundle> future) 
		{
            try 
            {
                // getResult throws when the account could not be added, which skips the result
                // bundle and database writes below and goes to the catch.
                Bundle bnd = future.getResult();
                bnd.keySet();
            	
            	// AccountAuthenticatorActivity returns this bundle to the AccountManager caller
            	// when the activity finishes, naming the new account and its type.
            	Bundle authRes = new Bundle();
            	authRes.putString(AccountManager.KEY_ACCOUNT_NAME, mUserName);
            	authRes.putString(AccountManager.KEY_ACCOUNT_TYPE, SnsAccountType.ACCOUNT_TYPE[mSpType]);
            	setAccountAuthenticatorResult(authRes);
            	
			    // Adds a contacts Settings row for the account with ungrouped contacts visible, so
			    // its contacts show without group membership.
			    ContentValues cv = new ContentValues();
			    cv.put(Settings.ACCOUNT_NAME, mUserName);
			    cv.put(Settings.ACCOUNT_TYPE, SnsAccountType.ACCOUNT_TYPE[mSpType]);
			    cv.put(Settings.UNGROUPED_VISIBLE, true);
			    getContentResolver().insert(Settings.CONTENT_URI, cv);
            	
            	// Writes sync value 0 into this provider's row of the sync table; for mSpType 1
            	// the URI is CONTENT_URI followed by "/1".
            	ContentValues values = new ContentValues();
            	values.put("sync", 0);
            	mAppContext.getContentResolver().update(Uri.parse(SnsAccountDB.SyncAllAccount.CONTENT_URI + "/" + mSpType), values, null, null);
            	Log.d("SnsAccount", "##### Set sync state : SpType = " + mSpType + ", state = 0");
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
                Log.e("SnsAccount", "####### AccountManagerCallback : run FAILED !!!!! #######");
            }
            finally
            {
            	// Runs whether or not the add succeeded. The setup activity is started with
            	// request code 0, and onActivityResult finishes this activity when it returns.
            	if(mbFriendList)
            	{
            		Intent intent = new Intent(mAppContext, SnsAccountSetupActivity.class);
            		intent.putExtra("ServiceProvider", mSpType);
            		startActivityForResult(intent, 0);
            	}
            	else
            	{
            		finish();
            	}
            	
            	// The response callback already cancelled StopLoginTask; cancelling the timer here
            	// also ends its background thread.
            	mProgressDialog.dismiss();
            	timer.cancel();
            }
		}
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Kept as a separate reference because onDestroy nulls it to tell pending callbacks that
        // the activity is gone.
        mAppContext = this;
        // Binding is asynchronous; mServiceBinder stays null until mConnection.onServiceConnected
        // runs.
        bindService(new Intent(mAppContext, SnsAccountService.class), mConnection, BIND_AUTO_CREATE);
        
        Intent intent = getIntent();
        // The default of -1 is not a valid array index, so the lookup in setTitle below throws
        // unless the caller passes ServiceProvider.
        mSpType = intent.getIntExtra("ServiceProvider", -1);
        mbFriendList = intent.getBooleanExtra("RequestFriendlist", false);
        boolean reLogin = intent.getBooleanExtra("RetryLogin", false);
        setContentView(R.layout.setup_account);
        setTitle(SnsAccountResource.ACTIVITY_LABEL[mSpType]);
        
        mTextViewId = (TextView) findViewById(R.id.text_username);
        mEditTextLogin = (EditText) findViewById(R.id.new_account_username);
        mEditTextPassword = (EditText) findViewById(R.id.new_account_password);
        mCheckboxShowPassword = (CheckBox) findViewById(R.id.new_show_password);        
        Button loginButton = (Button) findViewById(R.id.new_account_login);
        
        // Provider index 2 labels the login field as a user name; every other index labels it as
        // an email address.
        if (mSpType == 2)
        {
           	mTextViewId.setText(getString(R.string.username));
           	mEditTextLogin.setHint(getString(R.string.username));
        }
        else
        {
           	mTextViewId.setText(getString(R.string.email));
           	mEditTextLogin.setHint(getString(R.string.email));
        }
        
        // For a re-login, the field is filled with the first existing account of this type and
        // locked. onResponse later treats a disabled field as the re-login path, so the field's
        // enabled state carries that choice.
        if(reLogin)
        {
        	AccountManager accountManager = AccountManager.get(mAppContext);
        	Account[] accounts = accountManager.getAccountsByType(SnsAccountType.ACCOUNT_TYPE[mSpType]);
        	
        	if(accounts.length > 0)
        	{
        		mEditTextLogin.setText(accounts[0].name);
        		mEditTextLogin.setEnabled(false);
        		mEditTextPassword.requestFocus();
        	}
        }
        
        mCheckboxShowPassword.setOnClickListener(new View.OnClickListener() 
        {
	        public void onClick(View v) 
	        {
            	// Changing the input type moves the cursor, so the selection end is saved first
            	// and restored afterwards.
            	int selectionEnd = mEditTextPassword.getSelectionEnd();
            	if(mCheckboxShowPassword.isChecked())
            	{
            		mEditTextPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            	}
            	else
            	{
            		mEditTextPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            	}
            	mEditTextPassword.setSelection(selectionEnd);                
	        }
        });
        
        loginButton.setOnClickListener(new View.OnClickListener() 
        {
	        public void onClick(View v) 
	        {
            	// Hides the soft keyboard for both fields before any dialog appears over them.
            	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(mEditTextLogin.getWindowToken(), 0);
            	imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
            	
            	mUserName = mEditTextLogin.getText().toString();
            	mPassword = mEditTextPassword.getText().toString();

            	// When checkDebugkey returns true, no validation, request or dialog follows from
            	// this click.
            	if(!SnsAccountUtil.checkDebugkey(mAppContext, mUserName, mPassword))
            	{
    				// A missing binder is only logged here; the request is still built, and the
    				// null handler check further down skips sending it.
    				if (mServiceBinder == null) 
    				{
    					Log.e("SnsAccount", "SnsAccountAuthenticatorActivity : mServiceBinder is NULL!!!. Need to Bind Service.");
    				}
                	
                	// Empty fields are caught locally with a dialog and never reach the service;
                	// the user name is checked before the password.
                	if(mUserName.length() <= 0)
                	{
                		showDialog(DIALOG_WRONG_EMAIL_ADDRESS);
                	}
                	else if(mPassword.length() <= 0)
                	{
                		showDialog(DIALOG_WRONG_PASSWORD);
                	}
                	else
                	{
                        // Non-cancelable and swallowing the search key, so the user cannot close
                        // it; only the response, the timeout or onDestroy dismisses it.
                        mProgressDialog = new ProgressDialog(mAppContext) 
                        {
                        	@Override
                        	public boolean onKeyDown(int keyCode, KeyEvent event)
                        	{
                        		if(keyCode == KeyEvent.KEYCODE_SEARCH)
                        		{
                        			return true;
                        		}
                        		else
                        		{
                        		    return super.onKeyDown(keyCode, event);
                        		}
                        	}
                        };
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setMessage(getString(R.string.progress_logging_in));
                       	mProgressDialog.show();
                        timer = new Timer();
                        // If no response arrives within 60000 ms (one minute), StopLoginTask
                        // closes the progress dialog and shows the login failed dialog; a
                        // response after that is dropped.
                        final StopLoginTask stopLoginTask = new StopLoginTask();
                        timer.schedule(stopLoginTask, 60000);
                        
                    	// The service request carries the user name first and the password second.
                    	String [] param = { mUserName, mPassword };
                    	SnsAccountRequest req = new SnsAccountRequest(mSpType, 0, param, new SnsAccountRequest.ISnsAccountCallback() 
                    	{
                    		public void onResponse(Bundle param) 
                    		{
                        		Log.d("SnsAccount", "ISnsAccountCallback : Login response ");
                        		// TimerTask.cancel returns true only if the one-shot task has not
                        		// yet run or been cancelled, so a response passes this check only
                        		// before the timeout and only once.
                        		if(!stopLoginTask.cancel())
                        			return; // the user was already told that the login failed
                        		
                        		boolean result = param.getBoolean("result");
                        		if(result)
                        		{
                            		// Enabled means a new login, which adds the account; disabled
                            		// means the re-login path set up in onCreate, which keeps the
                            		// existing account.
                            		if(mEditTextLogin.isEnabled())
                            		{
                                		Bundle userInfo = new Bundle();
                                		userInfo.putString("username", mUserName);
                                		Log.d("SnsAccount", "SnsAccountAuthenticatorActivity : addAccount() :  mUserName = " + mUserName);
        				
                            			// Without mAppContext no callback is passed, so the
                            			// Settings row, sync state, setup launch and finish done
                            			// in mAccountManagerCallback do not happen for this add.
                            			if(mAppContext == null)
                            			{
        	                    			AccountManager.get(getApplicationContext()).addAccount(SnsAccountType.ACCOUNT_TYPE[mSpType], null, null, userInfo, null, null, null);
                            			}
                            			else
                            			{
        	                    			AccountManager.get(mAppContext).addAccount(SnsAccountType.ACCOUNT_TYPE[mSpType], null, null, userInfo, null, mAccountManagerCallback, null);
                            			}
            		    		    // addAccount is asynchronous, so RESULT_OK is set before the
            		    		    // account exists; the activity stays open until
            		    		    // mAccountManagerCallback finishes it or starts the setup
            		    		    // screen.
            		    		    returnLoginSuccessResult();
                            		}
                            		else
                            		{
                            			NotificationManager notiMgr;
                            			
                            			if(mAppContext == null)
                            				notiMgr = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            			else
                            				notiMgr = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            			// Clears the notification posted under this provider's
                            			// index as its id.
                            			notiMgr.cancel(mSpType);

                            			Cursor account_cursor = null;
                            			try
                            			{
                            		        // Looks up the Settings row for this account name and
                            		        // type; a row is added and sync value 3 is written
                            		        // only when none exists, so repeated re-logins write
                            		        // nothing.
                            		        Uri.Builder builder = Settings.CONTENT_URI.buildUpon();
                            		        
                            		        builder.appendQueryParameter(Settings.ACCOUNT_NAME, mUserName);
                            		        builder.appendQueryParameter(Settings.ACCOUNT_TYPE, SnsAccountType.ACCOUNT_TYPE[mSpType]);
                            		        
                            			    account_cursor = getContentResolver().query(builder.build(), new String[] {Settings.UNGROUPED_VISIBLE}, null, null, null);
                                			if(account_cursor == null || account_cursor.getCount() == 0)
                                			{
                                				ContentValues cv = new ContentValues();
                                				cv.put(Settings.ACCOUNT_NAME, mUserName);
                                				cv.put(Settings.ACCOUNT_TYPE, SnsAccountType.ACCOUNT_TYPE[mSpType]);
                                				cv.put(Settings.UNGROUPED_VISIBLE, 1);
											
                                				getContentResolver().insert(Settings.CONTENT_URI, cv);

                                			   	ContentValues values = new ContentValues();
                                			   	values.put("sync", 3);
                                			   	mAppContext.getContentResolver().update(Uri.parse(SnsAccountDB.SyncAllAccount.CONTENT_URI + "/" + mSpType), values, null, null);
                                    			Log.d("SnsAccount", "##### Set sync state : SpType = " + mSpType + ", state = 3");
                                			}
                            			}
                                        catch (Exception e) 
                                        {
                                            e.printStackTrace();
                                            Log.e("SnsAccount", "####### AccountManagerCallback : run FAILED !!!!! #######");
                                        }
                                        finally
                                        {
                                           	// The cursor is closed, the dialog dismissed, the
                                           	// timer stopped and the activity finished even when
                                           	// the query or the writes throw.
                                           	if(account_cursor != null)
                                           		account_cursor.close();
                                           	
                                           	mProgressDialog.dismiss();
                                           	timer.cancel();
                                           	finish();
                                        }
                            		}
                            			
                        			// Runs on both success paths, after the new-account or
                        			// re-login branch; for a re-login mUserName is the locked
                        			// field's text, which is the existing account's name.
                        			String accountType = SnsAccountType.ACCOUNT_TYPE[mSpType]; 
                        			Account account = new Account(mUserName, accountType); 
                        			Bundle extras = new Bundle();
                        			int syncPeriod = 0;
                        			// Only the first row of PollingCycle is read, from its time
                        			// column. A missing table, empty table or zero value all leave
                        			// syncPeriod at 0.
                        			Cursor cursor = getContentResolver().query(SnsAccountDB.PollingCycle.CONTENT_URI, null, null, null, null);
                        			try
                        			{
		                        		if((cursor != null) && cursor.moveToFirst())
		                        		{
		    	                        	syncPeriod = cursor.getInt(cursor.getColumnIndex("time"));
		                        		}
		                        		else
		                        		{
		                            		Log.w("SnsAccount", "Fail to read sync_interval_value from DB.");
		                        		}
                        			}
                        			finally
                        			{
	                		            /* close cursor */
	                					if(cursor != null)
	                						cursor.close();
                        			}
            						
            			        	// Zero removes periodic sync; any other value is the period in
            			        	// seconds, since addPeriodicSync takes seconds. For example, a
            			        	// time of 3600 syncs contacts every 3600 seconds, and calendar
            			        	// too when mSpType is 0.
            			        	if(syncPeriod == 0)
            			        	{
            			        		ContentResolver.removePeriodicSync(account, ContactsContract.AUTHORITY, extras);
            			        		if(mSpType == 0)
            			        			ContentResolver.removePeriodicSync(account, "com.android.calendar", extras);
            				        }
            				        else
            			        	{
            			        		ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, extras, syncPeriod);
            			        		if(mSpType == 0)
            			        			ContentResolver.addPeriodicSync(account, "com.android.calendar", extras, syncPeriod);
            				        }
                        		}
                        		else
                        		{
                        			// After onDestroy has nulled mAppContext, a failed response
                        			// shows nothing and leaves the dialog and the timer alone.
                        			if(mAppContext != null)
                        			{
                                    	mProgressDialog.dismiss();
                                    	timer.cancel();
                                    	UIThreadRunnable uiRunnable = null;
                                        // Maps the service error codes to dialogs: 3111 is split
                                        // by suberrorcode (31111 wrong email, 31112 wrong
                                        // password, other wrong email or password), 3115 wrong
                                        // email, and 3116 wrong password.
                                        switch(param.getInt("errorcode"))
                                        {
                                        case 3111:
	                                        switch(param.getInt("suberrorcode"))
	                                        {
	                                        case 31111:
	                                        	uiRunnable = new UIThreadRunnable(mAppContext, DIALOG_WRONG_EMAIL_ADDRESS);
	                                        	mHandler.post(uiRunnable);
	                                        	break;
	                                        	
	                                        case 31112:
	                                        	uiRunnable = new UIThreadRunnable(mAppContext, DIALOG_WRONG_PASSWORD);
	                                        	mHandler.post(uiRunnable);
	                                        	break;
	                                        	
	                                        default:
	                                        	uiRunnable = new UIThreadRunnable(mAppContext, DIALOG_WRONG_EMAIL_OR_PWD);
	                                        	mHandler.post(uiRunnable);
	                                        	break;                      	                    	
	                                        }
	                                        break;
	                                                         
                                        case 3115:
	                                        uiRunnable = new UIThreadRunnable(mAppContext, DIALOG_WRONG_EMAIL_ADDRESS);
	                                        mHandler.post(uiRunnable);
	                                        break;
	                                        
	                                    case 3116:
	                                        uiRunnable = new UIThreadRunnable(mAppContext, DIALOG_WRONG_PASSWORD);
	                                        mHandler.post(uiRunnable);    	                         
	                                        break;
	                                        
	                                    default:
	                                        // Any other code uses the reason text: an exact
	                                        // "Network unreachable" shows the network dialog, and
	                                        // anything else, including a missing reason, shows the
	                                        // generic login failure.
	                                        String strReason = param.getString("reason");
                                			
	                                		if(strReason != null && strReason.equals("Network unreachable"))
	                                		{
	                                			uiRunnable = new UIThreadRunnable(mAppContext, DIALOG_NETWORK_UNAVAILABLE);
	                                			mHandler.post(uiRunnable);
	                                		}
	                                		else
	                                		{
	                                			uiRunnable = new UIThreadRunnable(mAppContext, DIALOG_LOGIN_FAILED);
	                                			mHandler.post(uiRunnable);
	                                		}
	                                		break;
                                        }
                        			}
                        		}
                                }                	
                            }); 
                    	
        			        // Not bound yet: nothing is sent, and only the timer ends the progress
        			        // dialog.
        			        Handler handler = mServiceBinder != null ? mServiceBinder.getHandler() : null;
                            // Re-read at send time, so a binder that connected after the click is
                            // still used.
                            if (null == handler) 
                            {
                                Log.e("SnsAccount", "SnsAccountAuthenticatorActivity : handler is NULL!!!. Need to Bind Service.");
                            }
                            else
                    		{
                            	// Hands the request to the service's handler as message 0, with
                            	// the request as the message object.
                            	handler.sendMessage(handler.obtainMessage(0, req));
                    		}
                        }  
                    }
	        }
        });
    }
	
	/**
	 * Reapplies the masking that matches the checkbox each time the activity returns to the
	 * foreground, so the field agrees with the checkbox's state.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
    	if(mCheckboxShowPassword.isChecked())
    	{
    		mEditTextPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
    	}
    	else
    	{
    		mEditTextPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    	}    
	}
    
    /**
     * Runs once on the Timer's background thread, 60000 ms after a login click, unless the
     * response callback cancelled it first.
     */
    class StopLoginTask extends TimerTask 
    {

        @Override
        public void run() 
        {
        	// Cancelling the timer from its own task lets the timer thread end once this run
        	// returns.
        	timer.cancel();
        	mProgressDialog.dismiss();
        	// Skips the dialog once onDestroy has cleared mAppContext; read once, as onDestroy
        	// runs on another thread.
        	Context context = mAppContext;
        	if(context != null)
        	{
            	UIThreadRunnable uiRunnable = new UIThreadRunnable(context, DIALOG_LOGIN_FAILED);
            	mHandler.post(uiRunnable);
        	}
        }
    }

	/**
	 * Called before each showing of a managed dialog, because onCreateDialog builds each dialog
	 * only once per id. Resetting the message keeps the account-exists text in step with the
	 * current mSpType.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id) 
		{
		case DIALOG_LOGIN_FAILED:
			AlertDialog failedDialog = (AlertDialog) dialog;
			failedDialog.setMessage(getString(R.string.login_failed_message));
			break;

		case DIALOG_WRONG_EMAIL_ADDRESS:
			AlertDialog wrongEmailAddress = (AlertDialog) dialog;
			wrongEmailAddress.setMessage(getString(R.string.wrong_email_address));
			break;
			
		case DIALOG_WRONG_PASSWORD:
			AlertDialog wrongPassword = (AlertDialog) dialog;
			wrongPassword.setMessage(getString(R.string.wrong_password));
			break;

		case DIALOG_WRONG_EMAIL_OR_PWD:
			AlertDialog wrongEmailOrPwd = (AlertDialog) dialog;
			wrongEmailOrPwd.setMessage(getString(R.string.wrong_email_or_pwd));
			break;
			
		case DIALOG_ACCOUNT_EXIST:
			AlertDialog accountExist = (AlertDialog) dialog;
			accountExist.setMessage(SnsAccountSpType.NAME[mSpType] + " " + getString(R.string.already_added));
			break;
			
		case DIALOG_NETWORK_UNAVAILABLE:
			AlertDialog networkUnavailable = (AlertDialog) dialog;
			networkUnavailable.setMessage(getString(R.string.network_unavailable));
			break;
		}
	}
	
	/**
	 * Builds one alert per id, each titled login failed with a single OK button that dismisses
	 * that same id. Unknown ids return null.
	 */
	@Override
	public Dialog onCreateDialog(int id) 
	{
		AlertDialog retDataDialog;
		
		switch (id)
		{
		case DIALOG_LOGIN_FAILED:
			retDataDialog = new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.login_failed)
								.setMessage(getString(R.string.login_failed_message))
								.setPositiveButton(R.string.okay_action,
										new DialogInterface.OnClickListener() 
										{
											public void onClick(
													DialogInterface dialog,
													int which) 
											{
												dismissDialog(DIALOG_LOGIN_FAILED);
											}
								}).create();
			break;
			
		case DIALOG_WRONG_EMAIL_ADDRESS:
			retDataDialog = new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.login_failed)
								.setMessage(getString(R.string.wrong_email_address))
								.setPositiveButton(R.string.okay_action,
										new DialogInterface.OnClickListener() 
										{
											public void onClick(
													DialogInterface dialog,
													int which) 
											{
												dismissDialog(DIALOG_WRONG_EMAIL_ADDRESS);	
											}
								}).create();
			break;
			
		case DIALOG_WRONG_PASSWORD:
			retDataDialog = new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.login_failed)
								.setMessage(getString(R.string.wrong_password))
								.setPositiveButton(R.string.okay_action,
										new DialogInterface.OnClickListener() 
										{
											public void onClick(
													DialogInterface dialog,
													int which) 
											{
												dismissDialog(DIALOG_WRONG_PASSWORD);	
											}
								}).create();
			break;
			
		case DIALOG_WRONG_EMAIL_OR_PWD:
			retDataDialog = new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.login_failed)
								.setMessage(getString(R.string.wrong_email_or_pwd))
								.setPositiveButton(R.string.okay_action,
										new DialogInterface.OnClickListener() 
										{
											public void onClick(
													DialogInterface dialog,
													int which) 
											{
												dismissDialog(DIALOG_WRONG_EMAIL_OR_PWD);
											}
								}).create();
			break;
			
		case DIALOG_ACCOUNT_EXIST:
			retDataDialog = new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.login_failed)
								.setMessage(SnsAccountSpType.NAME[mSpType] + " " + getString(R.string.already_added))
								.setPositiveButton(R.string.okay_action,
										new DialogInterface.OnClickListener() 
										{
											public void onClick(
													DialogInterface dialog,
													int which) 
											{
												dismissDialog(DIALOG_ACCOUNT_EXIST);
											}
								}).create();
			break;
			
		case DIALOG_NETWORK_UNAVAILABLE:
			retDataDialog = new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.login_failed)
								.setMessage(getString(R.string.network_unavailable))
								.setPositiveButton(R.string.okay_action,
										new DialogInterface.OnClickListener() 
										{
											public void onClick(
													DialogInterface dialog,
													int which) 
											{
												dismissDialog(DIALOG_NETWORK_UNAVAILABLE);
											}
								}).create();
			break;
			
		default:
			retDataDialog = null;
			break;
		}
		
		return retDataDialog;
	}

	@Override
	protected void onDestroy()
	{
		// Stops any login in progress: dismisses the dialog, cancels the timer so StopLoginTask
		// cannot fire, and unbinds the service bound in onCreate.
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
		if(timer != null)
			timer.cancel();
		unbindService(mConnection);
		// Nulled before super.onDestroy, so responses and timeouts that arrive later see the
		// activity as gone.
		mAppContext = null;
		super.onDestroy();
	}

	/**
	 * Sets RESULT_OK with an empty intent; finishing is left to the callers' later steps.
	 */
	void returnLoginSuccessResult()
	{
		setResult(RESULT_OK, new Intent());
	}
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {    
    	// Request code 0 is the setup activity launched from mAccountManagerCallback; whatever it
    	// returns, this activity finishes.
    	if(requestCode == 0)
    	{
    		finish();
    	}
    }

	/**
	 * The cast of the binder to SnsAccountBinder works only for a service in the same process;
	 * onServiceDisconnected nulls the reference so later clicks see no service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder binder) 
		{
			mServiceBinder = ((SnsAccountService.SnsAccountBinder) binder).getService();
			Log.i("SnsAccount","SnsAccountAuthenticatorActivity : onServiceConnected - mServiceBinder.");
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			mServiceBinder = null;
			Log.i("SnsAccount","SnsAccountAuthenticatorActivity : onServiceDisconnected - mServiceBinder.");
		}
	};

}
