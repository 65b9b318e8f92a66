/*
 * token returns the cached access token while it is unexpired. Otherwise it fetches a new one from
 * WeChat with the app id and secret, then keeps the token and its expiry time in two static
 * fields. The method is synchronized, so concurrent callers wait for a single fetch instead of
 * each calling WeChat.
 */
package com.norlavia.shriety.wx_sdk.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norlavia.shriety.wx_sdk.beans.PropertiesConfig;
import com.norlavia.shriety.wx_sdk.beans.SpringContextUtils;
import com.norlavia.shriety.wx_sdk.constant.WxsdkConstant;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpException;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 获取access_token，缓存在内存中直到过期
 */
public class AccessTokenUtil {
    private static final String AccessTokenURL = "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=APPID&secret=APPSECRET";
    private static String ACCESS_TOKEN;
    private static long ACCESS_TOKEN_EXPIRESIN;

    public static synchronized String token() {
        // The token is reused up to and including its expiry millisecond. Expiry is counted from
        // when the answer arrived.
        if (!StringUtils.isEmpty(ACCESS_TOKEN) && new Date().getTime() <= ACCESS_TOKEN_EXPIRESIN) {
            return ACCESS_TOKEN;
        }
        PropertiesConfig.WxsdkPropertiesConfigBean wxsdkPropertiesConfigBean = SpringContextUtils.getBean(PropertiesConfig.WxsdkPropertiesConfigBean.class);
        String url = AccessTokenURL.replace("APPID", wxsdkPropertiesConfigBean.appid).replace("APPSECRET", wxsdkPropertiesConfigBean.appsecret);
        String resp = null;
        try {
            // On a network failure the trace is printed and resp stays null, so the next assertion
            // throws IllegalArgumentException.
            resp = HttpClientUtil.get(url, WxsdkConstant.ISPROXY ? wxsdkPropertiesConfigBean.proxySettings : null);
        } catch (HttpException | IOException e) {
            e.printStackTrace();
        }
        Assert.notNull(resp, "获取Access token出错： HttpException | IOException e");
        JSONObject json = JSON.parseObject(resp);
        Assert.notNull(json.getString("access_token"), "获取Access token出错：" + resp);
        ACCESS_TOKEN = json.getString("access_token");
        // expires_in is in seconds; for example, 7200 sets expiry 7,200,000 ms from now. A missing
        // expires_in reads as 0, so the token counts as expired as soon as this call returns.
        ACCESS_TOKEN_EXPIRESIN = new Date().getTime() + json.getLongValue("expires_in") * 1000;
        return ACCESS_TOKEN;
    }
}
