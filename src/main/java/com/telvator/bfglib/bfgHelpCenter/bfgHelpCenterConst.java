package com.telvator.bfglib.bfgHelpCenter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class bfgHelpCenterConst {
    /**
     * How the first launch time is written into the install time field of a help centre ticket.
     */
    public static final DateFormat BFG_INSTALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    /**
     * bfgSettings that name the help desk and this app there.
     */
    public static final String BFG_SETTING_ZENDESK_URL = "zendesk_url";
    public static final String BFG_SETTING_ZENDESK_APP_ID = "zendesk_app_id";
    public static final String BFG_SETTING_ZENDESK_CLIENT_ID = "zendesk_client_id";

    public static final String BFG_ZENDESK_DEFAULT_URL = "https://support.gamestudio.example";
}
