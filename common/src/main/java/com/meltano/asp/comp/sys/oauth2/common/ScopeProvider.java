package com.meltano.asp.comp.sys.oauth2.common;

import javax.servlet.http.HttpServletRequest;

/**
 * 权限范围的实现接口，如果自动识别权限可以对接用户实现的实现类；
 * */
public interface ScopeProvider {
	/**
	 * 获取该资源url可以访问的权限范围
	 * @param req 请求
	 * @return 资源可以访问的权限范围
	 * */
	public String[] getResourceScopes(HttpServletRequest req);
}
