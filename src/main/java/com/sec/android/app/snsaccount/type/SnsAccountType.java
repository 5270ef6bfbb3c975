/*
 * Maps each service index to its account type string, so ACCOUNT_TYPE[i] belongs to
 * SnsAccountSpType.NAME[i], because the entries follow the same order as NAME.
 */
package com.sec.android.app.snsaccount.type;

public class SnsAccountType {
    
    /**
     * Holds 15 entries (indices 0 to 14), so NAME index 15 has no account type here and using it
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] ACCOUNT_TYPE = {
        "com.sec.android.app.snsaccountfacebook.account_type",
        "com.sec.android.app.snsaccountmyspace.account_type",
        "com.sec.android.app.snsaccounttwitter.account_type",
        "com.sec.android.app.snsaccountbebo.account_type",
        "com.sec.android.app.snsaccountfriendster.account_type",
        "com.sec.android.app.snsaccountskyrock.account_type",
        "com.sec.android.app.snsaccountkaixin.account_type",
        "com.sec.android.app.snsaccountrenren.account_type",
        "com.sec.android.app.snsaccountlinkedin.account_type",
        "com.sec.android.app.snsaccountvz.account_type",
        "com.sec.android.app.snsaccountplurk.account_type",
        "com.sec.android.app.snsaccountlastfm.account_type",
        "com.sec.android.app.snsaccountorkut.account_type",
        "com.sec.android.app.snsaccountmixi.account_type",
        "com.sec.android.app.snsaccountme2day.account_type"
    };
}
