/*
 * Builds the single WxsdkPropertiesConfigBean that the other wx_sdk beans autowire. Proxy settings
 * are read here. Only when IP, a non-zero port and protocol are all present is the bean built with
 * ProxySettings and WxsdkConstant.ISPROXY set to true; the image download checks that flag. The
 * wechat.* values are injected by Spring into the returned bean's @Value fields, each null when
 * its property is absent.
 */
package com.norlavia.shriety.wx_sdk.beans;

import com.alibaba.fastjson.JSONObject;
import com.norlavia.shriety.wx_sdk.constant.WxsdkConstant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
public class PropertiesConfig {

	/**
	 * #{null} makes a missing property inject null instead of failing startup.
	 */
	@Value("${application.network.proxy.ip:#{null}}")
	private String proxy_ip;

	/**
	 * Defaults to 0, which propertiesConfigBean treats as no proxy.
	 */
	@Value("${application.network.proxy.port:0}")
	private int proxy_port;

	@Value("${application.network.proxy.protocol:#{null}}")
	private String proxy_protocol;

	@Bean
	public WxsdkPropertiesConfigBean propertiesConfigBean() {
		WxsdkPropertiesConfigBean wxsdkPropertiesConfigBean;
		// All three are required: an IP and port 8080 with no protocol fall to the else branch,
		// leaving proxySettings null and ISPROXY unchanged.
		if (!StringUtils.isEmpty(proxy_ip) && proxy_port != 0 && !StringUtils.isEmpty(proxy_protocol)) {
			wxsdkPropertiesConfigBean = new WxsdkPropertiesConfigBean(proxy_ip, proxy_port, proxy_protocol);
			WxsdkConstant.ISPROXY = true;
		} else {
			wxsdkPropertiesConfigBean = new WxsdkPropertiesConfigBean();
		}
		return wxsdkPropertiesConfigBean;
	}

	/**
	 * Non-static inner class, so each instance is tied to the enclosing PropertiesConfig; its
	 * public fields are read directly by the other beans.
	 */
	public class WxsdkPropertiesConfigBean {

		public ProxySettings proxySettings;
		@Value("${wechat.authentication.token:#{null}}")
		public String authentication_token;
		@Value("${wechat.authentication.path:#{null}}")
		public String authentication_path;
		@Value("${wechat.authentication.callbackmethod:#{null}}")
		public String authentication_callbackmethod;
		@Value("${wechat.appid:#{null}}")
		public String appid;
		@Value("${wechat.appsecret:#{null}}")
		public String appsecret;
		@Value("${wechat.pay.mchid:#{null}}")
		public String pay_mchid;
		@Value("${wechat.pay.key:#{null}}")
		public String pay_key;
		@Value("${wechat.pay.notify_url:#{null}}")
		public String pay_notify_url;
		@Value("${wechat.camera.save.path:#{null}}")
		public String camera_save_path;
		@Value("${wechat.menu.json:#{null}}")
		public String menu_json;
		@Value("${wechat.template.json:#{null}}")
		public String template_json;

		public WxsdkPropertiesConfigBean() {
		}

		public WxsdkPropertiesConfigBean(String proxy_ip, int proxy_port, String proxy_protocol) {
			this.proxySettings = new ProxySettings();
			this.proxySettings.setProxy_ip(proxy_ip);
			this.proxySettings.setProxy_port(proxy_port);
			this.proxySettings.setProxy_protocol(proxy_protocol);
		}

		@Override
		public String toString() {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("proxySettings", proxySettings);
			// The token and app secret print as ****** when set, so the startup dump in
			// Initcheckup shows only whether they exist; the pay values are left out.
			jsonObject.put("authentication_token", authentication_token == null ? null : "******");
			jsonObject.put("authentication_path", authentication_path);
			jsonObject.put("authentication_callbackmethod", authentication_callbackmethod);
			jsonObject.put("appid", appid);
			jsonObject.put("appsecret", appsecret == null ? null : "******");
			// The menu and template strings are parsed so they print as nested JSON objects;
			// malformed JSON in either property makes this toString throw.
			jsonObject.put("menu_json", JSONObject.parseObject(menu_json));
			jsonObject.put("template_json", JSONObject.parseObject(template_json));
			jsonObject.put("camera_save_path", camera_save_path);
			return jsonObject.toJSONString();
		}
	}

	/**
	 * Holds the proxy IP, port and protocol, filled through setters by the proxy constructor.
	 */
	public class ProxySettings {
		private String proxy_ip;
		private int proxy_port;
		private String proxy_protocol;

		public String getProxy_ip() {
			return proxy_ip;
		}

		public void setProxy_ip(String proxy_ip) {
			this.proxy_ip = proxy_ip;
		}

		public int getProxy_port() {
			return proxy_port;
		}

		public void setProxy_port(int proxy_port) {
			this.proxy_port = proxy_port;
		}

		public String getProxy_protocol() {
			return proxy_protocol;
		}

		public void setProxy_protocol(String proxy_protocol) {
			this.proxy_protocol = proxy_protocol;
		}

		@Override
		public String toString() {
			// Renders the three proxy values as a JSON string.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("proxy_ip", proxy_ip);
			jsonObject.put("proxy_port", proxy_port);
			jsonObject.put("proxy_protocol", proxy_protocol);
			return jsonObject.toJSONString();
		}

	}
}
