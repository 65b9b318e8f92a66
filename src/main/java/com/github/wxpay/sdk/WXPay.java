/*
 * unifiedOrder places a WeChat Pay unified order. It adds the merchant fields from WXPayConfig and
 * the notify URL to the caller's map, signs the map with HMAC-SHA256 and posts it as XML. It then
 * parses the XML answer into a map and throws when either status code is not SUCCESS.
 */
package com.github.wxpay.sdk;

import com.norlavia.shriety.wx_sdk.util.HttpClientUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class WXPay {
    private static final String UNIFIEDORDER_URL = "https://api.mch.weixin.qq.com/pay/unifiedorder";
    private final WXPayConfig config;
    private final String notifyUrl;

    public WXPay(WXPayConfig config, String notifyUrl) {
        this.config = config;
        this.notifyUrl = notifyUrl;
    }

    /**
     * 统一下单：补上公共参数并签名，POST到微信支付（proxy_ip不为null时经代理）
     *
     * @return 微信支付的应答，return_code或result_code不为SUCCESS时抛出异常
     */
    public Map<String, String> unifiedOrder(Map<String, String> reqData, String proxy_ip, int proxy_port, String proxy_protocol) throws Exception {
        // Writes into the caller's map, so reqData must be mutable. After the call it also holds
        // appid, nonce, sign_type and sign.
        reqData.put("appid", config.getAppID());
        reqData.put("mch_id", config.getMchID());
        reqData.put("nonce_str", WXPayUtil.generateNonceStr());
        reqData.put("notify_url", notifyUrl);
        // sign_type is put before signing, so the signature covers it like every other non-empty
        // field.
        reqData.put("sign_type", WXPayConstants.HMACSHA256);
        // Must follow every other put, because the signature covers all non-empty fields except
        // sign; a field added afterwards would go unsigned.
        reqData.put("sign", WXPayUtil.generateSignature(reqData, config.getKey(), WXPayConstants.SignType.HMACSHA256));
        HttpPost httpPost = new HttpPost(UNIFIEDORDER_URL);
        // A null proxy_ip leaves the proxy null and the request goes out directly. The same 10000
        // ms limit applies both to connecting and to waiting for data.
        httpPost.setConfig(RequestConfig.custom().setProxy(proxy_ip == null ? null : new HttpHost(proxy_ip, proxy_port, proxy_protocol))
                .setConnectTimeout(HttpClientUtil.CONNECT_TIME_OUT).setSocketTimeout(HttpClientUtil.CONNECT_TIME_OUT).build());
        httpPost.setEntity(new StringEntity(WXPayUtil.mapToXml(reqData), StandardCharsets.UTF_8));
        Map<String, String> respData;
        // Closes both the client and the response when the block ends, after the body has been
        // read into a string.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(httpPost)) {
            respData = WXPayUtil.xmlToMap(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        }
        // return_code reports whether the call itself was accepted, so it is checked first.
        // result_code carries the business outcome, and its err_code_des becomes the exception
        // message.
        if (!"SUCCESS".equals(respData.get("return_code"))) {
            throw new Exception(respData.get("return_msg"));
        }
        if (!"SUCCESS".equals(respData.get("result_code"))) {
            throw new Exception(respData.get("err_code_des"));
        }
        return respData;
    }
}
