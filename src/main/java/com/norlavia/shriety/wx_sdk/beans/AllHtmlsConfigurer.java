package com.norlavia.shriety.wx_sdk.beans;

import com.norlavia.shriety.wx_sdk.constant.WxsdkConstant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class AllHtmlsConfigurer implements WebMvcConfigurer {
	
	@Autowired
	private PropertiesConfig.WxsdkPropertiesConfigBean wxsdkPropertiesConfigBean;
	
	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		if (!StringUtils.isEmpty(wxsdkPropertiesConfigBean.camera_save_path)) {
			registry.addResourceHandler("/images/**").addResourceLocations("file:" + wxsdkPropertiesConfigBean.camera_save_path);
		}
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// The set merges URLs that share a last path segment into one pattern.
		Set<String> htmlsSet = new HashSet<String>();
		// 去掉首尾的$标记，只保留最后一段路径作为拦截规则
		WxsdkConstant.NEED_OAUTH2_URLS.forEach((k, v) -> v.forEach(i -> {
			String noKeycharurl = i.substring(1, i.length()-1);
			htmlsSet.add("/**" + noKeycharurl.substring(noKeycharurl.lastIndexOf("/")));
		}));

		InterceptorRegistration registration = registry.addInterceptor(new AllHtmlsInterceptor());

		List<String> htmlsList = new ArrayList<String>(htmlsSet);
		System.out.println(String.format("=========The follow urls will be under intercepted: %s", htmlsList));
		registration.addPathPatterns(htmlsList);
	}

}
