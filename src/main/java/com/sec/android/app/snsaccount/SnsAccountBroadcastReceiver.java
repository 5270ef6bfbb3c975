/*
 * Handles three broadcast actions. A login-retry broadcast is forwarded as a service start within
 * this package, carrying the provider type. An account-removal broadcast cancels the notification
 * whose id is that provider type. A friend-update broadcast moves the provider's stored sync flag
 * from 1 to 2.
 */
package com.sec.android.app.snsaccount;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.sec.android.app.snsaccount.db.SnsAccountDB;

public class SnsAccountBroadcastReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (action != null) {
            if (action.equals("com.sec.android.app.sns.action.RETRY_LOGIN")
            		|| action.equals("com.sec.android.app.sns.action.RETRY_LOGIN_BY_APPS")) {
				Log.d("SnsAccount", "SnsAccountBroadcastReceiver : onReceive() : received~ :action = " + action);
				Intent baseService = new Intent("com.sec.android.app.snsaccount.action.RETRY_LOGIN_NOTIFICATION").setPackage(context.getPackageName());
				// A missing extra yields -1, and that value is passed on unchanged.
				int spType = intent.getIntExtra("ServiceProvider", -1);
				baseService.putExtra("ServiceProvider", spType);
				context.startService(baseService);

			} else if (action.equals("com.sec.android.app.sns.action.REMOVE_ACCOUNT")) {

				Log.d("SnsAccount", "SnsAccountBroadcastReceiver : onReceive() : " + "com.sec.android.app.sns.action.REMOVE_ACCOUNT" + " received~");

				int spType = intent.getIntExtra("ServiceProvider", -1);

				NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

				Log.d("SnsAccount", "SnsAccountBroadcastReceiver : onReceive() : Cancel Noti SpType =" + spType);
				// The notification id is the provider type itself, so a broadcast without the
				// extra cancels id -1.
				notificationMgr.cancel(spType);



 			} else if (action.equals("com.sec.android.app.sns.action.UPDATE_FRIEND")) {

				int sync = 0;
				Uri clickedUri = intent.getParcelableExtra("SNS_CONTENT_URI");
 				// This expects the extra to hold a URI whose last path segment is a decimal
 				// number, for example ".../5" gives 5; a segment that is not a number makes
 				// parseInt throw.
 				int spType = Integer.parseInt(clickedUri.getLastPathSegment());

				Uri uri = Uri.parse(SnsAccountDB.SyncAllAccount.CONTENT_URI + "/" + spType);
				Cursor c = context.getContentResolver().query(uri, null, null, null, null);
				try {
					// If the cursor is null or has no row, sync stays 0, and the update below is
					// skipped.
					if (c != null && c.moveToFirst()) {
						sync = c.getInt(c.getColumnIndex("sync"));
					} else {
						Log.w("SnsAccount", "SnsAccountBroadcastReceiver : onReceive() : Fail to read sync from DB.");
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}

				// Only state 1 is changed, and it becomes 2; any other stored value is left as it
				// is.
				if (sync == 1) {
					ContentValues values = new ContentValues();
					values.put("sync", 2);
					context.getContentResolver().update(uri, values, null, null);
					Log.d("SnsAccount", "##### Set sync state : SpType = " + spType
							+ ", state = " + 2);
				}

            }
		}
	}
}
