/*
 * Covers the providers whose login runs through a web sign-in: Orkut (12), mixi (13) and me2day
 * (14). signInScreen walks from the information screen to the sign-in screen. signIn plays the
 * browser by handing the web view's client the callback address that SnsService.signInCallback
 * builds for a user. addedUser reads the options passed to AccountManager's addAccount. me2day
 * adds a preload screen that takes a name first. Other tests create the web screen without
 * delivering its service binding, or close it before a queued answer reaches it, and expect
 * nothing sent or loaded.
 */
package com.sec.android.app.snsaccount.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.sec.android.app.sns.SnsService;
import com.sec.android.app.snsaccount.R;
import com.sec.android.app.snsaccount.SnsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SnsAccountOAuthTest {
    private final SnsHost host = new SnsHost();

    /** Another app opens the information screen for the provider; Next opens its sign-in screen. */
    private static Activity signInScreen(int spType) throws Exception {
        Activity information = SnsHost.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SnsAccountInformationActivity.class)
                .putExtra("ServiceProvider", spType));
        information.findViewById(R.id.introduce_next).performClick();
        return SnsHost.open(shadowOf(information).getNextStartedActivityForResult().intent);
    }

    /** The browser's part: the sign-in page ends at its callback address for this user. */
    private static void signIn(Activity webScreen, String user) {
        // The screen's web view is taken as the first child of its content view.
        WebView web = (WebView) ((ViewGroup) webScreen.findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        // The callback address is built from the page last loaded and the user, then handed to the
        // client as a navigation would be.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SnsService.signInCallback(page, user));
        SnsHost.idle();
    }

    /** The web screen created, with its service binding not yet delivered. */
    private ActivityController<SnsAccountOAuthWebViewActivity> createdWebScreen(int spType, String url) {
        return Robolectric.buildActivity(SnsAccountOAuthWebViewActivity.class, new Intent(host.app,
                SnsAccountOAuthWebViewActivity.class).putExtra("ServiceProvider", spType).putExtra("OauthURL", url)).create();
    }

    private String addedUser() {
        // Reads the options of the next addAccount call made on AccountManager; the last test
        // expects null when none was made.
        android.os.Bundle options = shadowOf(AccountManager.get(host.app)).getNextAddAccountOptions();
        return options.getString("username");
    }

    @Test
    public void mixiAndMe2dayAccountsAreAddedWithTheUserThatSignedIn() throws Exception {
        // Provider 13 goes straight to the web screen from the information screen.
        Activity mixi = signInScreen(13);
        assertTrue(mixi instanceof SnsAccountOAuthWebViewActivity);
        signIn(mixi, "mixiuser");
        assertEquals("mixiuser", addedUser());
        assertEquals("mixiuser", host.sns.getLoggedInUser(13));
        assertEquals(Activity.RESULT_OK, shadowOf(mixi).getResultCode());
        assertTrue(mixi.isFinishing());

        // Provider 14 first shows a preload screen that takes only a name. Its login returns
        // RESULT_OK and starts the web screen.
        Activity preload = signInScreen(14);
        ((EditText) preload.findViewById(R.id.new_account_username)).setText("me2user");
        preload.findViewById(R.id.new_account_login).performClick();
        SnsHost.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(preload).getResultCode());
        Activity me2day = SnsHost.open(shadowOf(preload).getNextStartedActivityForResult().intent);
        signIn(me2day, "me2user");
        assertEquals("me2user", addedUser());
    }

    @Test
    public void aFailedSignInShowsLoginFailedAndItsOkClosesTheScreen() throws Exception {
        Activity orkut = signInScreen(12);
        // An empty user makes the sign-in fail.
        signIn(orkut, "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not log in. Try again later.", shadowOf(dialog).getMessage().toString());
        // Clicking OK on the failure dialog finishes the screen without a login.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SnsHost.idle();
        assertTrue(orkut.isFinishing());
        assertNull(host.sns.getLoggedInUser(12));
    }

    @Test
    public void aSignInThatEndsBeforeTheServiceIsBoundSendsNothingAndDoesNotCrash() throws Exception {
        // The page address carries the encoded callback address in its next parameter.
        String page = "http://localhost/sns/me2day/signin?next=" + Uri.encode("http://localhost/sns/me2day/auth/callback");
        ActivityController<SnsAccountOAuthWebViewActivity> controller = createdWebScreen(14, page);
        signIn(controller.get(), "me2user");
        assertNull(host.sns.getLoggedInUser(14));
        // No user is logged in and no addAccount call is made.
        assertNull(shadowOf(AccountManager.get(host.app)).getNextAddAccountOptions());
        controller.destroy();
    }

    @Test
    public void theFirstAnswerArrivingAfterTheWebScreenClosedIsDropped() throws Exception {
        ActivityController<SnsAccountOAuthWebViewActivity> controller = createdWebScreen(12, null);
        Handler service = host.service.getHandler();
        // Steps the main looper one task at a time, at most 100 tasks, stopping as soon as a what
        // 1 message waits in the service's Handler.
        for (int i = 0; i < 100 && !service.hasMessages(1); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(service.hasMessages(1)); // the SNS app's answer, not yet handed on
        // Closing the screen before that message runs means the answer arrives for a screen that
        // is gone.
        controller.destroy();
        SnsHost.idle();
        WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // The web view never loaded a URL, so the answer was dropped rather than acted on.
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void me2dayWithoutANameShowsWrongAddressAndSendsNothing() throws Exception {
        Activity preload = signInScreen(14);
        // Login is clicked with the name field left empty.
        preload.findViewById(R.id.new_account_login).performClick();
        SnsHost.idle();
        assertEquals("Wrong email address or user name.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No web screen is started.
        assertNull(shadowOf(preload).getNextStartedActivityForResult());
    }
}
