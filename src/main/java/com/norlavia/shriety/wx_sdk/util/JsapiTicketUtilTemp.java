/*
 * Fetches a JS-API ticket like the database-backed utility, but caches it in two static fields, so
 * the cache lasts only while the JVM runs. ticket returns the stored ticket until its expiry
 * instant passes. After that, getJsapiTicket fetches a new ticket with the current access token
 * and overwrites both fields. HTTP and IO errors are not caught and reach the caller.
 */
package com.norlavia.shriety.wx_sdk.util;

import com.alibaba.fastjson.JSON;
import com.norlavia.shriety.wx_sdk.beans.PropertiesConfig;
import com.norlavia.shriety.wx_sdk.beans.SpringContextUtils;
import com.norlavia.shriety.wx_sdk.constant.WxsdkConstant;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpException;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 获取JS-API临时票据
 */
public class JsapiTicketUtilTemp {
    private static final String JsapiTicketURL = "https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=ACCESS_TOKEN&type=jsapi";
    /**
     * Written only by getJsapiTicket, which is reached only through the synchronized ticket, so
     * reads and writes happen under the class lock.
     */
    private static String JSAPITICKET_TICKET;
    /**
     * Absolute expiry in epoch milliseconds; it is 0 until the first fetch.
     */
    private static long JSAPITICKET_EXPIRESIN;

    /**
     * 获取jsapiticket，优先使用内存中未过期的缓存
     *
     * @return String
     * @throws IOException       抛出异常
     * @throws HttpException     抛出异常
     */
    public static synchronized String ticket() throws HttpException, IOException {
        // A null or empty ticket means nothing has been fetched yet in this JVM.
        if (StringUtils.isEmpty(JSAPITICKET_TICKET)) {
            return getJsapiTicket();
        }
        boolean isExpires = new Date().getTime() > JSAPITICKET_EXPIRESIN;
        if (isExpires) {
            return getJsapiTicket();
        } else {
            return JSAPITICKET_TICKET;
        }
    }


    /**
     * 获取jsapi_ticket https请求方式: GET
     *
     * @return String
     * @throws HttpException     抛出异常
     * @throws IOException       抛出异常
     */
    private static String getJsapiTicket() throws HttpException, IOException {
        PropertiesConfig.WxsdkPropertiesConfigBean wxsdkPropertiesConfigBean = SpringContextUtils.getBean(PropertiesConfig.WxsdkPropertiesConfigBean.class);
        String url = JsapiTicketURL.replace("ACCESS_TOKEN", AccessTokenUtil.token());
        String resp = null;
        if (WxsdkConstant.ISPROXY) {
            // No check is made here that proxy settings exist before they are passed on.
            resp = HttpClientUtil.get(url, wxsdkPropertiesConfigBean.proxySettings);
        } else {
            resp = HttpClientUtil.get(url);
        }
        Assert.notNull(JSON.parseObject(resp), "获取Access token出错：" + resp);
        Assert.notNull(JSON.parseObject(resp).getString("ticket"), "获取jsapi ticket出错：" + resp);
        Assert.notNull(JSON.parseObject(resp).getString("expires_in"), "获取jsapi ticket出错：" + resp);
        JSAPITICKET_TICKET = JSON.parseObject(resp).getString("ticket");
        // Example: with expires_in 7200, the expiry becomes now + 7,200,000 ms.
        JSAPITICKET_EXPIRESIN = new Date().getTime() + (JSON.parseObject(resp).getInteger("expires_in")) * 1000;
        return JSAPITICKET_TICKET;
    }
}
