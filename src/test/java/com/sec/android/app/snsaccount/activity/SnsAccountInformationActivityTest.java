/*
 * Checks the information screen opened for a provider. For Facebook (0) it shows the Facebook
 * title and six introduction texts, some fixed and some from resources. For Twitter (2), with an
 * account already in AccountManager, it shows a toast, broadcasts a session check for that
 * provider and finishes.
 */
package com.sec.android.app.snsaccount.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.sec.android.app.snsaccount.R;
import com.sec.android.app.snsaccount.type.SnsAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SnsAccountInformationActivityTest {

    @Test
    public void facebookScreenShowsItsTitleAndSixTexts() {
        // The intent names no component; the extra alone selects the provider.
        Intent intent = new Intent().putExtra("ServiceProvider", 0);
        SnsAccountInformationActivity activity =
                Robolectric.buildActivity(SnsAccountInformationActivity.class, intent).setup().get();

        assertEquals("Facebook", activity.getTitle().toString());
        int[] ids = { R.id.introduce_01, R.id.introduce_02, R.id.introduce_03,
                R.id.introduce_04, R.id.introduce_05, R.id.introduce_06 };
        // Texts 3, 4 and 6 come from resources, so they are compared by lookup rather than as
        // literals.
        String[] texts = { "Add your Facebook account to this device.",
                "Your Facebook friends join your contacts.",
                activity.getString(R.string.information_03), activity.getString(R.string.information_04),
                "Facebook's terms of use apply to the synced data.",
                activity.getString(R.string.information_06) };
        // Each id is paired by position with its expected text.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) activity.findViewById(ids[i])).getText().toString());
        }
    }

    @Test
    public void anExistingAccountChecksItsSessionAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // An existing Twitter account makes the screen close instead of showing its introduction.
        AccountManager.get(app).addAccountExplicitly(new Account("tw", SnsAccountType.ACCOUNT_TYPE[2]), null, null);
        SnsAccountInformationActivity activity = Robolectric.buildActivity(SnsAccountInformationActivity.class,
                new Intent().putExtra("ServiceProvider", 2)).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals("Twitter already added", ShadowToast.getTextOfLatestToast());
        // The first broadcast asks the SNS app to check the session of provider 2.
        Intent check = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.sec.android.app.sns.action.CHECK_SESSION_VALIDITY", check.getAction());
        assertEquals(2, check.getIntExtra("ServiceProvider", -1));
    }
}
