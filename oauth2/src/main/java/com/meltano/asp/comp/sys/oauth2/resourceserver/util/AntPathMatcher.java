package com.meltano.asp.comp.sys.oauth2.resourceserver.util;

/**
 * Ant风格路径匹配，直接使用spring-core的实现
 */
public class AntPathMatcher extends org.springframework.util.AntPathMatcher implements PathMatcher {
}
