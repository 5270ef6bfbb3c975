package com.sec.android.app.snsaccount.activity;

import android.content.Context;
import android.net.Uri;

/**
 * Runs on the UI thread to show a dialog of the authenticator activity; the context must be that
 * activity or the cast fails.
 */
class UIThreadRunnable implements Runnable
{
	int mActionType;
	Context mAppContext;
	String mContent;
	Uri mImageUri;
	int[] mColIndex;
	
	UIThreadRunnable(Context context, int actionType){
		super();
		mAppContext = null;
		mActionType = -1;
		mContent = null;
		mImageUri = null;
		mColIndex = null;
		mAppContext = context;
		mActionType = actionType;
	}

	@Override
	public void run() {
		// each action type shows the dialog with the same id
		switch(mActionType)
		{
			// Action 4 and any other value fall through and show nothing.
			case 0:
			{
				((SnsAccountAuthenticatorActivity)mAppContext).showDialog(0);
				break;
			}
			case 1:
			{
				((SnsAccountAuthenticatorActivity)mAppContext).showDialog(1);
				break;
			}
			case 2:
			{
				((SnsAccountAuthenticatorActivity)mAppContext).showDialog(2);
				break;
			}
			case 3:
			{
				((SnsAccountAuthenticatorActivity)mAppContext).showDialog(3);
				break;
			}
			case 5:
			{
				((SnsAccountAuthenticatorActivity)mAppContext).showDialog(5);
				break;
			}
		}
			
	}
	
}
