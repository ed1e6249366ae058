/*
 * Adds CORS headers only when the request's Origin is present and CredentialConfiguration accepts
 * it; preflight OPTIONS requests get allowed methods, headers and a cache age, others get exposed
 * headers.
 */
package com.meltano.asp.comp.sys.oauth2.common.util;

import com.meltano.asp.comp.sys.oauth2.common.CredentialConfiguration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**资源共享
 * 
 */
public class CORSUtil {

	public static void addCORSHeaders(HttpServletRequest request,HttpServletResponse response) {
		addCORSHeaders(request,response,null,null);
	}
	public static void addCORSHeaders(HttpServletRequest request,HttpServletResponse response,String allowMethod,String allowHeaders) {
		//是否跨域访问
		if(StringUtils.isEmpty(request.getHeader("Origin"))){
			return;
		}
		String origin = request.getHeader("Origin");
		//是否配置允许跨域访问(*表示所有域名都允许跨域访问)
		if(!CredentialConfiguration.allowAllOrigins(origin)) {
			return;
		}
		// The caller's origin is echoed rather than a wildcard because credentials are allowed,
		// and browsers refuse a wildcard together with credentials.
		response.addHeader("Access-Control-Allow-Origin", origin); 
		response.addHeader("Access-Control-Allow-Credentials", "true");
		// Null or empty arguments fall back to what the browser asked for.
		if(StringUtils.isEmpty(allowMethod)) {
			allowMethod = request.getHeader("Access-Control-Request-Method");
		}
		if(StringUtils.isEmpty(allowHeaders)) {
			allowHeaders = request.getHeader("Access-Control-Request-Headers");
		}
		// allow other headers if permitted in preflight
		if("OPTIONS".equals(request.getMethod())) {
			response.addHeader("Access-Control-Allow-Methods", allowMethod);
			response.addHeader("Access-Control-Allow-Headers", allowHeaders);
			// 86400 seconds caches the preflight result for one day.
			response.addHeader("Access-Control-Max-Age", "86400"); 
		}else {
			response.addHeader("Access-Control-Expose-Headers", allowHeaders);
		}
	}

}
