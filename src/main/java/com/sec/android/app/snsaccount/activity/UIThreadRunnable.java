/*
 * Shows one error dialog when run, picking the dialog id from the action type given at
 * construction and calling showDialog on the context, which is cast to
 * SnsAccountAuthenticatorActivity.
 */
package com.sec.android.app.snsaccount.activity;

import android.content.Context;
import android.net.Uri;

class UIThreadRunnable implements Runnable
{
	int mActionType;
	Context mAppContext;
	String mContent;
	Uri mImageUri;
	int[] mColIndex;
	
	/**
	 * The context must be a SnsAccountAuthenticatorActivity for any of the handled action types,
	 * or the cast in run throws ClassCastException. The other fields are not set here and are not
	 * read by run.
	 */
	UIThreadRunnable(Context context, int actionType){
		mAppContext = context;
		mActionType = actionType;
	}

	@Override
	public void run() {
		// each action type shows the dialog with the same id
		switch(mActionType)
		{
			// DIALOG_ACCOUNT_EXIST and any other value fall through and show nothing.
			case SnsAccountAuthenticatorActivity.DIALOG_LOGIN_FAILED:
			{
				((SnsAccountAuthenticatorActivity)mAppContext).showDialog(SnsAccountAuthenticatorActivity.DIALOG_LOGIN_FAILED);
				break;
			}
			case SnsAccountAuthenticatorActivity.DIALOG_WRONG_EMAIL_ADDRESS:
			{
				((SnsAccountAuthenticatorActivity)mAppContext).showDialog(SnsAccountAuthenticatorActivity.DIALOG_WRONG_EMAIL_ADDRESS);
				break;
			}
			case SnsAccountAuthenticatorActivity.DIALOG_WRONG_PASSWORD:
			{
				((SnsAccountAuthenticatorActivity)mAppContext).showDialog(SnsAccountAuthenticatorActivity.DIALOG_WRONG_PASSWORD);
				break;
			}
			case SnsAccountAuthenticatorActivity.DIALOG_WRONG_EMAIL_OR_PWD:
			{
				((SnsAccountAuthenticatorActivity)mAppContext).showDialog(SnsAccountAuthenticatorActivity.DIALOG_WRONG_EMAIL_OR_PWD);
				break;
			}
			case SnsAccountAuthenticatorActivity.DIALOG_NETWORK_UNAVAILABLE:
			{
				((SnsAccountAuthenticatorActivity)mAppContext).showDialog(SnsAccountAuthenticatorActivity.DIALOG_NETWORK_UNAVAILABLE);
				break;
			}
		}
			
	}
	
}
