/*
 * Stores the ApplicationContext in a static field when Spring calls setApplicationContext, so code
 * that Spring does not manage can look up beans by type.
 */
package com.norlavia.shriety.wx_sdk.beans;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 供非Spring管理的类获取Bean
 */
@Component
public class SpringContextUtils implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		SpringContextUtils.applicationContext = applicationContext;
	}

	public static <T> T getBean(Class<T> clazz) {
		// Throws NullPointerException if called before Spring has set the context. Spring's
		// getBean also throws when there is no bean, or more than one, of the type.
		return applicationContext.getBean(clazz);
	}
}
