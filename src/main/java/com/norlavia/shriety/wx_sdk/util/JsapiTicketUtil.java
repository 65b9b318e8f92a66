/*
 * Returns a JS-API ticket and caches it in a jsapiticket database table. ticket reads the stored
 * row and calls getJsapiTicket only when there is no row or the stored expiry has passed.
 * getJsapiTicket requests a new ticket with the current access token, replaces the table contents
 * with it and returns the fresh ticket. ticket is synchronized, so callers within one JVM never
 * refresh at the same time.
 */
package com.norlavia.shriety.wx_sdk.util;

import com.alibaba.fastjson.JSON;
import com.norlavia.shriety.wx_sdk.beans.PropertiesConfig;
import com.norlavia.shriety.wx_sdk.beans.SpringContextUtils;
import com.norlavia.shriety.wx_sdk.constant.WxsdkConstant;
import com.norlavia.shriety.wx_sdk.pojo.Jsapiticket;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpException;
import org.apache.http.util.Asserts;
import org.springframework.util.Assert;

/**
 * 获取JS-API临时票据
 */
public class JsapiTicketUtil {
    private static final String JsapiTicketURL = "https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=ACCESS_TOKEN&type=jsapi";


    /**
     * 获取jsapiticket，优先使用数据库中未过期的缓存
     *
     * @return String
     */
    public static synchronized String ticket() {
        Jsapiticket jsapiticket = JdbcUtil.selectOne("select * from jsapiticket", Jsapiticket.class);
        if (jsapiticket==null){
            return getJsapiTicket();
        }
        // Expiresin holds an absolute epoch-millisecond instant, not a duration, so it is compared
        // straight against the current time.
        boolean isExpires = new Date().getTime() > jsapiticket.getExpiresin();
        if (isExpires) {
            return getJsapiTicket();
        } else {
            return jsapiticket.getTicket();
        }
    }


    /**
     * 获取jsapi_ticket https请求方式: GET
     * @return String
     */
    private static String getJsapiTicket() {
        PropertiesConfig.WxsdkPropertiesConfigBean wxsdkPropertiesConfigBean = SpringContextUtils.getBean(PropertiesConfig.WxsdkPropertiesConfigBean.class);
        String url = JsapiTicketURL.replace("ACCESS_TOKEN", AccessTokenUtil.token());
        String resp = null;
        try {
            if (WxsdkConstant.ISPROXY) {
                // When proxying is switched on, missing proxy settings fail here with an exception
                // instead of sending the request.
                Asserts.notNull(wxsdkPropertiesConfigBean.proxySettings, "Proxy not setting.");
                resp = HttpClientUtil.get(url, wxsdkPropertiesConfigBean.proxySettings);
            } else {
                resp = HttpClientUtil.get(url);
            }
            Assert.notNull(JSON.parseObject(resp), "获取jsapi-ticket出错：" + resp);
            Assert.notNull(JSON.parseObject(resp).getString("ticket"), "获取jsapi-ticket出错：" + resp);
            Assert.notNull(JSON.parseObject(resp).getString("expires_in"), "获取jsapi-ticket出错：" + resp);
            //删除之前存储的
            JdbcUtil.executeSql("DELETE FROM jsapiticket");
            Jsapiticket jsapiticket = new Jsapiticket();
            jsapiticket.setTicket(JSON.parseObject(resp).getString("ticket"));
            // Example: with expires_in 7200, the stored expiry is now + 7,200,000 ms.
            jsapiticket.setExpiresin(new Date().getTime() + (JSON.parseObject(resp).getInteger("expires_in")) * 1000);
            JdbcUtil.insert(jsapiticket);
        } catch (HttpException | IOException e) {
            e.printStackTrace();
        }
        Assert.notNull(resp, "获取jsapi-ticket出错： HttpException | IOException e");
        return JSON.parseObject(resp).getString("ticket");
    }
}
