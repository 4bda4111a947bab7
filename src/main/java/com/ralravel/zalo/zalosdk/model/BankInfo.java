package com.ralravel.zalo.zalosdk.model;

/**
 * A bank that the payment screens support, as listed in StringResource.bankSupport.
 */
public class BankInfo {
    public String bankCode;
    /**
     * 1 when the bank's payment is done entirely on its web page.
     */
    public int isPayWeb;
}
