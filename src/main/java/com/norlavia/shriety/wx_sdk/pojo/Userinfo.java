/*
 * Holds the openid parsed from WeChat's user info reply; AllHtmlsInterceptor treats a null openid
 * as a failed lookup.
 */
package com.norlavia.shriety.wx_sdk.pojo;

/**
 * 微信网页授权获取的用户信息
 */
public class Userinfo {

	private String openid;

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}
}
