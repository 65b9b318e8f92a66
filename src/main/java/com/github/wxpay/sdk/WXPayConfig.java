/*
 * Supplies the app id, merchant id and signing key that WXPay needs.
 */
package com.github.wxpay.sdk;

/**
 * 商户的支付配置
 */
public interface WXPayConfig {

    String getAppID();

    String getMchID();

    String getKey();
}
