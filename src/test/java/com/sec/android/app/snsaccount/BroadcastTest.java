/*
 * Tests how SnsAccountBroadcastReceiver handles the SNS app's broadcasts: retry-login,
 * remove-account and update-friend. Robolectric records a service start instead of running it, so
 * retryLogin finds the recorded start and runs SnsAccountService with it. A retry-login posts a
 * notification only when an account of that sp type exists. Tapping the notification opens the
 * login screen with the user name locked, and a successful login clears it. A remove-account
 * broadcast cancels it, and update-friend raises a stored sync state of 1 to 2 but leaves 3 alone.
 */
package com.sec.android.app.snsaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.sec.android.app.snsaccount.activity.SnsAccountAuthenticatorActivity;
import com.sec.android.app.snsaccount.db.SnsAccountDB;
import com.sec.android.app.snsaccount.type.SnsAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Broadcasts from the SNS app to SnsAccountBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    private final SnsHost host = new SnsHost();
    /**
     * Notifications are looked up by id, and the tests expect the id to be the sp type.
     */
    private final NotificationManager notifications =
            (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The SNS app's broadcast, then the system starts the service that the receiver asked for. */
    private void retryLogin(String action, int spType) {
        // The sp type travels in the ServiceProvider extra.
        host.app.sendBroadcast(new Intent(action).putExtra("ServiceProvider", spType));
        SnsHost.idle();
        Intent start;
        // Recorded bind intents are skipped until the retry-login start. If none was recorded,
        // start becomes null and the loop throws, failing the test.
        do { // bound services are listed too
            start = shadowOf(host.app).getNextStartedService();
        } while (!"com.sec.android.app.snsaccount.action.RETRY_LOGIN_NOTIFICATION".equals(start.getAction()));
        // Runs the service with that intent, as the system would, using flags 0 and start id 1.
        Robolectric.buildService(SnsAccountService.class, start).create().startCommand(0, 1);
        SnsHost.idle();
    }

    @Test
    public void retryLoginNotificationOpensTheLockedLoginScreenAndALoginClearsIt() throws Exception {
        // An account for sp 2 must exist, or no notification would be posted.
        AccountManager.get(host.app).addAccountExplicitly(new Account("tweeter", SnsAccountType.ACCOUNT_TYPE[2]), null, null);
        host.sns.addUser(2, "tweeter", "secret");
        retryLogin("com.sec.android.app.sns.action.RETRY_LOGIN", 2);

        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals("Twitter: sign in again", shadowOf(notification).getContentTitle().toString());
        assertEquals(host.app.getString(R.string.retry_login_noti_body), shadowOf(notification).getContentText().toString());
        // The icon comes from RETRY_LOGIN_ICON at index 2.
        assertEquals(R.drawable.ic_retry_login_twitter, notification.icon);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The saved intent is resolved through the package manager to check which activity it
        // opens.
        ResolveInfo screen = host.app.getPackageManager().resolveActivity(open, 0);
        assertEquals(SnsAccountAuthenticatorActivity.class.getName(), screen.activityInfo.name);

        // setClassName makes the intent explicit, so the resolved activity is the one opened.
        SnsAccountAuthenticatorActivity login = SnsHost.open(
                new Intent(open).setClassName(host.app, screen.activityInfo.name));
        EditText name = (EditText) login.findViewById(R.id.new_account_username);
        assertEquals("tweeter", name.getText().toString());
        // The name comes from the existing account and cannot be edited, so only the password is
        // typed.
        assertFalse(name.isEnabled());
        ((EditText) login.findViewById(R.id.new_account_password)).setText("secret");
        login.findViewById(R.id.new_account_login).performClick();
        SnsHost.idle();

        // After the login, the notification is cancelled, the screen finishes, the sync state is 3
        // and the SNS side holds the user.
        assertNull(shadowOf(notifications).getNotification(2));
        assertTrue(login.isFinishing());
        assertEquals(3, host.syncState(2));
        assertEquals("tweeter", host.sns.getLoggedInUser(2));
    }

    @Test
    public void noNotificationWithoutAnAccountAndRemoveAccountCancelsIt() {
        // No MySpace account exists yet, so the broadcast posts nothing.
        retryLogin("com.sec.android.app.sns.action.RETRY_LOGIN_BY_APPS", 1);
        assertNull(shadowOf(notifications).getNotification(1));

        AccountManager.get(host.app).addAccountExplicitly(new Account("me", SnsAccountType.ACCOUNT_TYPE[1]), null, null);
        retryLogin("com.sec.android.app.sns.action.RETRY_LOGIN_BY_APPS", 1);
        assertEquals("MySpace: sign in again", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle().toString());

        // REMOVE_ACCOUNT for sp 1 cancels notification 1, which was posted above.
        host.app.sendBroadcast(new Intent("com.sec.android.app.sns.action.REMOVE_ACCOUNT").putExtra("ServiceProvider", 1));
        SnsHost.idle();
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void updateFriendMovesOnlyState1To2() {
        // Traces: a state of 1 becomes 2 after the broadcast, while 3 stays 3.
        int[] before = { 1, 3 };
        int[] after = { 2, 3 };
        for (int i = 0; i < before.length; i++) {
            ContentValues values = new ContentValues();
            values.put("sync", before[i]);
            // The state is set through the provider's row for sp 0 before each broadcast.
            host.app.getContentResolver().update(Uri.parse(SnsAccountDB.SyncAllAccount.CONTENT_URI + "/0"), values, null, null);
            // The friends URI ends in 0, and the row checked afterwards is the one for sp 0.
            host.app.sendBroadcast(new Intent("com.sec.android.app.sns.action.UPDATE_FRIEND")
                    .putExtra("SNS_CONTENT_URI", Uri.parse("content://com.sec.android.app.provider.sns/friends/0")));
            SnsHost.idle();
            assertEquals(after[i], host.syncState(0));
        }
    }
}
