/*
 * Checks the wx_sdk configuration at startup and fills the static state that other beans read.
 * checkup prints the configuration and asserts the three authentication properties. It then loads
 * the class named in wechat.authentication.callbackmethod, creates one instance of it and finds
 * its method that takes one String. Both are stored in static fields that AuthenticationController
 * invokes on each POST. Finally it scans the menu and template JSON for $-delimited URLs into
 * WxsdkConstant.NEED_OAUTH2_URLS, which AllHtmlsConfigurer turns into interceptor patterns.
 */
package com.norlavia.shriety.wx_sdk.beans;

import com.norlavia.shriety.wx_sdk.constant.WxsdkConstant;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Component
public class Initcheckup {

	@Autowired
	private PropertiesConfig.WxsdkPropertiesConfigBean wxsdkPropertiesConfigBean;
	
	
	/**
	 * Set by checkup and read by AuthenticationController; it stays null until checkup has run.
	 */
	public static Method authenticationCallback;//与wechat.authentication.callbackmethod属性对应
	/**
	 * Created once through the class's no-argument constructor, so every callback invocation
	 * shares this one instance and any state it keeps.
	 */
	public static Object callbackObject;
	
	
	/**
	 * Spring calls this while building the context. Each lookup failure below is rethrown with a
	 * message saying what to add, which stops startup.
	 */
	@Bean
	public void checkup() 
			throws ClassNotFoundException, InstantiationException, IllegalAccessException, 
			NoSuchMethodException {
		
		System.out.println("=======================================================================================");
		System.out.println("The JSON PROPERTIES used in wx_sdk.jar is down:");
		System.out.println(wxsdkPropertiesConfigBean);
		System.out.println("=======================================================================================");
		
		// Assert.notNull rejects only null, so an empty property value passes these checks.
		Assert.notNull(wxsdkPropertiesConfigBean.authentication_token, "请在properties中创建wechat.authentication.token属性，用来存储公众号中设置的Token。");
		Assert.notNull(wxsdkPropertiesConfigBean.authentication_path, "请在properties中创建wechat.authentication.path属性，用于接入微信服务器。");
		Assert.notNull(wxsdkPropertiesConfigBean.authentication_callbackmethod, "请在properties中创建wechat.authentication.callbackmethod属性，用来处理微信服务器返回的数据（也可用于处理业务）。");
		
		// The property is split at its last dot: "com.example.Handler.onMessage" gives class
		// "com.example.Handler" and method "onMessage"; a value with no dot makes lastIndexOf
		// return -1 and substring(0, -1) throw.
		String className = wxsdkPropertiesConfigBean.authentication_callbackmethod.substring(0, wxsdkPropertiesConfigBean.authentication_callbackmethod.lastIndexOf("."));
		String callbackmethodName = wxsdkPropertiesConfigBean.authentication_callbackmethod.substring(wxsdkPropertiesConfigBean.authentication_callbackmethod.lastIndexOf(".")+1);
		try {
			Class<?> clazz = Class.forName(className);//Throw ClassNotFoundException
			try {
				callbackObject = clazz.newInstance();//Throw InstantiationException!!!, IllegalAccessException
				try {
					// getDeclaredMethod finds only a method declared in that class itself, not an
					// inherited one, with exactly one String parameter.
					authenticationCallback = clazz.getDeclaredMethod(callbackmethodName, String.class);//Throw NoSuchMethodException, SecurityException
				} catch (NoSuchMethodException e) {
					throw new NoSuchMethodException("--------请在类"+className+"中创建public String "+callbackmethodName+"(String body){}方法(参数body即微信返回的xml格式字符串数据)，用来处理微信服务器返回的数据（也可用于处理业务）");
				} catch (SecurityException e) {
					throw new SecurityException("--------请公开类"+className+"中方法"+callbackmethodName+"的权限（用public修饰）");
				}
			} catch (InstantiationException e) {
				throw new InstantiationException("--------请在类"+className+"添加一个public修饰的空的无参数构造函数");
			} catch (IllegalAccessException e) {
				throw new IllegalAccessException("--------请公开类"+className+"的权限（用public修饰）");
			}
		} catch (ClassNotFoundException e) {
			throw new ClassNotFoundException("--------请创建类"+className);
		}
		
		
		collectOauth2Urls(wxsdkPropertiesConfigBean.menu_json, WxsdkConstant.Needoauth2urlsEnum.menu_json);
		collectOauth2Urls(wxsdkPropertiesConfigBean.template_json, WxsdkConstant.Needoauth2urlsEnum.template_json);
		System.out.println("##########The urls defined in Custom-Json will be in callback after going through weixin_oauth2_url:");
		System.out.println("##########"+WxsdkConstant.NEED_OAUTH2_URLS);

		return;
	}

	// 收集json中每对$之间的内容（含$），$必须成对出现
	void collectOauth2Urls(String json, WxsdkConstant.Needoauth2urlsEnum enums) {
		// Null or empty JSON leaves this key's entry in the map untouched.
		if(StringUtils.isEmpty(json)) return;
		
		String keyChar = "$";
		int keyCharAt = json.indexOf(keyChar);
		if(keyCharAt != -1) {
			List<Integer> keyCharAts = new ArrayList<Integer>();
			// Records every $ position in order, so positions 0 and 1, 2 and 3, and so on of the
			// list bound one URL each.
			while(keyCharAt != -1) {
				keyCharAts.add(keyCharAt);
				keyCharAt = json.indexOf(keyChar, keyCharAt+1);
			}

			// Example: {"a":"$u1$","b":"$u2$"} has $ at 6, 9, 17 and 20, giving "$u1$" and "$u2$"
			// with their $ marks kept. An odd count throws ParseException.
			if(keyCharAts.size()%2 == 0) {
				Set<String> set = new HashSet<String>();
				for(int i=0;i<keyCharAts.size()/2;i++) {
					int firstKeyCharAt = keyCharAts.get(2*i);
					int lastKeyCharAt = keyCharAts.get(2*i+1);
					String substr = json.substring(firstKeyCharAt, lastKeyCharAt+1);
					set.add(substr);
				}
				// put replaces any earlier set under this key, so a later scan for the same enum
				// keeps only its own URLs.
				WxsdkConstant.NEED_OAUTH2_URLS.put(enums, set);
			}
			else throw new ParseException(keyChar+" should appear in pairs. Now the number of occurrences to "+keyChar+" is: "+keyCharAts.size());
		}
	}

}
