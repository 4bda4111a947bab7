/*
 * Holds the payment SDK's shared lookup state in two static collections, a string map and a bank
 * list, and serves typed lookups from them with built-in fallbacks. Whatever code fills
 * mapStringResource and bankSupport must do so before these getters run, because every method
 * reads the collections at call time and keeps no copy. The key-based getters compare the key
 * against a fixed set of names using exact, case-sensitive equals, so a loaded entry under any
 * other name is never returned. getChannel yields a numeric channel code and
 * convertCodeToStringChannel names one, but the naming switch only matches the built-in constants.
 */
package com.ralravel.zalo.zalosdk.resource;

import com.ralravel.zalo.zalosdk.model.BankInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All members are static, so the class is used without instances and its two collections are
 * shared by every caller.
 */
public class StringResource {

    /**
     * getChannel also returns 0 for an unrecognised key, so a 0 result cannot be told apart from
     * this default unless SANDBOX was loaded with a different value.
     */
    public final static int SANDBOX = 0;
    /**
     * Channel codes: the fallbacks in getChannel and the cases in convertCodeToStringChannel.
     */
    public final static int MOBI_CARD = 122;
    public final static int VIETTEL_CARD = 123;
    public final static int VINA_CARD = 121;
    public final static int ATM = 181;
    public final static int SMS = 160;
    public final static int ZING_CARD = 100;
    public final static int ZING_COIN = 101;
    public final static int GOOGLE_WALLET = 220;
    public final static int GIFT_CODE = 200;
    public final static int CREDIT_CARD = 191;

    /**
     * Keys are the names tested in the getters below and values are stored as strings. getChannel
     * parses its entries to int, so channel entries must hold decimal integers.
     */
    public static HashMap<String, String> mapStringResource = new HashMap<String, String>();
    /**
     * getBankInfoFromBankCode searches this list front to back, so when bank codes are duplicated
     * only the earliest entry is ever found.
     */
    public static List<BankInfo> bankSupport = new ArrayList<BankInfo>();

    /**
     * Compares the argument with each item's bankCode in turn and returns null on an empty list or
     * when nothing matches. Each stored item needs a non-null bankCode because equals is called on
     * it, while a null argument simply matches nothing.
     */
    public static BankInfo getBankInfoFromBankCode(String bankCode) {
        for (BankInfo item : bankSupport)
            if (item.bankCode.equals(bankCode))
                return item;
        return null;
    }

    /**
     * True only for a known bank whose isPayWeb is exactly 1. An unknown code, or an isPayWeb of
     * 0, 2 or any other value, gives false.
     */
    public static boolean isPayFullWeb(String bankCode) {
        BankInfo info = getBankInfoFromBankCode(bankCode);
        if (info != null)
            return info.isPayWeb == 1;

        return false;
    }

    /**
     * Acts as a whitelist: only these thirteen names are read from the map, and no branch has a
     * default, so an unloaded name yields null just like an unlisted one. The key must be a
     * String, since the cast throws ClassCastException otherwise, and a null key throws
     * NullPointerException at equals.
     */
    public static String getURL(Object key) {
        if (((String) key).equals("ZaloATMGateway")) {
            return mapStringResource.get(key);
        } else if (((String) key).equals("ZaloGoogleWallet")) {
            return mapStringResource.get(key);
        } else if (((String) key).equals("ZACTelcosCardGateway")) {
            return mapStringResource.get(key);
        } else if (((String) key).equals("ZaloPaymentComplete")) {
            return mapStringResource.get(key);
        } else if (((String) key).equals("ZaloRedeemCode")) {
            return mapStringResource.get(key);
        } else if (((String) key).equals("ZaloSMS")) {
            return mapStringResource.get(key);
        } else if (((String) key).equals("ZACZingCardGateway")) {
            return mapStringResource.get(key);
        } else if (((String) key).equals("ZaloZingCoin")) {
            return mapStringResource.get(key);
        } else if (((String) key).equals("ZaloCreditcard")) {
            return mapStringResource.get(key);
        } else if (((String) key).equals("TrackingSMSStatic")) {
            return mapStringResource.get(key);
        } else if (((String) key).equals("ZaloSaveCardInfo")) {
            return mapStringResource.get(key);
        } else if (((String) key).equals("ZaloParseCardInfo")) {
            return mapStringResource.get(key);
        } else if (((String) key).equals("ZaloGetGiftCode")) {
            return mapStringResource.get(key);
        }

        // This is reached for any name outside the list above, even if the map holds a value for
        // it.
        return null;
    }

