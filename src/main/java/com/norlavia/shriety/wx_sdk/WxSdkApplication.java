/*
 * Starts the Spring Boot application. reply turns an incoming WeChat XML text message into a text
 * reply that echoes the message's Content.
 */
package com.norlavia.shriety.wx_sdk;

import com.github.wxpay.sdk.WXPayUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class WxSdkApplication {

	public static void main(String[] args) {
		SpringApplication.run(WxSdkApplication.class, args);
	}

	/**
	 * wechat.authentication.callbackmethod：收到文本消息时，回复同样的内容给发送者
	 */
	public String reply(String body) throws Exception {
		Map<String, String> message = WXPayUtil.xmlToMap(body);
		Map<String, String> reply = new HashMap<String, String>();
		// Sender and receiver swap places so the reply goes back to the user who wrote.
		reply.put("ToUserName", message.get("FromUserName"));
		reply.put("FromUserName", message.get("ToUserName"));
		// CreateTime is given in seconds, taken from getCurrentTimestamp.
		reply.put("CreateTime", String.valueOf(WXPayUtil.getCurrentTimestamp()));
		reply.put("MsgType", "text");
		reply.put("Content", message.get("Content"));
		return WXPayUtil.mapToXml(reply);
	}
}
