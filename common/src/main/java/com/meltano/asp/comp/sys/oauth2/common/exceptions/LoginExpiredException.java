/*
 * Checked exception, message only, meaning the login is stale and must be repeated.
 */
package com.meltano.asp.comp.sys.oauth2.common.exceptions;

/**
 * 登录信息失效，需要重新登录
 */
public class LoginExpiredException extends Exception{

	public LoginExpiredException(String message) {
		super(message);
	}

}
