/*
 * preHandle carries out one step of WeChat's web login on each request, filling the three URL
 * templates by plain text replacement with values from the properties bean. A request that carries
 * a code makes two GETs in order: code to web access token and openid, then those two to the user
 * info. A failed call stops the request with an IllegalArgumentException from Assert.
 */
package com.norlavia.shriety.wx_sdk.beans;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norlavia.shriety.wx_sdk.constant.WxsdkConstant;
import com.norlavia.shriety.wx_sdk.pojo.Userinfo;
import com.norlavia.shriety.wx_sdk.util.HttpClientUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 需要网页授权的页面：session中没有用户时跳转到微信授权，带code回来后把用户信息存入session的USERINFO
 */
public class AllHtmlsInterceptor implements HandlerInterceptor {

	private static final String AuthorizeURL = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=APPID&redirect_uri=REDIRECT_URI&response_type=code&scope=snsapi_userinfo&state=STATE#wechat_redirect";
	private static final String AccessTokenURL = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
	private static final String UserinfoURL = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID&lang=zh_CN";

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		HttpSession session = request.getSession();
		// Once a user is stored, later requests never contact WeChat again, even if a leftover
		// code parameter is present.
		if (session.getAttribute("USERINFO") != null) {
			return true;
		}
		PropertiesConfig.WxsdkPropertiesConfigBean wxsdkPropertiesConfigBean = SpringContextUtils.getBean(PropertiesConfig.WxsdkPropertiesConfigBean.class);
		// Proxy settings are passed only when ISPROXY is true; null makes HttpClientUtil connect
		// directly.
		PropertiesConfig.ProxySettings proxySettings = WxsdkConstant.ISPROXY ? wxsdkPropertiesConfigBean.proxySettings : null;
		String code = request.getParameter("code");
		if (StringUtils.isEmpty(code)) {
			String url = request.getRequestURL() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
			response.sendRedirect(AuthorizeURL.replace("APPID", wxsdkPropertiesConfigBean.appid)
					.replace("REDIRECT_URI", URLEncoder.encode(url, StandardCharsets.UTF_8)));
			// Returning false stops the handler, so the redirect is the entire response.
			return false;
		}
		String resp = HttpClientUtil.get(AccessTokenURL.replace("APPID", wxsdkPropertiesConfigBean.appid)
				.replace("SECRET", wxsdkPropertiesConfigBean.appsecret).replace("CODE", code), proxySettings);
		JSONObject token = JSON.parseObject(resp);
		// An error reply has no openid, so this throws an IllegalArgumentException that carries
		// WeChat's raw answer.
		Assert.notNull(token.getString("openid"), "获取网页授权access_token出错：" + resp);
		resp = HttpClientUtil.get(UserinfoURL.replace("ACCESS_TOKEN", token.getString("access_token"))
				.replace("OPENID", token.getString("openid")), proxySettings);
		// fastjson fills only the properties Userinfo declares, here just openid, and ignores the
		// other keys.
		Userinfo userinfo = JSON.parseObject(resp, Userinfo.class);
		Assert.notNull(userinfo.getOpenid(), "获取用户信息出错：" + resp);
		session.setAttribute("USERINFO", userinfo);
		return true;
	}
}