    /**
     * Unlike getURL, each of the four recognised names has a fallback, and every fallback is two
     * numbers joined by a semicolon. For example, VNP with nothing loaded returns "2;4096", while
     * a loaded value is returned unchanged. Any other name returns null.
     */
    public static String getInputType(Object key) {
        String value;
        if (((String) key).equals("ZIN")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "4096;4096";
            else
                return value;
        } else if (((String) key).equals("VTE")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "2;2";
            else
                return value;
        } else if (((String) key).equals("VNP")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "2;4096";
            else
                return value;
        } else if (((String) key).equals("VMS")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "2;2";
            else
                return value;
        }
        return null;
    }

    // Returns the loaded value for a known key, or its built-in default when none was loaded
    public static String getString(Object key) {
        String value;
        // Numeric settings like this one come back as strings. With nothing loaded,
        // zalosdk_atm_transaction_timeout gives "420000" and the caller must parse it. A loaded
        // value is passed through untouched, even if it is empty or non-numeric.
        if (((String) key).equals("zalosdk_atm_transaction_timeout")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "420000";
            else
                return value;
        } else if (((String) key).equals("zalosdk_transaction_timeOut_mess")) {
            // Matching is exact, so this mixed-case name must be spelled the same way when the map
            // is filled and when it is read.
            value = mapStringResource.get(key);
            if (value == null)
                return "Giao dịch đã quá thời gian cho phép";
            else
                return value;
        } else if (((String) key).equals("get_status_timeOut")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "30000";
            else
                return value;
        } else if (((String) key).equals("OAuthCodeParam")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "code";
            else
                return value;
        } else if (((String) key).equals("zalosdk_no_internet")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "Mạng không ổn định, vui lòng thử lại sau";
            else
                return value;
        } else if (((String) key).equals("durationTimeForAsync")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "1800000";
            else
                return value;
        } else if (((String) key).equals("zalosdk_delay_sms")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "0";
            else
                return value;
        } else if (((String) key).equals("zalosdk_channels_opt_timeout")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "Không thể kết nối đến ngân hàng. Vui lòng thử lại";
            else
                return value;
        } else if (((String) key).equals("zalosdk_amount_not_support")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "Không có kênh nào hỗ trợ mệnh giá thanh toán trên";
            else
                return value;
        } else if (((String) key).equals("zalosdk_maintance")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "Hệ thống đang bảo trì, bạn vui lòng thử lại sau";
            else
                return value;
        } else if (((String) key).equals("zalosdk_zingcoin_timeout_msg")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "Quá thời gian giao dịch. Vui lòng thử lại";
            else
                return value;
        } else if (((String) key).equals("zalosdk_processing")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "Đang xử lý";
            else
                return value;
        } else if (((String) key).equals("zalosdk_success")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "Giao dịch thành công";
            else
                return value;
        } else if (((String) key).equals("zalosdk_unsuccess")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "Giao dịch thất bại";
            else
                return value;
        } else if (((String) key).equals("zalosdk_atm_processing")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "Đang kết nối đến ngân hàng";
            else
                return value;
        } else if (((String) key).equals("zalosdk_atm_processing_waiting")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "Hệ thống vẫn đang kết nối đến ngân hàng. \nVui lòng chờ trong ít phút";
            else
                return value;
        } else if (((String) key).equals("zalosdk_otp_timeout")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "60000";
            else
                return value;
        } else if (((String) key).equals("zalosdk_zing_coin_timeout")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "120000";
            else
                return value;
        } else if (((String) key).equals("zalosdk_atm_waiting_timeout")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "15000";
            else
                return value;
        } else if (((String) key).equals("zing_xu_coin_convert")) {
            // This rate and the zing_xu_coin_convert_title text have separate defaults. Loading a
            // new rate does not change the title, so whoever fills the map must keep both entries
            // consistent.
            value = mapStringResource.get(key);
            if (value == null)
                return "100";
            else
                return value;
        } else if (((String) key).equals("zalosdk_zing_xu_step_confirm")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "zaloresult";
            else
                return value;
        } else if (((String) key).equals("zalosdk_sms_callback")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "Hệ thống sẽ tự động cập nhật sau khi nhận được tin nhắn của bạn";
            else
                return value;
        } else if (((String) key).equals("zalosdk_sms_not_support_alert")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "Hiện tại hệ thống tạm ngừng hỗ trợ mệnh giá này.";
            else
                return value;
        } else if (((String) key).equals("zing_xu_coin_convert_title")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "1 Zing Xu = 100 VNĐ";
            else
                return value;
        } else if (((String) key).equals("zalosdk_connection_timeout")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "30000";
            else
                return value;
        } else if (((String) key).equals("zalosdk_max_gift_code_per_request")) {
            value = mapStringResource.get(key);
            if (value == null)
                return "20";
            else
                return value;
        }

        // Unrecognised names return null, so callers that parse the result must check for null
        // first.
        return null;
    }

