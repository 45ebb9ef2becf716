/*
 * Integer identifiers for string resources, passed to Context.getString. In this code,
 * getErrorMessage uses the resource_error_code_ constants to turn a negative result code into a
 * message. The constants are not declared in numeric order, so nothing should depend on the order
 * of their declaration.
 */
package app.res;

public final class AppResources {
    /**
     * The abc_ group holds consecutive identifiers from here through
     * abc_toolbar_collapse_description. Any change to one of them must keep each value unique
     * across the class.
     */
    public static final int abc_action_bar_home_description = 2131623936;
    public static final int abc_action_bar_up_description = 2131623937;
    public static final int abc_action_menu_overflow_description = 2131623938;
    public static final int abc_action_mode_done = 2131623939;
    public static final int abc_activity_chooser_view_see_all = 2131623940;
    public static final int abc_activitychooserview_choose_application = 2131623941;
    public static final int abc_capital_off = 2131623942;
    public static final int abc_capital_on = 2131623943;
    public static final int abc_menu_alt_shortcut_label = 2131623944;
    public static final int abc_menu_ctrl_shortcut_label = 2131623945;
    public static final int abc_menu_delete_shortcut_label = 2131623946;
    public static final int abc_menu_enter_shortcut_label = 2131623947;
    public static final int abc_menu_function_shortcut_label = 2131623948;
    public static final int abc_menu_meta_shortcut_label = 2131623949;
    public static final int abc_menu_shift_shortcut_label = 2131623950;
    public static final int abc_menu_space_shortcut_label = 2131623951;
    public static final int abc_menu_sym_shortcut_label = 2131623952;
    public static final int abc_prepend_shortcut_label = 2131623953;
    public static final int abc_search_hint = 2131623954;
    public static final int abc_searchview_description_clear = 2131623955;
    public static final int abc_searchview_description_query = 2131623956;
    public static final int abc_searchview_description_search = 2131623957;
    public static final int abc_searchview_description_submit = 2131623958;
    public static final int abc_searchview_description_voice = 2131623959;
    public static final int abc_shareactionprovider_share_with = 2131623960;
    public static final int abc_shareactionprovider_share_with_application = 2131623961;
    public static final int abc_toolbar_collapse_description = 2131623962;

    /**
     * The access_ constants name three separate strings. Their values are not adjacent, so code
     * must refer to each one by its name.
     */
    public static final int access_denied = 2131623964;

    public static final int access_error = 2131623966;

    public static final int access_granted = 2131623967;

    public static final int aiddescription = 2131623977;

    public static final int oblenex_notification_text = 2131623990;

    public static final int oblenex_notification_title = 2131623991;

    public static final int channel_name = 2131624002;

    public static final int common_google_play_services_enable_button = 2131624007;

    public static final int common_google_play_services_enable_text = 2131624008;

    public static final int common_google_play_services_enable_title = 2131624009;

    public static final int common_google_play_services_install_button = 2131624010;

    public static final int common_google_play_services_install_text = 2131624011;

    public static final int common_google_play_services_install_title = 2131624012;

    public static final int common_google_play_services_notification_channel_name = 2131624013;

    public static final int common_google_play_services_notification_ticker = 2131624014;

    public static final int common_google_play_services_unknown_issue = 2131624015;

    public static final int common_google_play_services_unsupported_text = 2131624016;

    public static final int common_google_play_services_update_button = 2131624017;

    public static final int common_google_play_services_update_text = 2131624018;

    public static final int common_google_play_services_update_title = 2131624019;

    public static final int common_google_play_services_updating_text = 2131624020;

    public static final int common_google_play_services_wear_update_text = 2131624021;

    public static final int common_open_on_phone = 2131624022;

    public static final int common_signin_button_text = 2131624023;

    public static final int common_signin_button_text_long = 2131624024;

    public static final int gcm_fallback_notification_channel_label = 2131624053;

    /**
     * The acra_ entries are declared after the gcm_ entry but have smaller values. This confirms
     * that declaration order and numeric order differ in this class.
     */
    public static final int acra_title = 2131623975;

    public static final int acra_text = 2131623974;

    public static final int acra_comment = 2131623970;

    public static final int acra_email = 2131623971;

    public static final int acra_positive_button = 2131623973;

    public static final int acra_negative_button = 2131623972;

    public static final int search_menu_title = 2131624141;

    /**
     * The resource_error_code_ entries appear out of numeric order. getErrorMessage picks the
     * entry by name for codes -1 through -13, so reordering these declarations changes nothing.
     */
    public static final int resource_error_code_9 = 2131624127;

    public static final int resource_error_code_12 = 2131624117;

    public static final int resource_error_code_3 = 2131624121;

    public static final int resource_error_code_10 = 2131624115;

    public static final int resource_error_code_11 = 2131624116;

    public static final int resource_error_code_1 = 2131624114;

    public static final int resource_error_code_4 = 2131624122;

    public static final int resource_error_code_2 = 2131624120;

    public static final int resource_error_code_6 = 2131624124;

    public static final int resource_error_code_5 = 2131624123;

    public static final int resource_error_code_13 = 2131624118;

    public static final int resource_error_code_14 = 2131624119;

    public static final int resource_error_code_8 = 2131624126;

    public static final int resource_error_code_7 = 2131624125;

    /**
     * This is the fallback that getErrorMessage returns for any result code outside -1 through
     * -13.
     */
    public static final int resource_error_code_unknown = 2131624128;

    /**
     * The service_ and servicedesc constants follow the same pattern of one integer per named
     * string, read through Context.getString like the others.
     */
    public static final int service_name = 2131624147;

    public static final int servicedesc = 2131624148;

    public static final int services_started = 2131624149;

    public static final int status_bar_notification_info_overflow = 2131624153;
}
