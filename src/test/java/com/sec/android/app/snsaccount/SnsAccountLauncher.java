package com.sec.android.app.snsaccount;

import static org.junit.Assert.assertFalse;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the system does when a user adds an account of provider -Dsp (0 facebook,
 * 1 myspace, 2 twitter): asks its authenticator for addAccount, opens the screen that the answer
 * names and prints its title and texts. Run: mvn -q test -Dtest=SnsAccountLauncher -Dsp=0
 */
@RunWith(RobolectricTestRunner.class)
public class SnsAccountLauncher {

    @Test
    public void launch() throws Exception {
        SnsHost host = new SnsHost();
        // The sp type comes from -Dsp, defaulting to 0.
        Intent intent = host.addAccount(Integer.parseInt(System.getProperty("sp", "0")), null)
                .getParcelable(AccountManager.KEY_INTENT);
        Activity screen = SnsHost.open(intent);
        // Fails when the named screen finishes as soon as it opens.
        assertFalse("the screen did not open", screen.isFinishing());
        System.out.println("== " + screen.getTitle() + " ==");
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // Prints only visible text views, which include buttons and edit fields, and walks into
        // groups in child order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
