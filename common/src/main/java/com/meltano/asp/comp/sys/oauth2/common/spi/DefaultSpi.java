/*
 * Fallback handler for every sign-on callback. Logout redirects to the login URL. A server failure
 * answers 403 with the error text and, given a logout URL, a 3-second refresh. After
 * authentication it redirects back to backUrl inside this application. A passed token check
 * continues the filter chain, and a failed one writes nothing.
 */
package com.meltano.asp.comp.sys.oauth2.common.spi;

import com.meltano.asp.comp.sys.oauth2.common.Credential;
import com.meltano.asp.comp.sys.oauth2.common.util.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 默认实现
 * */
public class DefaultSpi implements OAuth2SSOSpi{

	@Override // SSO客户端已经退出并置空应用系统本地用户登录信息。
	public void onServerLogoutHandler(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain,
			String redirectLoginUrl) throws IOException, ServletException {
		response.sendRedirect(redirectLoginUrl);
	}

	@Override
	public void onServerFailedHandler(HttpServletRequest request, HttpServletResponse response,Exception e,
			FilterChain filterChain, String redirectLogoutUrl) throws IOException, ServletException{
		response.setContentType("text/html;charset=UTF-8");
		// A null exception message is written as the StringUtils default rather than the literal
		// text "null".
		response.getWriter().write(StringUtils.defaultString(e.getMessage()));
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		// The refresh header and link are added only when the logout URL is neither null nor
		// blank.
		if(redirectLogoutUrl != null && !redirectLogoutUrl.trim().equals("")) {
			response.setHeader("refresh", "3;url="+redirectLogoutUrl);
			response.getWriter().write("<br/>3秒后自动跳转，如果跳转失败请点击<a href='"+redirectLogoutUrl+"'>重新登录</a>");
		}
	}

	@Override
	public void onAuthenticateSuccessHandler(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain, Credential credential) throws IOException, ServletException {
		
		String basePath = request.getScheme()+"://"+request.getServerName();
		if(request.getServerPort() != 80 && request.getServerPort() != 443) {
			basePath += ":"+request.getServerPort()+request.getContextPath();
		}else {
			basePath += request.getContextPath();
		}
		//如果backUrl参数为空，默认跳转到应用首页。
		String url = "/";
		String redirecturl = "";
		
		String backUrl = request.getParameter("backUrl");
		// 因为跳转后的url可能含有参数项，所以需要对参数值进行编码。
		if(backUrl != null && !backUrl.trim().equals("")){
			// The leading slash is dropped because url already begins with "/".
			if(backUrl.startsWith("/")){
				backUrl = backUrl.substring(1);
			}
			String prefixStr = null;
			String paramStr = null;
			StringBuffer enParams = new StringBuffer();
			// The limit of 2 splits only at the first "?"; input "a?" leaves an empty query, so
			// url becomes "/a".
			String[] tempStr = backUrl.split("[?]", 2);//对url进行正则表达式操作
			if(tempStr.length > 1){
				paramStr = tempStr[1];
			}
			prefixStr = tempStr[0];
			//如果有参数则对参数值进行编码
			if(!StringUtils.isEmpty(paramStr)){
				String[] arrSplit=paramStr.split("[&]");//按“&”来拆分字符串
				for (String param : arrSplit){
					// Only values are encoded; names stay as written, and a name with no "=" gets
					// an empty value.
					String[] arrSplitEqual=param.split("[=]", 2);
						enParams.append(arrSplitEqual[0]).append("=");// 参数名称
					//解析出键值
					if (arrSplitEqual.length>1){
						enParams.append(URLEncoder.encode(arrSplitEqual[1], "utf-8"));
					}
					enParams.append("&");
				}
			}
			// For backUrl "/a/b?x=1 2&y" the pairs build "x=1+2&y=&", the trailing "&" is cut, and
			// url becomes "/a/b?x=1+2&y=".
			url += prefixStr+(enParams.length() > 1 ? "?"+enParams.substring(0, enParams.length()-1) : "");
		}
		// 绝对地址只跳回本应用，其它站点的地址改为跳转到应用首页
		if(backUrl != null && (backUrl.startsWith("https://") || backUrl.startsWith("http://"))) {
			// An absolute backUrl is kept only if it starts with this application's base path plus
			// "/". Otherwise the user goes to the application root.
			redirecturl = backUrl.startsWith(basePath + "/") ? backUrl : basePath + "/";
		}else {
			redirecturl = basePath+url;
		}
		response.sendRedirect(redirecturl);
	}

	@Override
	public void onTokenCheckSuccess(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain, Credential credential) throws IOException, ServletException {
		// A successful check passes the request on unchanged.
		filterChain.doFilter(request, response);
	}

	@Override
	public void onTokenCheckFailed(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain, String redirectLoginUrl) throws IOException, ServletException {
	}
}
