package com.meltano.asp.comp.sys.oauth2.resourceserver.util;

/**
 * 请求路径解析，直接使用spring-web的实现。
 * 资源的uri是应用内的完整路径，而过滤器不知道后面Servlet的映射，所以总是取应用内的完整路径。
 */
public class UrlPathHelper extends org.springframework.web.util.UrlPathHelper {

	/**
	 * The constructor switches Spring's helper to always return the full path within the
	 * application.
	 */
	public UrlPathHelper() {
		setAlwaysUseFullPath(true);
	}
}
