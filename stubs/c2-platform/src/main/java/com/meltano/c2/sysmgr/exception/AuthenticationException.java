package com.meltano.c2.sysmgr.exception;

/**
 * 替身：C2平台sysmgr的认证异常。
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
