/*
 * Answers identity questions for the sign-on flow from the credential stored on the current thread
 * by CredentialStore. The subject is that credential's user, and authentication means only that a
 * credential is present. Local login and logout are not offered, so every login and logout method
 * throws UnsupportedOperationException.
 */
package com.meltano.asp.comp.sys.oauth2.common.provider;

import com.meltano.asp.comp.sys.oauth2.common.Credential;
import com.meltano.asp.comp.sys.oauth2.common.CredentialStore;
import com.meltano.c2.sysmgr.AuthenticationProvider;
import com.meltano.c2.sysmgr.AuthenticationToken;
import com.meltano.c2.sysmgr.User;
import com.meltano.c2.sysmgr.exception.AuthenticationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 常规流程下，SSO版本提供SSO登录功能
 * */
public class SSOAuthenticationProvider implements AuthenticationProvider {
	private static Logger logger = LoggerFactory.getLogger(SSOAuthenticationProvider.class);
	
	@Override
	public User getSubject() {
		// No stored credential means nobody is signed in on this thread, so there is no subject.
		Credential cr = CredentialStore.getCurrCredential();
		if(cr == null) {
			return null;
		}
		// Any failure while resolving the user is logged and turned into null, so callers see "no
		// subject" rather than an exception.
		try {
			return cr.getUserInfo();
		} catch (Exception e) {
			logger.error("获取当前用户身份时发生了错误", e);
			return null;
		}
	}

	@Override
	public boolean isAuthenticated() {
		// The credential is only checked for presence here; it is not introspected or checked for
		// expiry.
		if(CredentialStore.getCurrCredential() != null) {
			return true;
		}
		return false;
	}

	/**
	 * SSO版本不需要提供登录功能
	 * */
	@Override
	public boolean login(AuthenticationToken token) throws AuthenticationException {
		throw new UnsupportedOperationException("SSO版本不需要提供登录功能");
	}

	/**
	 * SSO版本不需要提供登录功能
	 * */
	@Override
	public User login(String username, String password) throws AuthenticationException {
		throw new UnsupportedOperationException("SSO版本不需要提供登录功能");
	}

	/**
	 * SSO版本不需要提供登录功能
	 * */
	@Override
	public String loginToRedirectUri(String username, String password) throws AuthenticationException {
		throw new UnsupportedOperationException("SSO版本不需要提供登录功能");
	}

	/**
	 * SSO版本不需要提供登出功能
	 * */
	@Override
	public String logout() {
		throw new UnsupportedOperationException("SSO版本不需要提供登出功能");
	}
}
