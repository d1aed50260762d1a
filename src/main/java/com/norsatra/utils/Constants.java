/*
 * Holds shared strings: a base URL, endpoint paths written as "Folder/name" to append to it, and
 * field names used in requests and responses. Most fields are public static but not final, so any
 * code can reassign them; only a few are final. Some names differ only by case yet hold different
 * values, such as Recharge and recharge, or add and Add.
 */
package com.norsatra.utils;

public class Constants {

  /**
   * Ends in "/", so MainUrl + check_login gives the base followed directly by
   * "Registration/check_login".
   */
  public static String MainUrl="https://media-service.example/";

    public static String Admin_Setting="Admin_Setting";

    public static String flag="flag";
    public static String version="version";
    public static String message="message";
    public static String data="data";
    /**
     * Values with a slash are endpoint paths; plain values are field names.
     */
    public static String generate_otp="Registration/generate_otp";
    public static String refrell_code="refrell_code";
    public static String mobile_no="mobile_no";
    public static String mob_imei="mob_imei";
    public static String mob_imei2="mob_imei2";

    public static String check_login="Registration/check_login";
    /**
     * Same key strings as the key fields in Preferences.
     */
    public static String key1="key1";
    public static String key2="key2";
    public static String key3="key3";
    public static String key4="key4";
    public static String gcm_id="gcm_id";

    public static String user_registration="Registration/user_registration";
    public static String otp="otp";
    public static String user_name="user_name";
    public static String user_password="user_password";
    public static String name="name";
    public static String HARDWARE="HARDWARE";
    public static String SERIAL="SERIAL";
    public static String ID="ID";
    public static String ma="ma";
    public static String code="code";

    /**
     * Final, so unlike most fields here it is a compile-time constant.
     */
    public static final String Ringtone_List="Bollywood/Ringtone_List";
    public static String unique_id="unique_id";
    public static String size="size";
    public static String url="url";
    public static String downloadStatus="downloadStatus";
    public static String playPauseStatus="playPauseStatus";

    public static String NApp="NApp";
    public static String user_unique_id="user_unique_id";

    public static String id="id";

    /**
     * A path, unlike recharge below, which is a plain field name.
     */
    public static String Recharge="Debit/Recharge";
    public static String amount="amount";
    public static String operator_name="operator_name";
    public static String recharge_type="recharge_type";
    public static String type="type";
    public static String balance="balance";
    public static String mobile_number="mobile_number";
    public static String description="description";
    public static String key="key";


    /**
     * Differs from Add ("Referal/Add") only in letter case.
     */
    public static String add="Help_Support/add";
    public static String ApplicationShareMsg="Registration/ApplicationShareMsg";

    public static String application_name="application_name";
    /**
     * Earned_history below holds the same path but is final.
     */
    public static String Earned_Histry="Credit/Earned_Histry";
    public static String income="income";
 public static String download_app="download_app";
 public static String referral="referral";
 public static String wallet_withdrawal="wallet_withdrawal";
 public static String recharge="recharge";
 public static String select="News/select";
 public static String report="Help_Support/report";

 public static String help="help";
 public static String check_network="Registration/check_network";
 public static String check_advance_network="Registration/check_advance_network";
 public static String App_List="Application/App_List";
 public static String DownloadApplication="Application/DownloadApplication";
 public static String Add="Referal/Add";
 public static String app_id="app_id";
 public static String logo_url="logo_url";
 public static String app_name="app_name";
 public static String package_name="package_name";
 public static String status="status";
 public static String ga_id="ga_id";

 /**
  * Same value as Earned_Histry, including its spelling.
  */
 public static final String Earned_history="Credit/Earned_Histry";
 public static final String One_Day_User_Block="Registration/One_Day_User_Block";
 public static final String History="Debit/History";
 public static String Pending_History_Wallet="Wallet/Pending_History_Wallet";

 public static String transaction_mobile="transaction_mobile";
 public static String transaction_amount="transaction_amount";
 /**
  * Same text as the private DATE key in Preferences.
  */
 public static String date="date";

 public static String wallet_request="Wallet/wallet_request";
 public static String wallet_name="wallet_name";
 public static String wallet_verification="Wallet/wallet_verification";
 /**
  * Final, like Earned_history, One_Day_User_Block and History above.
  */
 public static final String advertise_view="Credit/advertise_view";
}
