/*
 * HTTP methods a UrlResource can be bound to, parsed from the gateway's method strings.
 */
package com.meltano.asp.comp.sys.oauth2.resourceserver.util;

/**
 * HTTP请求方法
 */
public enum RequestMethod {
	GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE
}
