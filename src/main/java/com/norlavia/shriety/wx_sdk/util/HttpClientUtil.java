/*
 * Performs a GET and returns the body as a UTF-8 string, going through a proxy when settings are
 * given. Each call builds and closes its own client, so calls share no connections.
 */
package com.norlavia.shriety.wx_sdk.util;

import com.norlavia.shriety.wx_sdk.beans.PropertiesConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {
    /**
     * Serves as both the connect timeout and the socket timeout, here and in WXPay.
     */
    public static final int CONNECT_TIME_OUT = 10000;// 毫秒

    public static String get(String url) throws HttpException, IOException {
        return get(url, null);
    }

    /**
     * GET请求，proxySettings不为null时经过代理
     */
    public static String get(String url, PropertiesConfig.ProxySettings proxySettings) throws HttpException, IOException {
        RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(CONNECT_TIME_OUT).setSocketTimeout(CONNECT_TIME_OUT);
        if (proxySettings != null) {
            // proxy_protocol becomes the proxy host's scheme, for example http.
            config.setProxy(new HttpHost(proxySettings.getProxy_ip(), proxySettings.getProxy_port(), proxySettings.getProxy_protocol()));
        }
        HttpGet httpGet = new HttpGet(url);
        httpGet.setConfig(config.build());
        // The status code is never checked, so an error page's body comes back like any other and
        // callers only find out by parsing it.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(httpGet)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
