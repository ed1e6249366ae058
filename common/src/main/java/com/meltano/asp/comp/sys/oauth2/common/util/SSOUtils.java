/*
 * Builds OAuth2 authorize and logout redirect URLs from CredentialConfiguration and decides which
 * paths skip login: a preflight OPTIONS, a GET of a static file, or a match with a configured
 * anonymous pattern. Pattern, login-callback and logout-callback checks share one path matcher,
 * each pattern first widened by caculateUrl. The single instance holds no state.
 */
package com.meltano.asp.comp.sys.oauth2.common.util;

import com.meltano.asp.comp.sys.oauth2.common.CredentialConfiguration;
import com.meltano.asp.comp.sys.oauth2.common.spi.AnnoUrlValidator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class SSOUtils {

	private static SSOUtils oAuth2SSOService;

	private SSOUtils() {
	}

	/**
	 * Lazily creates the one instance; synchronized so concurrent first calls do not build two.
	 */
	public synchronized static SSOUtils getOAuth2SSOService() {
		if (oAuth2SSOService == null) {
			oAuth2SSOService = new SSOUtils();
		}
		return oAuth2SSOService;
	}

	// 计算单点登录链接
	public String caculateRedirectLoginUrl(HttpServletRequest request) {
		StringBuffer url = new StringBuffer();
		Map<String, String> realUrl = CredentialConfiguration.getAuthorizationServerUrl(request);
		String serverUrl = realUrl.get("realserverUrl");
		String clientUrl = realUrl.get("realclientUrl");
		// A server URL starting with / is relative to the client URL, e.g. client C and server /S
		// give C/S/oauth2/authorize; realserverUrl must be present.
		if(serverUrl.startsWith("/")) {
			serverUrl = clientUrl+serverUrl;
		}
		url.append(serverUrl);
		url.append("/oauth2/authorize");
		url.append("?client_id=");
		url.append(CredentialConfiguration.getClientId());
		// response_type
		url.append("&response_type=");
		url.append(CredentialConfiguration.getResponseType());
		// scope
		String scopes = CredentialConfiguration.getScopes();
		// The scope parameter is omitted when no non-blank scopes are configured.
		if (scopes != null && !scopes.trim().equals("")) {
			url.append("&scope=" + scopes);
		}
		// 回调地址
		url.append("&redirect_uri=");
		// The callback is clientUrl/oauth2-login, the same path isRedirectLoginUrl recognizes.
		url.append(clientUrl);
		url.append("/oauth2-login");
		return url.toString();
	}

	// 计算单点登出链接
	public String caculateRedirectLogoutUrl(HttpServletRequest request) {
		StringBuffer url = new StringBuffer();
		Map<String,String> realUrl = CredentialConfiguration.getAuthorizationServerUrl(request);
		String serverUrl = realUrl.get("realserverUrl");
		String clientUrl = realUrl.get("realclientUrl");
		String thirdpartAuthorizationLogoutUrl = realUrl.get("thirdpartAuthorizationLogoutUrl");
		if(serverUrl.startsWith("/")) {
			serverUrl = clientUrl+serverUrl;
		}
		url.append(serverUrl);
		url.append("/oauth2/logout");
		// client_id
		url.append("?client_id=");
		url.append(CredentialConfiguration.getClientId());

		// response_type
		// response_type=token or response_type=code
		url.append("&response_type=code");

		// 回调地址
		url.append("&redirect_uri=");
		// A configured third-party logout URL replaces the default clientUrl/oauth2-logout
		// callback, which isRedirectLogoutUrl recognizes.
		if(!StringUtils.isEmpty(thirdpartAuthorizationLogoutUrl)) {
			url.append(thirdpartAuthorizationLogoutUrl);
		}else {
			url.append(clientUrl);
			url.append("/oauth2-logout");
		}
		return url.toString();
	}

	public boolean isAnonUrl(HttpServletRequest request, String url) {
		if (isAnonUrlByStaticRes(request,url) || isAnonUrlByConfig(url)) {
			return true;
		}
		return false;
	}
	
	public boolean isAnonUrlByStaticRes(HttpServletRequest request, String url) {
		String httpMethod = request.getMethod();
		// Every OPTIONS request passes so CORS preflights never need a login; GET is let through
		// only for static file paths.
		if ("OPTIONS".equals(httpMethod)) {
			return true;
		} else if ("GET".equals(httpMethod)&&isStaticResources(url)) {
			return true;
		}
		return false;
	}
	
	public boolean isAnonUrlByConfig(String url) {
		// Null or blank paths are never anonymous; otherwise the first configured pattern that
		// matches wins.
		if (url == null || url.trim().equals("")) {
			return false;
		}
		final Set<String> anonUrlSet = CredentialConfiguration.getAnonUrlSet();
		for (String anonUrl : anonUrlSet) {
			if (sf_PATHMATCHER.match(caculateUrl(anonUrl), url)) {
				return true;
			}
		}
		return false;
	}

	private static final AntPathMatcher sf_PATHMATCHER = new AntPathMatcher();
	private static Set<String> staticExtensions = new HashSet<String>();
	static {
		staticExtensions.add("html");
		staticExtensions.add("js");
		staticExtensions.add("css");
		staticExtensions.add("ico");
		staticExtensions.add("png");
		staticExtensions.add("jpg");
		staticExtensions.add("woff");
		staticExtensions.add("woff2");
		staticExtensions.add("ttf");
		staticExtensions.add("svg");
		staticExtensions.add("otf");
		staticExtensions.add("eot");
		staticExtensions.add("gif");
		staticExtensions.add("js.map");
	}

	public boolean isStaticResources(String url) {
		if ("/".equals(url)) {
			return true;
		}
		if (url.contains(".")) {
			int index = url.lastIndexOf(".");
			if(index != url.length()) {
				String  extension = url.substring(index+1);
				// Tries the last extension, then the last two, e.g. /a/b.js.map gives map, absent,
				// then js.map, present; matching is exact, so JS or js?v=1 fail.
				return staticExtensions.contains(extension) || staticExtensions.contains(url.substring(url.lastIndexOf(".", index - 1) + 1));
			}
		}
		return false;
	}

	public boolean isRedirectLoginUrl(String url) {
		if (url == null || url.trim().equals("")) {
			return false;
		}
		return sf_PATHMATCHER.match(caculateUrl("/oauth2-login"), url);
	}

	public boolean isRedirectLogoutUrl(String url) {
		if (url == null || url.trim().equals("")) {
			return false;
		}
		return sf_PATHMATCHER.match(caculateUrl("/oauth2-logout"), url);
	}
	
	private String caculateUrl(String url) {
		if (url != null && !url.trim().equals("")) {
			url=(url.startsWith("/") ? "/**" : "/**/")+url;
		}
		return url;
	}
	
	public boolean isAnonUrlBySpi(HttpServletRequest httpRequest,String currentURL){
		// Providers are loaded anew on every call; the loop stops at the first validator returning
		// true, and no providers gives false.
		ServiceLoader<AnnoUrlValidator> serviceLoader = ServiceLoader.load(AnnoUrlValidator.class);
		Iterator<AnnoUrlValidator> iterator = serviceLoader.iterator();//内部调用loader的ClassLoader类加载
		boolean result = false;
		while(iterator.hasNext()){
			AnnoUrlValidator validator = iterator.next();
			result = validator.isAnnoUrl(httpRequest,currentURL);
			if(result) {
				break;
			}
		}
		return result;
	}

}
