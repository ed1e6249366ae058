package com.meltano.asp.comp.sys.oauth2.common.spi;

import com.meltano.asp.comp.sys.oauth2.common.Credential;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Callbacks the SSO client invokes after login, logout or server errors. Each callback gets the
 * filter chain, so the implementer decides whether the request goes on: not calling
 * filterChain.doFilter stops it there. On success the credential must be written into the
 * application's own token. An empty redirect URL on logout or failure means falling back to the
 * application login page.
 */
public interface OAuth2AuthenticateSpi {
	/**
	 * 下发验证码成功将会回调用该方法处理跳转，应用系统需要将验证信息写入到用户认证token中；
	 * 比如令牌信息等
	 * @param request 请求
	 * @param response 响应
	 * @param filterChain 拦截链
	 * @param credential SSO凭证
	 * @throws IOException
	 * @throws ServletException
	 */
	public void onAuthenticateSuccessHandler(HttpServletRequest request, HttpServletResponse response,FilterChain filterChain,Credential credential) throws IOException, ServletException;
	
	/**
	 * SSO客户端收到认证服务器登出结果后将会回调该方法来处理登出结果，应用系统实现者需要注意清除应用系统内部登录信息（本地令牌）。
	 * 在调用此方法之前SSO客户端已经进行了登出令牌销毁、会话销毁、跨域认证等处理。
	 * @param request 请求
	 * @param response 响应
	 * @param filterChain 拦截链
	 * @param redirectLogoutUrl 请求登出结果返回的重定向URL（如果此值为空，则需要重定向到应用系统的登录页）
	 * @throws IOException
	 * @throws ServletException
	 */
	public void onServerLogoutHandler(HttpServletRequest request, HttpServletResponse response,FilterChain filterChain,String redirectLogoutUrl) throws IOException, ServletException;
	
	/**
	 * SSO客户端收到认证服务器后端异常时，将会回调该方法来告知实现者，实现者需要根据情况处理（比如如果是异常状态，则清除SSO Session再度访问OAuth2认证服务器）。
	 * @param request 请求
	 * @param response 响应
	 * @param e 返回的异常
	 * @param filterChain 拦截链
	 * @param redirectLogoutUrl 请求异常登出结果返回的重定向URL（如果此值为空，则需要重定向到应用系统的登录页）
	 * @throws IOException
	 * @throws ServletException
	 */
	public void onServerFailedHandler(HttpServletRequest request, HttpServletResponse response,Exception e,FilterChain filterChain,String redirectLogoutUrl) throws IOException, ServletException;
}