    /**
     * For a recognised name, a loaded entry overrides the built-in constant: with "ATM" loaded as
     * "185" the result is 185, and with nothing loaded it is 181. A loaded entry that is not a
     * decimal integer makes Integer.parseInt throw NumberFormatException. Any unrecognised name
     * returns 0.
     */
    public static int getChannel(Object key) {
        if (((String) key).equals("SMS")) {
            return mapStringResource.get("SMS") != null ? Integer.parseInt(mapStringResource.get("SMS")) : SMS;
        } else if (((String) key).equals("ZING_CARD")) {
            return mapStringResource.get("ZING_CARD") != null ? Integer.parseInt(mapStringResource.get("ZING_CARD")) : ZING_CARD;
        } else if (((String) key).equals("VINA_CARD")) {
            return mapStringResource.get("VINA_CARD") != null ? Integer.parseInt(mapStringResource.get("VINA_CARD")) : VINA_CARD;
        } else if (((String) key).equals("MOBI_CARD")) {
            return mapStringResource.get("MOBI_CARD") != null ? Integer.parseInt(mapStringResource.get("MOBI_CARD")) : MOBI_CARD;
        } else if (((String) key).equals("VIETTEL_CARD")) {
            return mapStringResource.get("VIETTEL_CARD") != null ? Integer.parseInt(mapStringResource.get("VIETTEL_CARD")) : VIETTEL_CARD;
        } else if (((String) key).equals("ATM")) {
            return mapStringResource.get("ATM") != null ? Integer.parseInt(mapStringResource.get("ATM")) : ATM;
        } else if (((String) key).equals("ZING_COIN")) {
            return mapStringResource.get("ZING_COIN") != null ? Integer.parseInt(mapStringResource.get("ZING_COIN")) : ZING_COIN;
        } else if (((String) key).equals("GOOGLE_WALLET")) {
            return mapStringResource.get("GOOGLE_WALLET") != null ? Integer.parseInt(mapStringResource.get("GOOGLE_WALLET")) : GOOGLE_WALLET;
        } else if (((String) key).equals("GIFT_CODE")) {
            return mapStringResource.get("GIFT_CODE") != null ? Integer.parseInt(mapStringResource.get("GIFT_CODE")) : GIFT_CODE;
        } else if (((String) key).equals("CREDIT_CARD")) {
            return mapStringResource.get("CREDIT_CARD") != null ? Integer.parseInt(mapStringResource.get("CREDIT_CARD")) : CREDIT_CARD;
        } else if (((String) key).equals("SANDBOX")) {
            return mapStringResource.get("SANDBOX") != null ? Integer.parseInt(mapStringResource.get("SANDBOX")) : SANDBOX;
        }

        return 0;
    }

    /**
     * The method maps a numeric channel code to its channel name. VINA_CARD, MOBI_CARD and
     * VIETTEL_CARD all map to the single "telcoChannel" name, so the carrier cannot be recovered
     * from the result.
     */
    public static String convertCodeToStringChannel(int code) {
        // Starting as null means any code without a matching case, including SANDBOX's 0, returns
        // null.
        String result = null;
        // The cases are the compile-time constants, not values that getChannel may have loaded. If
        // ATM were loaded as 185, getChannel("ATM") would return 185 and this switch would map 185
        // to null.
        switch (code) {
            case ZING_CARD:
                result = "zingcardChannel";
                break;
            case ZING_COIN:
                result = "zingwalletChannel";
                break;
            case VINA_CARD:
            case MOBI_CARD:
            case VIETTEL_CARD:
                result = "telcoChannel";
                break;
            case GOOGLE_WALLET:
                result = "googlewalletChannel";
                break;
            case SMS:
                result = "smsChannel";
                break;
            case ATM:
                result = "atmChannel";
                break;
            case GIFT_CODE:
                result = "redeemcodeChannel";
                break;
            // CREDIT_CARD deliberately falls through to a null result, just like any code not
            // listed.
            case CREDIT_CARD:
                break;
        }
        return result;
    }
}
