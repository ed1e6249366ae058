/*
 * Reads, writes and removes servlet cookies. Each written cookie is scoped to the request's
 * context path, or "/" when that path is empty, and removal computes the path the same way, so it
 * targets the cookie that setCookie wrote.
 */
package com.meltano.asp.comp.sys.oauth2.common.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie工具类，Cookie的路径为应用上下文路径（为空时为/）
 */
public class CookieUtil {

	/**
	 * 读取Cookie的值，没有时返回null
	 */
	public static String getCookieByName(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		// getCookies returns null when the request carries no cookies, so that case returns null
		// just like an unknown name.
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			if (name.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

	/**
	 * 写入Cookie，maxAge为-1时随浏览器会话失效
	 */
	public static void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		String path = request.getContextPath();
		// An application mounted at the root has an empty context path; "/" makes its cookie
		// visible to the whole site.
		cookie.setPath(StringUtils.isEmpty(path) ? "/" : path);
		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}

	/**
	 * 删除Cookie
	 */
	public static void removeCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		// A max age of zero tells the browser to discard the cookie at once, and the null value
		// leaves nothing behind.
		setCookie(request, response, name, null, 0);
	}
}
