package com.github.wxpay.sdk;

public class WXPayConstants {

    public enum SignType {
        HMACSHA256
    }
}
