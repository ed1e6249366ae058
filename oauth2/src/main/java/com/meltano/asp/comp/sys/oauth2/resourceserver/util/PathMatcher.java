package com.meltano.asp.comp.sys.oauth2.resourceserver.util;

/**
 * 路径匹配接口，直接使用spring-core的定义
 */
public interface PathMatcher extends org.springframework.util.PathMatcher {
}
