/*
 * Gathers the buyer-specific fields of a JSAPI unified order. The setters fill them, and toMap
 * turns them into the string map that WXPay.unifiedOrder then completes, signs and sends.
 */
package com.github.wxpay.sdk;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * 统一下单（JSAPI）的业务参数
 */
public class UnifiedorderParams {
    private String body;
    private String openid;
    private int total_fee;// 分

    public void setBody(String body) {
        this.body = body;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setTotal_fee(int total_fee) {
        this.total_fee = total_fee;
    }

    public Map<String, String> toMap() throws UnknownHostException {
        Map<String, String> data = new HashMap<>();
        data.put("body", body);
        data.put("openid", openid);
        data.put("total_fee", String.valueOf(total_fee));
        // A fresh 32-character hex nonce serves as the order number, so each toMap call yields a
        // different out_trade_no.
        data.put("out_trade_no", WXPayUtil.generateNonceStr());
        // Uses this host's own address; throws UnknownHostException when the local host name
        // cannot be resolved.
        data.put("spbill_create_ip", InetAddress.getLocalHost().getHostAddress());
        data.put("trade_type", "JSAPI");
        return data;
    }
}
