/*
 * Runs the resource-server filter on API requests that carry tokens from the local authorization
 * server. Valid bearer or cookie tokens reach the application with the signed-in user. Missing,
 * forged, expired or malformed ones get an error status and a JSON body instead.
 */
package com.meltano.asp.comp.sys.oauth2.resourceserver.filter;

import static com.meltano.asp.comp.sys.oauth2.Fixture.*;
import static org.junit.Assert.*;

import com.meltano.asp.comp.sys.oauth2.Fixture.Exchange;
import com.meltano.asp.comp.sys.oauth2.common.CredentialStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class C2ResourceServerFilterTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		start();
	}

	private static MockHttpServletRequest bearer(String token) {
		MockHttpServletRequest request = request("GET", "/api/whoami");
		request.addHeader("Authorization", "Bearer " + token);
		return request;
	}

	@Test
	public void bearerOrCookieTokenReachesTheApi() throws Exception {
		String token = login("bob").getAccessToken();
		Exchange byHeader = run(api, bearer(token));
		assertTrue(byHeader.reached);
		assertEquals("bob", byHeader.subject.get("name"));
		// Once the request is done the current credential is cleared, so nothing carries over to
		// the next request.
		assertNull(CredentialStore.getCurrCredential());
		// The same token in the C2AT cookie works too, and bob's id is u1002.
		assertEquals("u1002", run(api, request("GET", "/api/whoami", at(token))).subject.getId());
		// An image path under /api reaches the application with no token at all.
		assertTrue(run(api, request("GET", "/api/logo.png")).reached);
	}

	@Test
	public void missingOrFailingTokensAreRefused() throws Exception {
		Exchange none = run(api, request("GET", "/api/whoami"));
		assertFalse(none.reached);
		assertEquals(401, none.response.getStatus());
		assertEquals("外部调用没有有效的凭证信息", none.json().getString("errorDescription"));
		// enableTamAuthorization turns the missing-token answer into 402. debugMode lets the
		// request through with a mock user.
		withConfig(() -> assertEquals(402, run(api, request("GET", "/api/whoami")).response.getStatus()), "enableTamAuthorization", "true");
		withConfig(() -> assertEquals("__mock_user_id", run(api, request("GET", "/api/whoami")).subject.getId()), "debugMode", "true");

		// A token signed with the unknown key, or one expired beyond the tolerance, is answered
		// with 403.
		Exchange forged = run(api, bearer(claims().sign(otherKey)));
		assertFalse(forged.reached);
		assertEquals(403, forged.response.getStatus());
		assertEquals(403, run(api, bearer(sign(claims().withExpiresAt(in(-120))))).response.getStatus());
		// 载荷不是JSON（"a<b>c"）的令牌：校验信息原样带出的内容经过HTML转义
		assertTrue(run(api, bearer("eyJhbGciOiJSUzI1NiJ9.YTxiPmM.x")).response.getContentAsString().contains("a&lt;b&gt;c"));
		// 尚未生效的令牌视为凭证超时
		Exchange early = run(api, bearer(sign(claims().withNotBefore(in(120)))));
		assertEquals(401, early.response.getStatus());
		assertEquals("凭证超时", early.json().getString("errorDescription"));
	}
}
