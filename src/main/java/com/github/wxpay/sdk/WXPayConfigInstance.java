/*
 * Reads the three pay settings from the Spring properties bean on every call, through
 * SpringContextUtils. It therefore works only once the Spring context has been set, and always
 * sees the bean's current values.
 */
package com.github.wxpay.sdk;

import com.norlavia.shriety.wx_sdk.beans.PropertiesConfig;
import com.norlavia.shriety.wx_sdk.beans.SpringContextUtils;

/**
 * 取自properties中的wechat.appid、wechat.pay.mchid、wechat.pay.key
 */
public class WXPayConfigInstance implements WXPayConfig {

    @Override
    public String getAppID() {
        return properties().appid;
    }

    @Override
    public String getMchID() {
        return properties().pay_mchid;
    }

    @Override
    public String getKey() {
        return properties().pay_key;
    }

    private static PropertiesConfig.WxsdkPropertiesConfigBean properties() {
        return SpringContextUtils.getBean(PropertiesConfig.WxsdkPropertiesConfigBean.class);
    }
}
