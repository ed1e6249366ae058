/*
 * Callback letting the application mark a request URL as reachable without authentication.
 */
package com.meltano.asp.comp.sys.oauth2.common.spi;

import javax.servlet.http.HttpServletRequest;

/**
 * 登录认证过滤器直接放行所有匿名路径，需要由应用系统返回匿名路径<br>
 * 本接口如果未实现，则默认均需要认证登录才能访问。
 * */
public interface AnnoUrlValidator {
	public boolean isAnnoUrl(HttpServletRequest req,String url);
}
