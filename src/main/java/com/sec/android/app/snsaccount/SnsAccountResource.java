package com.sec.android.app.snsaccount;

/**
 * Per-provider actions and resources, each array indexed by sp type 0-14 as in
 * SnsAccountType.ACCOUNT_TYPE, and the sync intervals of SnsAccountSetupActivity's list.
 */
public class SnsAccountResource {
    /** Opens the provider's login screen (the one its information screen's Next opens) on retry. */
    public static final String[] RETRY_LOGIN_ACTION = {
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_FACEBOOK",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_MYSPACE",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_TWITTER",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_BEBO",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_FRIENDSTER",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_SKYROCK",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_KAIXIN",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_RENREN",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_LINKEDIN",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_VZ",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_PLURK",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_LASTFM",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_ORKUT",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_MIXI",
        "com.sec.android.app.snsaccount.action.RETRY_LOGIN_ME2DAY"
    };

    /** Seconds, in the order of the list's labels: none, 3 hours, 6 hours, 12 hours, once a day. */
    public static final int[] SYNC_INTERVALS = { 0, 3 * 3600, 6 * 3600, 12 * 3600, 24 * 3600 };

    /** Title of the retry-login notification. */
    public static final int[] RETRY_LOGIN_TITLE = {
        R.string.retry_login_title_facebook, R.string.retry_login_title_myspace,
        R.string.retry_login_title_twitter, R.string.retry_login_title_bebo,
        R.string.retry_login_title_friendster, R.string.retry_login_title_skyrock,
        R.string.retry_login_title_kaixin, R.string.retry_login_title_renren,
        R.string.retry_login_title_linkedin, R.string.retry_login_title_vz,
        R.string.retry_login_title_plurk, R.string.retry_login_title_lastfm,
        R.string.retry_login_title_orkut, R.string.retry_login_title_mixi,
        R.string.retry_login_title_me2day
    };

    /** Icon of the retry-login notification. */
    public static final int[] RETRY_LOGIN_ICON = {
        R.drawable.ic_retry_login_facebook, R.drawable.ic_retry_login_myspace,
        R.drawable.ic_retry_login_twitter, R.drawable.ic_retry_login_bebo,
        R.drawable.ic_retry_login_friendster, R.drawable.ic_retry_login_skyrock,
        R.drawable.ic_retry_login_kaixin, R.drawable.ic_retry_login_renren,
        R.drawable.ic_retry_login_linkedin, R.drawable.ic_retry_login_vz,
        R.drawable.ic_retry_login_plurk, R.drawable.ic_retry_login_lastfm,
        R.drawable.ic_retry_login_orkut, R.drawable.ic_retry_login_mixi,
        R.drawable.ic_retry_login_me2day
    };

    /** Title of the provider's screens. */
    public static final int[] ACTIVITY_LABEL = {
        R.string.label_facebook, R.string.label_myspace, R.string.label_twitter,
        R.string.label_bebo, R.string.label_friendster, R.string.label_skyrock,
        R.string.label_kaixin, R.string.label_renren, R.string.label_linkedin, R.string.label_vz,
        R.string.label_plurk, R.string.label_lastfm, R.string.label_orkut, R.string.label_mixi,
        R.string.label_me2day
    };

    /** The provider's name in the "already added" message. */
    public static final int[] ACCOUNT_LABEL = {
        R.string.label_facebook, R.string.label_myspace, R.string.label_twitter,
        R.string.label_bebo, R.string.label_friendster, R.string.label_skyrock,
        R.string.label_kaixin, R.string.label_renren, R.string.label_linkedin, R.string.label_vz,
        R.string.label_plurk, R.string.label_lastfm, R.string.label_orkut, R.string.label_mixi,
        R.string.label_me2day
    };

    /** First text of the information screen. */
    public static final int[] INFORMATION_01 = {
        R.string.information_01_facebook, R.string.information_01_myspace,
        R.string.information_01_twitter, R.string.information_01_bebo,
        R.string.information_01_friendster, R.string.information_01_skyrock,
        R.string.information_01_kaixin, R.string.information_01_renren,
        R.string.information_01_linkedin, R.string.information_01_vz, R.string.information_01_plurk,
        R.string.information_01_lastfm, R.string.information_01_orkut, R.string.information_01_mixi,
        R.string.information_01_me2day
    };

    /** Second text of the information screen. */
    public static final int[] INFORMATION_02 = {
        R.string.information_02_facebook, R.string.information_02_myspace,
        R.string.information_02_twitter, R.string.information_02_bebo,
        R.string.information_02_friendster, R.string.information_02_skyrock,
        R.string.information_02_kaixin, R.string.information_02_renren,
        R.string.information_02_linkedin, R.string.information_02_vz, R.string.information_02_plurk,
        R.string.information_02_lastfm, R.string.information_02_orkut, R.string.information_02_mixi,
        R.string.information_02_me2day
    };

    /** Fifth text of the information screen. */
    public static final int[] INFORMATION_05 = {
        R.string.information_05_facebook, R.string.information_05_myspace,
        R.string.information_05_twitter, R.string.information_05_bebo,
        R.string.information_05_friendster, R.string.information_05_skyrock,
        R.string.information_05_kaixin, R.string.information_05_renren,
        R.string.information_05_linkedin, R.string.information_05_vz, R.string.information_05_plurk,
        R.string.information_05_lastfm, R.string.information_05_orkut, R.string.information_05_mixi,
        R.string.information_05_me2day
    };

    /** Summary of the contacts check box. */
    public static final int[] SYNC_CONTACTS_SUMMARY = {
        R.string.sync_contacts_summary_facebook, R.string.sync_contacts_summary_myspace,
        R.string.sync_contacts_summary_twitter, R.string.sync_contacts_summary_bebo,
        R.string.sync_contacts_summary_friendster, R.string.sync_contacts_summary_skyrock,
        R.string.sync_contacts_summary_kaixin, R.string.sync_contacts_summary_renren,
        R.string.sync_contacts_summary_linkedin, R.string.sync_contacts_summary_vz,
        R.string.sync_contacts_summary_plurk, R.string.sync_contacts_summary_lastfm,
        R.string.sync_contacts_summary_orkut, R.string.sync_contacts_summary_mixi,
        R.string.sync_contacts_summary_me2day
    };

    /** Summary of the all-friends check box. */
    public static final int[] ADD_ALL_FRIENDS = {
        R.string.add_all_friends_facebook, R.string.add_all_friends_myspace,
        R.string.add_all_friends_twitter, R.string.add_all_friends_bebo,
        R.string.add_all_friends_friendster, R.string.add_all_friends_skyrock,
        R.string.add_all_friends_kaixin, R.string.add_all_friends_renren,
        R.string.add_all_friends_linkedin, R.string.add_all_friends_vz,
        R.string.add_all_friends_plurk, R.string.add_all_friends_lastfm,
        R.string.add_all_friends_orkut, R.string.add_all_friends_mixi,
        R.string.add_all_friends_me2day
    };
}
