package com.meltano.asp.comp.sys.oauth2.common.util;

/**
 * 字符串工具类，直接使用commons-lang3的实现
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
