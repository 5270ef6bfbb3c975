/*
 * Runs an OAuth login inside a WebView. onCreate binds to SnsAccountService and then either loads
 * the URL passed in the intent or, with no URL, shows a progress dialog until the service answers
 * a type-0 request with the login URI. The WebView client catches navigations to one of three
 * callback paths and sends that URL to the service as a type-2 request, shown behind a grant
 * progress dialog with a 60-second timeout. A successful answer whose uri carries a username adds
 * an account through AccountManager, schedules periodic contact sync from the stored polling cycle
 * and sets RESULT_OK. The AccountManager callback then opens SnsAccountSetupActivity or finishes.
 * Failures and timeouts show dialog 0, and a "Network unreachable" reason shows dialog 1;
 * mAppContext is nulled in onDestroy, and the callbacks and timer tasks check it before touching
 * the UI.
 */
package com.sec.android.app.snsaccount.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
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
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sec.android.app.snsaccount.R;
import com.sec.android.app.snsaccount.SnsAccountRequest;
import com.sec.android.app.snsaccount.SnsAccountService;
import com.sec.android.app.snsaccount.db.SnsAccountDB;
import com.sec.android.app.snsaccount.type.SnsAccountType;

import java.util.Timer;
import java.util.TimerTask;

public class SnsAccountOAuthWebViewActivity extends Activity {
    /**
     * Set to this in onCreate and cleared in onDestroy; service callbacks and timer tasks treat
     * null as "activity gone".
     */
    private Context mAppContext = null;
    /**
     * Service instance taken from the binder; null until onServiceConnected and again after
     * onServiceDisconnected.
     */
    private SnsAccountService mServiceBinder = null;
    /**
     * Index into SnsAccountType.ACCOUNT_TYPE from the "ServiceProvider" extra; every use indexes
     * that array, so callers must pass a valid index rather than leave the -1 default.
     */
    private int mSpType;
    /**
     * When true, a finished addAccount opens SnsAccountSetupActivity instead of finishing this
     * activity.
     */
    private boolean mbFriendList;
    /**
     * Each timer is created together with its dialog (mTimer with mProgressDialog, mGrantTimer
     * with mGrantProgressDialog), so a non-null dialog means its timer exists; the
     * dismiss-and-cancel blocks rely on that pairing.
     */
    private Timer mTimer;
    private Timer mGrantTimer;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mGrantProgressDialog;
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAppContext = this;

        Intent intent = getIntent();
        mSpType = intent.getIntExtra("ServiceProvider", -1);
        mbFriendList = intent.getBooleanExtra("RequestFriendlist", false);
        String url = intent.getStringExtra("OauthURL");

        boolean bRetryLogin = intent.getBooleanExtra("RetryLogin", false);

        if(bRetryLogin) {
            AccountManager accountManager = AccountManager.get(mAppContext);
            Account[] accounts = accountManager.getAccountsByType(SnsAccountType.ACCOUNT_TYPE[mSpType]);
            if( accounts.length > 0 ) {
            }

        }

        // Binding is asynchronous: mServiceBinder is set later in mConnection, which then sends
        // the type-0 request; onDestroy unbinds.
        bindService(new Intent(mAppContext, SnsAccountService.class), mConnection, Context.BIND_AUTO_CREATE);

        mWebView = new WebView(mAppContext);

        // With file access, the app cache, the HTTP cache, databases and saved form data all off,
        // the login page leaves nothing stored by this WebView.
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDatabaseEnabled(false);
        mWebView.getSettings().setSaveFormData(false);

        mWebView.getSettings().setJavaScriptEnabled(true);

        // createInstance is called before CookieManager is used, and removing every cookie means
        // the provider sees no earlier session, so the user signs in afresh.
        CookieSyncManager.createInstance(mAppContext);
        CookieManager.getInstance().removeAllCookie();

