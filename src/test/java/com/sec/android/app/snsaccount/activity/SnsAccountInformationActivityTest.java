package com.sec.android.app.snsaccount.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.sec.android.app.snsaccount.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnsAccountInformationActivityTest {

    @Test
    public void facebookScreenShowsItsTitleAndSixTexts() {
        Intent intent = new Intent().putExtra("ServiceProvider", 0);
        SnsAccountInformationActivity activity =
                Robolectric.buildActivity(SnsAccountInformationActivity.class, intent).setup().get();

        assertEquals("Facebook", activity.getTitle().toString());
        int[] ids = { R.id.introduce_01, R.id.introduce_02, R.id.introduce_03,
                R.id.introduce_04, R.id.introduce_05, R.id.introduce_06 };
        String[] texts = { "Add your Facebook account to this device.",
                "Your Facebook friends join your contacts.",
                activity.getString(R.string.information_03), activity.getString(R.string.information_04),
                "Facebook's terms of use apply to the synced data.",
                activity.getString(R.string.information_06) };
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) activity.findViewById(ids[i])).getText().toString());
        }
    }
}
