/*
 * Drives the login screen that AccountManager's addAccount leads to, reached from the
 * authenticator's intent through the information screen. Tests type credentials, click login and
 * drain the main looper. They then check the added account, the SNS app's logged-in user, periodic
 * syncs and the dialog shown for each failure. One test feeds answer Bundles to the service's
 * Handler directly, so the mapping from error codes to messages is checked on both the Facebook
 * login screen and the provider 14 preload screen. ShadowAlertDialog state is dismissed or reset
 * between cases so each check reads the newest dialog.
 */
package com.sec.android.app.snsaccount.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.sec.android.app.snsaccount.R;
import com.sec.android.app.snsaccount.SnsHost;
import com.sec.android.app.snsaccount.db.SnsAccountDB;
import com.sec.android.app.snsaccount.type.SnsAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SnsAccountAuthenticatorActivityTest {
    private final SnsHost host = new SnsHost();

    /** From the authenticator's intent through the information screen to the login screen. */
    private SnsAccountAuthenticatorActivity loginScreen(int spType) throws Exception {
        // addAccount with null options answers with the information screen's intent under
        // KEY_INTENT. Next on that screen starts the login screen for result.
        Intent intent = host.addAccount(spType, null).getParcelable(AccountManager.KEY_INTENT);
        Activity information = SnsHost.open(intent);
        information.findViewById(R.id.introduce_next).performClick();
        return SnsHost.open(shadowOf(information).getNextStartedActivityForResult().intent);
    }

    /**
     * Fills name and password, clicks login and drains the looper so the request and its answer
     * both run.
     */
    private static void logIn(Activity screen, String name, String password) {
        ((EditText) screen.findViewById(R.id.new_account_username)).setText(name);
        ((EditText) screen.findViewById(R.id.new_account_password)).setText(password);
        screen.findViewById(R.id.new_account_login).performClick();
        SnsHost.idle();
    }

    @Test
    public void facebookAndTwitterAccountsAreAddedWithNameAndPassword() throws Exception {
        // Stores a polling cycle of 21600 seconds, which must come back below as the period of the
        // contacts periodic sync.
        ContentValues polling = new ContentValues();
        polling.put("time", 21600);
        host.app.getContentResolver().update(SnsAccountDB.PollingCycle.CONTENT_URI, polling, null, null);
        // Indexed by provider number; index 1 is never read because only 0 and 2 are looped over.
        String[] names = { "fb@example.com", null, "tweeter" };
        for (int sp : new int[] { 0, 2 }) {
            host.sns.addUser(sp, names[sp], "secret");
            SnsAccountAuthenticatorActivity screen = loginScreen(sp);
            // Facebook's username label reads Email, Twitter's reads User name.
            assertEquals(sp == 0 ? "Email" : "User name",
                    ((TextView) screen.findViewById(R.id.text_username)).getText().toString());
            logIn(screen, names[sp], "secret");
            // The system's part: AccountManager hands the screen's options to the authenticator.
            host.addAccount(sp, shadowOf(AccountManager.get(host.app)).getNextAddAccountOptions());
            SnsHost.idle();

            // The account is named by what the user typed and typed by the provider's account
            // type.
            Account account = new Account(names[sp], SnsAccountType.ACCOUNT_TYPE[sp]);
            assertEquals(account, AccountManager.get(host.app).getAccountsByType(account.type)[0]);
            assertEquals(names[sp], host.sns.getLoggedInUser(sp));
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals(0, host.syncState(sp));
            assertEquals(21600, ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).get(0).period);
            // Only Facebook gets a periodic calendar sync.
            assertEquals(sp == 0 ? 1 : 0, ContentResolver.getPeriodicSyncs(account, "com.android.calendar").size());
            // After a successful login the screen starts SnsAccountSetupActivity for the same
            // provider.
            Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(SnsAccountSetupActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(sp, next.getIntExtra("ServiceProvider", -1));
        }
    }

    @Test
    public void wrongOrMissingCredentialsShowTheirDialogs() throws Exception {
        host.sns.addUser(0, "fb@example.com", "secret");
        SnsAccountAuthenticatorActivity screen = loginScreen(0);
        // Each case is name, password and the expected dialog message. An empty name or password
        // gets the same message as a wrong one.
        String[][] cases = { { "fb@example.com", "wrong", "Wrong password." },
                { "nobody@example.com", "secret", "Wrong email address or user name." },
                { "", "secret", "Wrong email address or user name." },
                { "fb@example.com", "", "Wrong password." } };
        for (String[] c : cases) {
            logIn(screen, c[0], c[1]);
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(c[2], dialog.getMessage().toString());
            // Dismissing and resetting keeps the next case from reading this dialog.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            ShadowAlertDialog.reset();
        }
        // No case may add an account or log anyone in.
        assertEquals(0, AccountManager.get(host.app).getAccounts().length);
        assertEquals(null, host.sns.getLoggedInUser(0));
    }

    @Test
    public void otherAnswersOfTheSnsAppMapToTheirDialogsOnBothLoginScreens() throws Exception {
        // Provider 14's preload screen is opened directly, without the information screen.
        Activity preload = SnsHost.open(new Intent(host.app, SnsAccountOAuthPreloadActivity.class)
                .putExtra("ServiceProvider", 14));
        // Each case is error code, sub-error code, reason and the message the screen must show.
        Object[][] cases = { { 3111, 31113, null, "Wrong email address or password." },
                { 3115, 0, null, "Wrong email address or user name." },
                { 3116, 0, null, "Wrong password." },
                { 1000, 0, "Network unreachable", "Network unreachable. Check your connection." },
                { 1000, 0, "Timeout", "Could not log in. Try again later." } };
        for (Activity screen : new Activity[] { loginScreen(0), preload }) {
            for (Object[] c : cases) {
                ((EditText) screen.findViewById(R.id.new_account_username)).setText("nobody");
                // The preload screen may have no password field, so it is filled only when
                // present.
                if (screen.findViewById(R.id.new_account_password) != null) {
                    ((EditText) screen.findViewById(R.id.new_account_password)).setText("secret");
                }
                screen.findViewById(R.id.new_account_login).performClick();
                // The SNS app's answer, handed to the service as its callback hands it on.
                Bundle answer = new Bundle();
                answer.putBoolean("result", false);
                answer.putInt("errorcode", (Integer) c[0]);
                answer.putInt("suberrorcode", (Integer) c[1]);
                answer.putString("reason", (String) c[2]);
                Handler handler = host.service.getHandler();
                // Message what 1 carries an answer Bundle, where what 0 carries a request.
                handler.sendMessage(handler.obtainMessage(1, answer));
                SnsHost.idle();
                assertEquals(c[3], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
                // Every progress dialog started by the click must be hidden once the failure
                // dialog shows.
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    assertTrue(!(dialog instanceof ProgressDialog) || !dialog.isShowing());
                }
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
        }
    }

    @Test
    public void aLoginTappedBeforeTheServiceIsBoundSendsNothingAndDoesNotCrash() throws Exception {
        host.sns.addUser(0, "fb@example.com", "secret");
        // Built by hand with create, start and resume rather than SnsHost.open, which would idle
        // the looper after setup.
        ActivityController<SnsAccountAuthenticatorActivity> controller = Robolectric.buildActivity(
                SnsAccountAuthenticatorActivity.class, new Intent(host.app, SnsAccountAuthenticatorActivity.class)
                        .putExtra("ServiceProvider", 0)).create().start().resume();
        logIn(controller.get(), "fb@example.com", "secret");
        assertNull(host.sns.getLoggedInUser(0));
        // The progress dialog the click showed is still the latest one, and the SNS app saw no
        // login.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        controller.pause().stop().destroy();
    }

    @Test
    public void showPasswordShowsAndHidesThePassword() throws Exception {
        // Uses provider 1, which needs no SNS user because no login is made.
        SnsAccountAuthenticatorActivity screen = loginScreen(1);
        EditText password = (EditText) screen.findViewById(R.id.new_account_password);
        screen.findViewById(R.id.new_show_password).performClick();
        // The first click makes the password visible text; the second masks it again.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT, password.getInputType());
        screen.findViewById(R.id.new_show_password).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, password.getInputType());
    }

    @Test
    public void debugIdsSwitchDebugModesWithoutLoggingIn() throws Exception {
        SnsAccountAuthenticatorActivity screen = loginScreen(0);
        // This name and code pair sets the debug_key preference key_account to true without
        // logging in.
        logIn(screen, "account.debug@debug.example", "*#767*33284*66#");
        assertTrue(screen.getSharedPreferences("debug_key", 0).getBoolean("key_account", false));
        // Spaces around the name and a change of case are still accepted, and this second code
        // sets key_account back to false.
        logIn(screen, " ACCOUNT.debug@debug.example ", "*#767*33284*633#");
        assertEquals(false, screen.getSharedPreferences("debug_key", 0).getBoolean("key_account", true));
        // The provider debug name shows a toast and sends an update to the SNS provider's debug on
        // address.
        logIn(screen, "provider.debug@debug.example", "*#767*33284*66#");
        assertEquals("SnsProvider DEBUG MODE ON!!", ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("content://com.sec.android.app.provider.sns/debug/on"),
                shadowOf(screen.getContentResolver()).getUpdateStatements().get(0).getUri());
        // None of the debug logins reached the SNS app.
        assertEquals(null, host.sns.getLoggedInUser(0));
    }
}
