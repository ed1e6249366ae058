package com.meltano.asp.comp.sys.oauth2.resourceserver.util;

/**
 * 请求路径解析，直接使用spring-web的实现
 */
public class UrlPathHelper extends org.springframework.web.util.UrlPathHelper {
}
