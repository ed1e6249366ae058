package com.meltano.c2.sysmgr;

import com.meltano.c2.sysmgr.exception.AuthenticationException;

/**
 * 替身：C2平台sysmgr的认证提供者接口（SSOAuthenticationProvider实现的六个方法）。
 */
public interface AuthenticationProvider {

	public User getSubject();

	public boolean isAuthenticated();

	public boolean login(AuthenticationToken token) throws AuthenticationException;

	public User login(String username, String password) throws AuthenticationException;

	public String loginToRedirectUri(String username, String password) throws AuthenticationException;

	public String logout();
}
