/*
 * Static state shared across the application: the proxy switch that WeChat calls check, and an
 * EnumMap from each of the two JSON settings to its URLs that need OAuth2.
 */
package com.norlavia.shriety.wx_sdk.constant;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class WxsdkConstant {

	// 配置了代理时为true（见PropertiesConfig）
	public static boolean ISPROXY;

	// 自定义json中需要经过OAuth2授权的url（含首尾的$）
	public static final Map<Needoauth2urlsEnum, Set<String>> NEED_OAUTH2_URLS = new EnumMap<>(Needoauth2urlsEnum.class);

	public enum Needoauth2urlsEnum {
		menu_json, template_json
	}
}