        mWebView.setWebViewClient(new WebViewClient() {
                // Returning false lets the WebView load the URL itself; returning true stops
                // navigation, and the callback URL goes to the service instead.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String callback1 = "orkut/auth/callback";
                    String callback2 = "mixi/auth/callback";
                    String callback3 = "me2day/auth/callback";

                    // A plain substring test, so a URL such as ".../mixi/auth/callback?code=..."
                    // matches wherever the path appears.
                    if( !url.contains(callback1) && !url.contains(callback2) && !url.contains(callback3)  ) {
                        return false;
                    }

                    // The whole callback URL, query string included, is the request's only
                    // parameter.
                    String [] paramGrantInfo = new String[1];
                    paramGrantInfo[0] = url;

                    // The grant's timeout; an answer after it is dropped.
                    final StopGrantProgressTask stopGrantTask = new StopGrantProgressTask();
                    // Type-2 request; the callback decides success from the bundle's "result" flag
                    // and "uri".
                    SnsAccountRequest request = new SnsAccountRequest(mSpType, 2, paramGrantInfo, new SnsAccountRequest.ISnsAccountCallback() {
                        public void onResponse(Bundle bundle) {
                            Log.d("SnsAccount", "ISnsAccountCallback : Login response ");
                            // cancel() returns true only while the timeout is still pending, so
                            // either this answer or the timer reports the outcome, not both.
                            if (!stopGrantTask.cancel())
                                return; // the user was already told that the login failed
                            boolean bAccountExist = false;
                            if(bundle != null) {
                                String userName = null;
                                String uri = bundle.getString("uri");
                                if( uri != null ) {
                                    // For a uri ending in ".../people/username=user1", lastIndexOf
                                    // finds the key and substring yields "user1"; a uri without
                                    // the key leaves userName null.
                                    String searchKey = "content://com.sec.android.app.provider.sns/people/username=";
                                    int pos = uri.lastIndexOf(searchKey);
                                    if( pos > -1) {
                                        userName = uri.substring(pos + searchKey.length());
                                    }

                                    // The result flag and a parsed name are both needed; otherwise
                                    // control reaches the failure branch below.
                                    if ( bundle.getBoolean("result") && userName != null ) {
                                        Bundle accountOptions = new Bundle();
                                        accountOptions.putString("username", userName);
                                        Log.d("SnsAccount", "SnsAccountOAuthWebViewActivity : addAccount() :  userName = " + userName);
                                        // The branch without mAccountManagerCallback passes no
                                        // callback, so no dialog dismissal, setup screen or finish
                                        // follows the add.
                                        if( mAppContext == null) {
                                            AccountManager.get(getApplicationContext()).addAccount(SnsAccountType.ACCOUNT_TYPE[mSpType], null,
                                                    null, accountOptions, null, null, null);
                                        } else {
                                            // When the add completes, mAccountManagerCallback
                                            // closes the dialogs and either finishes or opens the
                                            // setup screen.
                                            AccountManager.get(mAppContext).addAccount(SnsAccountType.ACCOUNT_TYPE[mSpType], null,
                                                    null, accountOptions, null, mAccountManagerCallback, null);
                                        }

                                        String accountType = SnsAccountType.ACCOUNT_TYPE[mSpType];
                                        // Built locally with the same name and type so sync can be
                                        // registered without waiting for addAccount to finish.
                                        Account account = new Account(userName, accountType);
                                        Bundle extras = new Bundle();
                                        Cursor cursor = null;
                                        int nSyncTime = 0;

                                        try {
                                            // Reads the "time" column of the first PollingCycle
                                            // row, the interval chosen in SnsAccountSetupActivity.
                                            cursor = getContentResolver().query(SnsAccountDB.PollingCycle.CONTENT_URI, null, null, null, null);
                                            if ( cursor != null && cursor.moveToFirst() ) {
                                                nSyncTime = cursor.getInt(cursor.getColumnIndex("time"));
                                            } else {
                                                Log.w("SnsAccount", "Fail to read sync_interval_value from DB.");
                                            }
                                        } finally {
                                            if(cursor != null)	{
                                                cursor.close();
                                            }
                                        }
                                        // addPeriodicSync takes seconds; a 0, whether stored or
                                        // left after a failed read, schedules no periodic sync.
                                        if(nSyncTime != 0) {
                                            ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, extras, nSyncTime);
                                        }
                                        bAccountExist = true;
                                        // Only sets the result; the activity is finished later by
                                        // the AccountManager callback or setup flow.
                                        returnLoginSuccessResult();
                                    }
                                }
                            }
						// Reached for a null bundle, a missing uri, a false result or no username;
						// dialog 0's OK button finishes the activity.
						if (!bAccountExist) {
							if (mAppContext != null) {
								if (mGrantProgressDialog != null) {
									mGrantProgressDialog.dismiss();
									mGrantTimer.cancel();
								}
								runOnUiThread(new UIDialogThreadRunnable(mAppContext, 0));
							}
						}
					}
                    });

                    // mServiceBinder stays null until onServiceConnected runs, and again after a
                    // disconnect; no request can be sent then.
                    Handler handler = mServiceBinder != null ? mServiceBinder.getHandler() : null;
                    // Returning true still blocks the callback URL, so the WebView stays on the
                    // previous page and no progress dialog appears.
                    if (handler == null) {
                        Log.e("SnsAccount", "SnsAccountOAuthWebViewActivity : handler is NULL!!!. Need to Bind Service.");
                        return true;
                    }

                    // Message what 0 carries the request as obj; the service answers through the
                    // callback.
                    handler.sendMessage(handler.obtainMessage(0, request));

            		// The grant dialog cannot be cancelled, and the search key is consumed so it
            		// cannot dismiss it; the 60000 ms timer is the only other way out.
            		mGrantProgressDialog = new ProgressDialog(mAppContext) {
            			public boolean onKeyDown(int keyCode, KeyEvent event) {
            				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            					return true;
            				}
            				return super.onKeyDown(keyCode, event);
            			}
            		};
            		mGrantProgressDialog.setCancelable(false);
            		mGrantProgressDialog.setMessage(getString(R.string.progress_logging_in));
            		mGrantProgressDialog.show();
            		// The timer fires on its own thread after 60 s; stopGrantTask is the same
            		// object the response callback cancels.
            		mGrantTimer = new Timer();
            		mGrantTimer.schedule(stopGrantTask, 60000L);

