/*
 * Tests the SSOUtils instance from getOAuth2SSOService: which requests count as anonymous, and how
 * the authorize and logout redirect URLs are built from the static configuration.
 */
package com.meltano.asp.comp.sys.oauth2.common.util;

import static com.meltano.asp.comp.sys.oauth2.common.CredentialConfigurationTest.config;
import static org.junit.Assert.*;

import com.meltano.asp.comp.sys.oauth2.common.CredentialConfiguration;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class SSOUtilsTest {

	private final SSOUtils utils = SSOUtils.getOAuth2SSOService();

	@Test
	public void staticResourcesAndAnonymousPatterns() {
		CredentialConfiguration.init(config("authrizationServerUrl", "http://as", "anonUrl", "/public/**;open"));
		// A GET for a .css file counts as anonymous, as do the root path and any OPTIONS request.
		// A POST to the same file, or a GET for a .pdf, does not count, so the static-resource
		// rule depends on both method and extension.
		assertTrue(utils.isAnonUrl(new MockHttpServletRequest("GET", "/app/site.css"), "/app/site.css"));
		assertTrue(utils.isAnonUrl(new MockHttpServletRequest("GET", "/"), "/"));
		assertFalse(utils.isAnonUrl(new MockHttpServletRequest("POST", "/app/site.css"), "/app/site.css"));
		assertFalse(utils.isAnonUrl(new MockHttpServletRequest("GET", "/app/report.pdf"), "/app/report.pdf"));
		assertTrue(utils.isAnonUrl(new MockHttpServletRequest("OPTIONS", "/app/data"), "/app/data"));
		assertTrue(utils.isAnonUrlByConfig("/ctx/public/a/b"));
		assertTrue(utils.isAnonUrlByConfig("/a/open"));
		assertFalse(utils.isAnonUrlByConfig("/a/opener"));
		assertFalse(utils.isAnonUrlByConfig(""));
	}

	@Test
	public void loginAndLogoutUrls() {
		CredentialConfiguration.init(config("authrizationServerUrl", "/auth", "clientUrl", "http://app", "clientId", "c", "scopes", "read"));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/page");
		assertEquals("http://app/auth/oauth2/authorize?client_id=c&response_type=code&scope=read&redirect_uri=http://app/oauth2-login",
				utils.caculateRedirectLoginUrl(request));
		assertEquals("http://app/auth/oauth2/logout?client_id=c&response_type=code&redirect_uri=http://app/oauth2-logout",
				utils.caculateRedirectLogoutUrl(request));
		// When thirdpartAuthorizationLogoutUrl is set, the logout URL's redirect_uri is that
		// address instead of the client's own /oauth2-logout.
		CredentialConfiguration.init(config("authrizationServerUrl", "http://as", "clientUrl", "http://app", "clientId", "c",
				"thirdpartAuthorizationLogoutUrl", "http://sso.other/logout"));
		assertEquals("http://as/oauth2/logout?client_id=c&response_type=code&redirect_uri=http://sso.other/logout",
				utils.caculateRedirectLogoutUrl(request));
	}
}
