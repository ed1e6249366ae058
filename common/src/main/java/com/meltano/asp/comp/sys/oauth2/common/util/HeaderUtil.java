/*
 * Classifies requests by the X-Requested-With header value, telling browser AJAX calls from
 * gateway API calls.
 */
package com.meltano.asp.comp.sys.oauth2.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Header工具类
 * 
 */
public class HeaderUtil {
	//AJAX请求Header
	public static final String AJAX_HEADER_KEY = "X-Requested-With";
	public static final String AJAX_HEADER_VALUE = "XMLHttpRequest";
	//SERVICE请求Header
	public static final String API_HEADER_VALUE = "APIGateway";
	public static final String API_TOKEN_HEADER_KEY = "X-API-TOKEN";
	
	//是否为Ajax请求
	public static boolean isAJAXRequest(HttpServletRequest request) {
		String value = request.getHeader(AJAX_HEADER_KEY);
		return AJAX_HEADER_VALUE.equals(value);
	}
	
	//是否为API请求
	public static boolean isAPIRequest(HttpServletRequest request) {
		// Reads the same X-Requested-With header as the AJAX check, so a request is at most one of
		// the two; a missing header gives false.
		String value = request.getHeader(AJAX_HEADER_KEY);
		return API_HEADER_VALUE.equals(value);
	}

}
