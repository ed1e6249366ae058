/*
 * Checks where DefaultSpi's success handler redirects after sign-in, driven by the backUrl
 * parameter of a request to /ctx/oauth2-login on host app.
 */
package com.meltano.asp.comp.sys.oauth2.common.spi;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class DefaultSpiTest {

	private static String afterSignIn(int port, String backUrl) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ctx/oauth2-login");
		request.setServerName("app");
		request.setServerPort(port);
		request.setContextPath("/ctx");
		if (backUrl != null) {
			request.addParameter("backUrl", backUrl);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new DefaultSpi().onAuthenticateSuccessHandler(request, response, null, null);
		return response.getRedirectedUrl();
	}

	@Test
	public void redirectsToTheBackUrl() throws Exception {
		// Port 8080 shows up in the redirect while port 80 is left out. A missing or empty backUrl
		// leads to the context root.
		assertEquals("http://app:8080/ctx/", afterSignIn(8080, null));
		assertEquals("http://app/ctx/", afterSignIn(80, ""));
		// A relative backUrl is joined to the context path and its query is re-encoded: the space
		// becomes "+", "/" becomes "%2F", and a bare "flag" gets an empty value.
		assertEquals("http://app:8080/ctx/page?q=a+b%2Fc&flag=", afterSignIn(8080, "/page?q=a b/c&flag"));
		assertEquals("http://app:8080/ctx/p?x=1", afterSignIn(8080, "http://app:8080/ctx/p?x=1"));
		// An absolute backUrl on the same origin is kept as given, while one on another host is
		// replaced by the context root.
		assertEquals("http://app:8080/ctx/", afterSignIn(8080, "https://other.example/p?x=1"));
	}
}
