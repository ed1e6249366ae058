/*
 * Drives CORSUtil.addCORSHeaders with preflight and plain requests under different allowOrigins
 * settings of the static CredentialConfiguration, and checks which CORS headers each case
 * receives.
 */
package com.meltano.asp.comp.sys.oauth2.common.util;

import static com.meltano.asp.comp.sys.oauth2.common.CredentialConfigurationTest.config;
import static org.junit.Assert.*;

import com.meltano.asp.comp.sys.oauth2.common.CredentialConfiguration;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CORSUtilTest {

	/**
	 * Every request asks for DELETE and X-Trace in its request-method and request-headers headers,
	 * so echoed values can be recognized. A null origin sends no Origin header at all.
	 */
	private static MockHttpServletResponse cors(String method, String origin) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/api");
		if (origin != null) {
			request.addHeader("Origin", origin);
		}
		request.addHeader("Access-Control-Request-Method", "DELETE");
		request.addHeader("Access-Control-Request-Headers", "X-Trace");
		MockHttpServletResponse response = new MockHttpServletResponse();
		CORSUtil.addCORSHeaders(request, response);
		return response;
	}

	/** "*"一旦配置就不会取消，所以先检查精确匹配 */
	@Test
	public void allowedOriginsThenAll() {
		CredentialConfiguration.init(config("authrizationServerUrl", "http://as", "allowOrigins", "http://a.example"));
		// An OPTIONS request from a listed origin gets that origin echoed back, credentials
		// allowed, the requested method and headers echoed, and a max age of 86400 seconds, which
		// is one day.
		MockHttpServletResponse preflight = cors("OPTIONS", "http://a.example");
		assertEquals("http://a.example", preflight.getHeader("Access-Control-Allow-Origin"));
		assertEquals("true", preflight.getHeader("Access-Control-Allow-Credentials"));
		assertEquals("DELETE", preflight.getHeader("Access-Control-Allow-Methods"));
		assertEquals("X-Trace", preflight.getHeader("Access-Control-Allow-Headers"));
		assertEquals("86400", preflight.getHeader("Access-Control-Max-Age"));

		// A non-OPTIONS request gets no Allow-Methods header, but the requested headers come back
		// as Expose-Headers.
		MockHttpServletResponse plain = cors("GET", "http://a.example");
		assertEquals("X-Trace", plain.getHeader("Access-Control-Expose-Headers"));
		assertNull(plain.getHeader("Access-Control-Allow-Methods"));

		// An origin that is not listed, or a request with no Origin header, leaves the response
		// with no headers at all.
		assertTrue(cors("GET", "http://b.example").getHeaderNames().isEmpty());
		assertTrue(cors("GET", null).getHeaderNames().isEmpty());

		// " * " is trimmed and then accepts any origin. The response echoes the request's own
		// origin rather than a literal "*".
		CredentialConfiguration.init(config("authrizationServerUrl", "http://as", "allowOrigins", " * "));
		assertEquals("http://b.example", cors("GET", "http://b.example").getHeader("Access-Control-Allow-Origin"));
	}
}
