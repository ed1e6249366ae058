/*
 * Exercises the static CredentialConfiguration through its three init entry points: init4AS for
 * the authorization-server side, routeinit for the route side and init for the client side. Each
 * test feeds them MockFilterConfig parameters and reads the result back through the getters.
 * Because the configuration is static, every test re-initializes it before asserting. The pairing
 * test also shows how getAuthorizationServerUrl picks a server and client address from the host of
 * the incoming request.
 */
package com.meltano.asp.comp.sys.oauth2.common;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;

public class CredentialConfigurationTest {

	/** 成对的参数名和值 */
	public static MockFilterConfig config(String... params) {
		MockFilterConfig config = new MockFilterConfig();
		for (int i = 0; i < params.length; i += 2) {
			config.addInitParameter(params[i], params[i + 1]);
		}
		return config;
	}

	private static Map<String, String> addressesFor(String requestUrl) {
		String[] parts = requestUrl.split("/", 4);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/" + parts[3]);
		request.setServerName(parts[2]);
		return CredentialConfiguration.getAuthorizationServerUrl(request);
	}

	@Test
	public void init4ASReadsTheAuthorizationServerSide() {
		// Of "JOBS,NAME, TENANTS" only JOBS ends up in the set, and debugMode written in upper
		// case as "TRUE" still turns debug mode on.
		CredentialConfiguration.init4AS(config("clientId", "as-client", "clientSecret", "s", "relatedClientId", "rel",
				"credentialFields", "JOBS,NAME, TENANTS", "authorizationMode", "ROLES", "debugMode", "TRUE"));
		assertEquals("as-client", CredentialConfiguration.getClientId());
		assertEquals("rel", CredentialConfiguration.getRelatedClientId());
		assertEquals(EnumSet.of(CredentialField.JOBS), CredentialConfiguration.getCredentialFields());
		assertEquals(AuthorizationMode.ROLES, CredentialConfiguration.getAuthorizationMode());
		assertTrue(CredentialConfiguration.isDebugMode());
		// Saved so the next init4AS, which configures no route token, can be shown to produce a
		// different one.
		String routeToken = CredentialConfiguration.getRouteToken();

		CredentialConfiguration.init4AS(config("credentialFields", "TENANTS"));
		// 未配置路由令牌时用随机值，不是固定的可猜测值
		assertNotEquals(routeToken, CredentialConfiguration.getRouteToken());
		// The set now holds JOBS from the earlier call as well as TENANTS, so credential fields
		// build up across init4AS calls instead of being replaced.
		assertEquals(EnumSet.of(CredentialField.JOBS, CredentialField.TENANTS), CredentialConfiguration.getCredentialFields());
		// With no authorizationMode given the mode is ORGS, and a value that names no mode throws
		// IllegalArgumentException.
		assertEquals(AuthorizationMode.ORGS, CredentialConfiguration.getAuthorizationMode());
		assertThrows(IllegalArgumentException.class, () -> CredentialConfiguration.init4AS(config("authorizationMode", "USERS")));
	}

	@Test
	public void routeinitReadsTheRouteSide() {
		// tokenVerificationEndurance is read on the route side too.
		CredentialConfiguration.routeinit(config("apiGatewayUrl", "http://gateway", "apiKey", "key", "enableResourceAuthorization", "true",
				"anonUrl", "/route/open;;", "tokenVerificationEndurance", "30"));
		assertEquals("http://gateway", CredentialConfiguration.getApiGateWayUrl());
		assertEquals("key", CredentialConfiguration.getApiKey());
		assertTrue(CredentialConfiguration.isResourceAuthorizationEnabled());
		assertEquals(30, CredentialConfiguration.getTokenVerificationEndurance());
		// The anonymous set contains the configured "/route/open" plus swagger.json and
		// swagger/index.html, which are present without being configured.
		assertTrue(CredentialConfiguration.getAnonUrlSet().containsAll(Arrays.asList("/route/open", "swagger.json", "swagger/index.html")));
		// With no key configured, the JWT public key location defaults to this classpath resource.
		assertEquals("classpath:/auth_public_key.pem", CredentialConfiguration.getJWTPublicKey());
	}

	@Test
	public void initTrimsServerUrlsAndFallsBackToThePublicOne() {
		CredentialConfiguration.init(config("authrizationServerUrl", " http://as/ ", "clientUrl", "http://app"));
		assertEquals("http://as", CredentialConfiguration.getAuthorizationServerUrl());
		assertEquals("http://as", CredentialConfiguration.getAuthorizationServerInnerUrl());
		assertEquals("code", CredentialConfiguration.getResponseType());
		assertEquals(Collections.emptyList(), CredentialConfiguration.getExpandCredentialFields());

		CredentialConfiguration.init(config("authrizationServerUrl", "http://as", "authrizationServerInnerUrl", "http://inner/",
				"responseType", "token", "expandCredentialFields", "email, mobile,,"));
		assertEquals("http://inner", CredentialConfiguration.getAuthorizationServerInnerUrl());
		assertEquals("token", CredentialConfiguration.getResponseType());
		assertEquals(Arrays.asList("email", "mobile"), CredentialConfiguration.getExpandCredentialFields());

		// Without authrizationServerUrl, init throws NullPointerException, so that parameter has
		// to be present.
		assertThrows(NullPointerException.class, () -> CredentialConfiguration.init(config("clientUrl", "http://app")));
	}

	@Test
	public void pairedAddressesArePickedFromTheRequestUrl() {
		// Server and client URLs are paired by position in their comma-separated lists. Requests
		// for the routeUrl host resolve as if they came from routeClientUrl.
		CredentialConfiguration.init(config("authrizationServerUrl", "http://as1,http://as2", "clientUrl", "http://app1,http://app2",
				"routeUrl", "gateway.example", "routeClientUrl", "http://app2"));
		Map<String, String> second = addressesFor("http://app2/page");
		assertEquals("http://as2", second.get("realserverUrl"));
		assertEquals("http://app2", second.get("realclientUrl"));
		assertEquals("http://as1", addressesFor("http://app1/page").get("realserverUrl"));
		assertEquals("http://as2", addressesFor("http://gateway.example/page").get("realserverUrl"));
		// A host that matches neither a client URL nor the route URL makes the lookup throw
		// NullPointerException.
		assertThrows(NullPointerException.class, () -> addressesFor("http://elsewhere/page"));

		CredentialConfiguration.init(config("authrizationServerUrl", "http://as1,http://as2", "clientUrl", "http://app1"));
		// With two server URLs but only one client URL, even the listed client app1 fails, so the
		// two lists are expected to pair up one to one.
		assertThrows(NullPointerException.class, () -> addressesFor("http://app1/page"));
	}

	@Test
	public void toleranceIsNeverNegative() {
		// init reads the tolerance as well. Negative or non-numeric values become 0, so the
		// tolerance never drops below zero.
		CredentialConfiguration.init(config("authrizationServerUrl", "http://as", "tokenVerificationEndurance", "30"));
		assertEquals(30, CredentialConfiguration.getTokenVerificationEndurance());
		CredentialConfiguration.init(config("authrizationServerUrl", "http://as", "tokenVerificationEndurance", "-5"));
		assertEquals(0, CredentialConfiguration.getTokenVerificationEndurance());
		CredentialConfiguration.init(config("authrizationServerUrl", "http://as", "tokenVerificationEndurance", "abc"));
		assertEquals(0, CredentialConfiguration.getTokenVerificationEndurance());
	}
}