                    return true;
                }
            });

        setContentView(mWebView);

		// With a URL in the intent the page loads at once; otherwise the type-0 answer supplies it
		// through UIThreadRunnable, under a 60 s progress dialog.
		if (url != null) {
			refreshWebViewUI(url);
		} else {
			mProgressDialog = new ProgressDialog(mAppContext) {
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return super.onKeyDown(keyCode, event);
				}
			};
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(getString(R.string.progress_logging_in));
			mProgressDialog.show();
			mTimer = new Timer();
			mTimer.schedule(new StopProgressTask(),
					60000L);
		}
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// showDialog reuses a cached dialog after the first time, so the message is set again here
		// for ids 0 and 1.
		switch (id) {
		case 0:
			AlertDialog lfDialog = (AlertDialog) dialog;
			lfDialog.setMessage(getString(R.string.login_failed_message));
			break;
		case 1:
			AlertDialog nfDialog = (AlertDialog) dialog;
			nfDialog.setMessage(getString(R.string.network_unavailable));
			break;
		default:
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.login_failed)
					.setMessage(getString(R.string.login_failed_message))
					.setPositiveButton(R.string.okay_action,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dismissDialog(0);
									finish();
								}
							}).create();
			break;
		case 1:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.login_failed)
					.setMessage(getString(R.string.network_unavailable))
					.setPositiveButton(R.string.okay_action,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dismissDialog(1);
								}
							}).create();
			break;
		}

		// Any id other than 0 or 1 yields null.
		return dialog;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mServiceBinder = ((SnsAccountService.SnsAccountBinder) service).getService();
			Log.i("SnsAccount", "SnsAccountOAuthActivity : onServiceConnected - mServiceBinder.");

			// For provider 14 no initial request is sent, so only the intent's URL, if given, is
			// loaded.
			if (mSpType != 14) {
				// Type-0 request with no parameters; the answer's "uri" becomes the page to load.
				SnsAccountRequest request = new SnsAccountRequest(mSpType, 0, null, new SnsAccountRequest.ISnsAccountCallback() {
					public void onResponse(Bundle bundle) {
						Log.d("SnsAccount", "ISnsAccountCallback : Login response ");
						// Once the activity is gone there is nothing to show; without an answer, the
						// timer ends the wait. A null uri is tolerated because refreshWebViewUI
						// skips it.
						if (bundle == null || mAppContext == null)
							return;
						String uri = bundle.getString("uri");
						runOnUiThread(new UIThreadRunnable(mAppContext, 1, uri));

						// mProgressDialog exists only when onCreate got no URL, so this is skipped
						// otherwise.
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mTimer.cancel();
						}
						// Only the exact reason "Network unreachable" shows dialog 1; other
						// reasons show nothing.
						String failreason = bundle.getString("reason");
						if( failreason != null ) {
							if( failreason.equals("Network unreachable")) {
								runOnUiThread(new UIDialogThreadRunnable(mAppContext, 1));
							}
						}
					}
				});

				// mServiceBinder was assigned just above, so only the handler needs a null check
				// here.
				Handler handler = mServiceBinder.getHandler();
				if (handler == null) {
					Log.e("SnsAccount", "SnsAccountOAuthActivity : handler is NULL!!!. Need to Bind Service.");
				} else {
					handler.sendMessage(handler.obtainMessage(0, request));
				}
			}
		}

		// While mServiceBinder is null, callback URLs are dropped at the handler check in the
		// WebView client.
		public void onServiceDisconnected(ComponentName name) {
			mServiceBinder = null;
			Log.i("SnsAccount", "SnsAccountOAuthActivity : onServiceDisconnected - mServiceBinder.");
		}
	};

	/**
	 * Timeout for the initial URI wait, scheduled in onCreate and cancelled when the type-0 answer
	 * arrives.
	 */
	class StopProgressTask extends TimerTask {
		public void run() {
			mProgressDialog.dismiss();
			// Read once, as onDestroy clears it on another thread.
			Context context = mAppContext;
			if (context != null) {
                runOnUiThread(new UIDialogThreadRunnable(context, 0));
			}
		}
	}


    /**
     * The caller gets RESULT_OK only when this activity later finishes.
     */
    void returnLoginSuccessResult() {
        setResult(Activity.RESULT_OK, new Intent());
    }

    class UIThreadRunnable implements Runnable {
        int mActionType = -1;
        String mUri = null;
        UIThreadRunnable(Context ctxt, int actionType, String uri) {
            mActionType = actionType;
            mUri = uri;
        }
        /**
         * This reads the activity's mAppContext rather than the ctxt argument, which is not
         * stored, and does nothing once onDestroy has cleared that field.
         */
        public void run() {
            if (mAppContext != null)
                ((SnsAccountOAuthWebViewActivity)mAppContext).refreshWebViewUI(mUri);
        }
    }

    /**
     * Its own mAppContext field shadows the activity's, so it keeps the context given at
     * construction even after onDestroy clears the outer one. Action 0 shows dialog 0, action 1
     * shows dialog 1, and other values show nothing.
     */
    class UIDialogThreadRunnable implements Runnable {
        Context mAppContext = null;
        int mActionType = -1;
        String mContent = null;
        Uri mImageUri = null;
        int[] mColIndex = null;

        UIDialogThreadRunnable(Context ctxt, int actionType) {
            mAppContext = ctxt;
            mActionType = actionType;
        }

        public void run() {
            switch (mActionType) {
                case 0:
                    ((SnsAccountOAuthWebViewActivity)mAppContext).showDialog(0);
                    break;
                case 1:
                    ((SnsAccountOAuthWebViewActivity)mAppContext).showDialog(1);
                    break;
            }
        }
    }


    public void refreshWebViewUI(String uri) {
        Log.w("SNSTESTAPP","refreshImageViewUI Enter~");

        // A null uri is ignored, so a type-0 answer without one leaves the WebView blank.
        if(uri != null)
            mWebView.loadUrl(uri);
    }

    AccountManagerCallback<Bundle> mAccountManagerCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                if (mbFriendList == true) {
                    Intent i = new Intent(mAppContext, SnsAccountSetupActivity.class);
                    i.putExtra("ServiceProvider", mSpType);
                    startActivityForResult(i, 0);
                } else {
                    finish();
                }
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mTimer.cancel();
                }
           		if (mGrantProgressDialog != null) {
    				mGrantProgressDialog.dismiss();
    				mGrantTimer.cancel();
    			}

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("SnsAccount", "####### AccountManagerCallback : run FAILED !!!!! #######");
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent aIntent) {
        // Request code 0 is the setup screen started above; whatever it returns, this activity
        // finishes.
        switch(requestCode) {
            case 0:
                 finish();
                break;
            default:
                break;
        }
    }


    /**
     * Created anew for each intercepted callback URL; the response callback cancels it when an
     * answer comes first.
     */
    class StopGrantProgressTask extends TimerTask {
        public void run() {
            mGrantProgressDialog.dismiss();
			Context context = mAppContext; // read once, as onDestroy clears it on another thread
			if (context != null) {
				runOnUiThread(new UIDialogThreadRunnable(context, 0));
			}
        }
    }


    @Override
    protected void onDestroy() {
        // Cancelling the timers stops pending timeouts; clearing mAppContext after unbinding makes
        // late service callbacks do nothing.
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mTimer.cancel();
        }
        if (mGrantProgressDialog != null) {
			mGrantProgressDialog.dismiss();
			mGrantTimer.cancel();
        }
        unbindService(mConnection);
        mAppContext = null;
        super.onDestroy();
    }
}
