/*
 * Handles requests at the configured wechat.authentication.path. A GET performs the WeChat
 * server-verification handshake against the configured token. A POST passes the raw request body
 * to the callback method that Initcheckup resolved by reflection, and that method's String becomes
 * the response.
 */
package com.norlavia.shriety.wx_sdk.beans;

import com.norlavia.shriety.wx_sdk.util.WxsdkSignUtils;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AuthenticationController {
	
	@Autowired
	private PropertiesConfig.WxsdkPropertiesConfigBean wxsdkPropertiesConfigBean;
	
	/**
	 * 用于接入微信服务器
	 */
	@SuppressWarnings("unused")
	@RequestMapping(value = "${wechat.authentication.path}", method = RequestMethod.GET)
	public String authentication(HttpServletRequest request, HttpServletResponse response) {
		String returnValueString = null;
		String signature = request.getParameter("signature");// 微信发来的签名
		String timestamp = request.getParameter("timestamp");
		String nonce = request.getParameter("nonce");
		String echostr = request.getParameter("echostr");

		// All four query parameters must be non-empty and the signature must verify against
		// authentication_token; in any other case the method returns null instead of echostr, so
		// the handshake does not complete.
		if (!StringUtils.isEmpty(signature) && !StringUtils.isEmpty(timestamp) && !StringUtils.isEmpty(nonce) && !StringUtils.isEmpty(echostr)) {
			if (WxsdkSignUtils.isCheckSignature(wxsdkPropertiesConfigBean.authentication_token, signature, timestamp, nonce)) {
				returnValueString = echostr;
			}
		}
		return returnValueString;
	}
	
	
	
	/**
	 * 用于接受微信服务器POST数据。
	 *
	 * @param body
	 * @return
	 */
	@RequestMapping(value = "${wechat.authentication.path}", method = RequestMethod.POST)
	public String authentication(@RequestBody String body) {
		String rtnXML = null;
		try {
			// Uses the shared static instance and Method that Initcheckup.checkup stored.
			// Reflection failures are printed and the response body is null.
			rtnXML = (String)Initcheckup.authenticationCallback.invoke(Initcheckup.callbackObject, body);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
		}
		
		return rtnXML;
	}
	
}
