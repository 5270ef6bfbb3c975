/*
 * Shows the introduction screen for adding an account of the provider type passed in the
 * ServiceProvider extra, then launches the sign-in screen for it. An out-of-range type finishes
 * the activity at once. If an account of that type already exists, a toast is shown, a
 * session-check broadcast is sent and the activity finishes. Otherwise the Next button starts
 * either the password sign-in or an OAuth screen, and whatever that screen returns ends this
 * activity, passing on only success.
 */
package com.sec.android.app.snsaccount.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.app.snsaccount.R;
import com.sec.android.app.snsaccount.SnsAccountResource;
import com.sec.android.app.snsaccount.type.SnsAccountType;
import com.sec.android.app.snsaccount.util.SnsAccountUtil;

public class SnsAccountInformationActivity extends Activity {
    private Context mAppContext = null;
    /**
     * Holds -1 until read from the intent; after the range check in onCreate it is a valid index
     * into SnsAccountType.ACCOUNT_TYPE.
     */
    private int mSpType = -1;
    /**
     * Passed unchanged to the sign-in screen in the RequestFriendlist extra.
     */
    private boolean mFriendList = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information);
        mAppContext = this;
        
        Intent intent = getIntent();
        mSpType = intent.getIntExtra("ServiceProvider", -1);
        mFriendList = intent.getBooleanExtra("RequestFriendlist", false);
        // Checked against ACCOUNT_TYPE's length because the type indexes that array directly
        // below.
        if (mSpType < 0 || mSpType >= SnsAccountType.ACCOUNT_TYPE.length) {
            Log.e("SnsAccount", "SnsAccountInformationActivity : onCreate - Invalid SP Type!!!");
            finish();
            return;
        }
        Account[] accounts = AccountManager.get(mAppContext).getAccountsByType(SnsAccountType.ACCOUNT_TYPE[mSpType]);
        
        if (accounts.length > 0) {
            Toast.makeText(getApplicationContext(), getString(SnsAccountResource.ACCOUNT_LABEL[mSpType]) + " " + getString(R.string.already_added), Toast.LENGTH_LONG).show();
            // Instead of adding a duplicate account, asks by broadcast for a session check of the
            // existing account's provider type.
            Intent sessionIntent = new Intent("com.sec.android.app.sns.action.CHECK_SESSION_VALIDITY");
            sessionIntent.putExtra("ServiceProvider", mSpType);           
            sendBroadcast(sessionIntent);
            finish();
        } else {
            try {
                if (mSpType == -1)
                    throw new Exception("Invalid SP Type!!!");
                
                setTitle(SnsAccountResource.ACTIVITY_LABEL[mSpType]);
                ((TextView)this.findViewById(R.id.introduce_01)).setText(SnsAccountResource.INFORMATION_01[mSpType]);
                ((TextView)this.findViewById(R.id.introduce_02)).setText(SnsAccountResource.INFORMATION_02[mSpType]);
                ((TextView)this.findViewById(R.id.introduce_03)).setText(R.string.information_03);
                ((TextView)this.findViewById(R.id.introduce_04)).setText(R.string.information_04);
                ((TextView)this.findViewById(R.id.introduce_05)).setText(SnsAccountResource.INFORMATION_05[mSpType]);
                ((TextView)this.findViewById(R.id.introduce_06)).setText(R.string.information_06);
            } catch (Exception e) {
            	Log.e("SnsAccount", "SnsAccountInformationActivity : onCreate - Invalid SP Type!!!");
                e.printStackTrace();
            }
            
            // Only set up on the add path; the already-added path finishes without a button
            // listener.
            Button nextButton = (Button)findViewById(R.id.introduce_next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Intent intent;
                	
                	// Non-OAuth providers use the authenticator screen; among OAuth ones, type 14
                	// uses the preload screen and the rest use the web view.
                	if (!SnsAccountUtil.isOAuthSpType(mSpType)) {
                		intent = new Intent(mAppContext, SnsAccountAuthenticatorActivity.class);
                	} else {
	                	if (mSpType == 14) {
	                		intent = new Intent(mAppContext, SnsAccountOAuthPreloadActivity.class);
	                	} else {
	                		intent = new Intent(mAppContext, SnsAccountOAuthWebViewActivity.class);
	                	}
                	}
                	intent.putExtra("ServiceProvider", mSpType);
                	intent.putExtra("RequestFriendlist", mFriendList);
                	// Request code 0 is not checked in onActivityResult, which handles any result
                	// the same way.
                	startActivityForResult(intent, 0);
                }
            });
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is passed to the caller, with an empty intent; any other result leaves
        // this activity's result unset, and the activity finishes either way.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, new Intent());
        }
        finish();
    }
}
