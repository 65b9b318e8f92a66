/*
 * Holds the sign_type text sent with an order and the enum value that WXPayUtil's signing methods
 * take.
 */
package com.github.wxpay.sdk;

public class WXPayConstants {
    /** sign_type / signType的取值 */
    public static final String HMACSHA256 = "HMAC-SHA256";

    public enum SignType {
        HMACSHA256
    }
}
