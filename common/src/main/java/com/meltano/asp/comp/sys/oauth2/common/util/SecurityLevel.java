package com.meltano.asp.comp.sys.oauth2.common.util;

/*
 * 		密码安全模式
 * 		复杂度策略
 * 		0:普通 2:高 
 */
public interface SecurityLevel {
	/**
	 * Codes are strings, so compare with equals; no "1" level is defined here.
	 */
	String NORMAL = "0";
	String HIGH   = "2"; 
}
