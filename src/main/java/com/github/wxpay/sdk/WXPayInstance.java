/*
 * Builds a WeChat Pay unified order and turns the returned prepay id into a signed parameter map
 * for a JSAPI payment call. A static initializer creates the shared WXPay client once, from the
 * config object and a notify URL read from a Spring bean. pay uses that client and the same
 * config's key to sign. Failures inside pay are caught and returned as a ReturnData with status 0
 * and the exception message, instead of being thrown.
 */
package com.github.wxpay.sdk;

import com.norlavia.shriety.wx_sdk.beans.PropertiesConfig;
import com.norlavia.shriety.wx_sdk.beans.SpringContextUtils;
import com.norlavia.shriety.wx_sdk.pojo.ReturnData;

import java.util.HashMap;
import java.util.Map;

public class WXPayInstance {
    static WXPayConfig config = new WXPayConfigInstance();
    static WXPay wxPay;

    static {
        try {
            // If construction fails, the exception is only printed and wxPay stays null. Later pay
            // calls then hit a NullPointerException, which pay catches and returns as status 0.
            wxPay = new WXPay(config, SpringContextUtils.getBean(PropertiesConfig.WxsdkPropertiesConfigBean.class).pay_notify_url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ReturnData pay(String body, String openid, int total_fee) throws Exception {
        try {
            UnifiedorderParams unifiedorderParams = new UnifiedorderParams();
            unifiedorderParams.setBody(body);
            unifiedorderParams.setOpenid(openid);
            unifiedorderParams.setTotal_fee(total_fee);
            PropertiesConfig.ProxySettings proxySettings = SpringContextUtils.getBean(PropertiesConfig.WxsdkPropertiesConfigBean.class).proxySettings;
            // Without proxy settings the order goes to WeChat Pay directly.
            Map<String, String> rtnData = proxySettings == null ? wxPay.unifiedOrder(unifiedorderParams.toMap(), null, 0, null) : wxPay.unifiedOrder(unifiedorderParams.toMap(),proxySettings.getProxy_ip(),proxySettings.getProxy_port(),proxySettings.getProxy_protocol());
            String timestamp = String.valueOf(WXPayUtil.getCurrentTimestamp());
            String nonceStr = WXPayUtil.generateNonceStr();
            Map<String, String> data = new HashMap<>();
            data.put("appId", SpringContextUtils.getBean(PropertiesConfig.WxsdkPropertiesConfigBean.class).appid);
            data.put("timeStamp", timestamp);
            data.put("nonceStr", nonceStr);
            // If the response has no prepay_id, this value becomes the literal text
            // "prepay_id=null".
            data.put("package", "prepay_id=" + rtnData.get("prepay_id"));
            data.put("signType", WXPayConstants.HMACSHA256);
            // The signature covers exactly the five entries put above, so paySign must be added
            // last. Putting any other key into data before this line would change the signed set.
            data.put("paySign", WXPayUtil.generateSignature(data, config.getKey(), WXPayConstants.SignType.HMACSHA256));
            return new ReturnData(1, data);
        } catch (Exception e) {
            e.printStackTrace();
            return new ReturnData(0, e.getMessage());
        }
    }
}
