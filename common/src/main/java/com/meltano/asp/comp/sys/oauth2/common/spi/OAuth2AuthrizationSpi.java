package com.meltano.asp.comp.sys.oauth2.common.spi;

import com.meltano.asp.comp.sys.oauth2.common.Credential;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Callbacks for token-check results. On success the implementer must pass the request on through
 * the filter chain. On failure, an empty redirect_uri means reporting no permission or showing the
 * login page; otherwise redirect there.
 */
public interface OAuth2AuthrizationSpi {
	/**
	 * SSO客户端收到认证服务器token校验成功后将会回调该方法来处理验证成功结果，应用系统实现者需要注意放行资源请求。
	 * @param request 请求
	 * @param response 服务器响应
	 * @param filterChain 拦截链
	 * @param credential SSO凭证
	 * @throws IOException
	 * @throws ServletException
	 */
	public void onTokenCheckSuccess(HttpServletRequest request, HttpServletResponse response,FilterChain filterChain,Credential credential) throws IOException, ServletException;
	
	/**
	 * SSO客户端收到认证服务器校验失败结果后将会回调该方法来处理验证失败结果，应用系统实现者需要注意提示无权限，或者跳转到登录页面。
	 * @param request 请求
	 * @param response 服务器响应
	 * @param filterChain 拦截链
	 * @param redirect_uri URL（如果此值为空，则提示无权限跳转到应用系统的登录页，此值不为空，请重定向到该URL地址进行登录)
	 * @throws IOException
	 * @throws ServletException
	 */
	public void onTokenCheckFailed(HttpServletRequest request, HttpServletResponse response,FilterChain filterChain,String redirect_uri) throws IOException, ServletException;
}
