/*
 * Drives requests through the fixture's sso and api filters and checks status codes, headers,
 * cookies, JSON bodies, the resolved user and standard error output. The tests cover sign-in
 * redirects, the login callback and its failures, token renewal and clock tolerance, the /ws,
 * /oauth2 and /sso endpoints, anonymous paths, gateway resource checks, operation logging and
 * CORS. Each test builds its requests with the fixture's request, ajax and at helpers and runs
 * them with run, which returns an Exchange. Cases that depend on a setting run inside withConfig,
 * with the key and value named after the block.
 */
package com.meltano.asp.comp.sys.oauth2.sso.client.filter;

import static com.meltano.asp.comp.sys.oauth2.Fixture.*;
import static org.junit.Assert.*;

import com.meltano.asp.comp.sys.oauth2.Fixture.Exchange;
import com.meltano.asp.comp.sys.oauth2.OAuth2Credential;
import com.meltano.asp.comp.sys.oauth2.OAuth2CredentialFactory;
import com.meltano.asp.comp.sys.oauth2.common.CredentialStore;
import com.meltano.asp.comp.sys.oauth2.common.spi.AnnoUrlValidator;
import com.meltano.c2.sysmgr.User;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class OAuth2SSOFilterTest {

	/**
	 * JUnit runs this once before any test, so every test shares what start() sets up.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception {
		start();
	}

	/**
	 * The redirect_uri is appended unencoded, so redirect and refresh assertions built from this
	 * must match the filter's output character for character.
	 */
	private static String loginUrl() {
		return server + "/oauth2/authorize?client_id=example-app&response_type=code&redirect_uri=" + CLIENT_URL + "/oauth2-login";
	}

	/**
	 * Arguments are flattened name/value pairs, so ("code", c, "backUrl", "/app/whoami") adds two
	 * parameters. With no arguments the callback carries no parameters, and an odd count throws at
	 * params[i + 1].
	 */
	private static MockHttpServletRequest loginCallback(String... params) {
		MockHttpServletRequest request = request("GET", "/oauth2-login");
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	@Test
	public void signInRedirectForBrowserAndJsonForAjax() throws Exception {
		MockHttpServletRequest browser = request("GET", "/app/whoami");
		browser.setQueryString("tab=1");
		Exchange redirected = run(sso, browser);
		assertFalse(redirected.reached);
		assertEquals(307, redirected.response.getStatus());
		// The back URL keeps its query and is encoded, so /app/whoami?tab=1 is appended as
		// %2Fapp%2Fwhoami%3Ftab%3D1.
		assertEquals(loginUrl() + "?backUrl=" + URLEncoder.encode("/app/whoami?tab=1", "utf-8"), redirected.response.getHeader("Location"));

		// An AJAX request gets no redirect: it is answered with 401, the nologin and loginurl
		// headers, and a JSON errorType.
		Exchange ajax = run(sso, ajax("/app/whoami"));
		assertEquals(401, ajax.response.getStatus());
		assertEquals("c2login", ajax.response.getHeader("nologin"));
		assertEquals(loginUrl(), ajax.response.getHeader("loginurl"));
		assertEquals("login_expired", ajax.json().getString("errorType"));
		MockHttpServletRequest api = request("GET", "/app/whoami");
		api.addHeader("X-Requested-With", "APIGateway");
		assertEquals(401, run(sso, api).response.getStatus());
		// With enableTamAuthorization set to true, the same AJAX request gets 402 instead of 401.
		withConfig(() -> assertEquals(402, run(sso, ajax("/app/whoami")).response.getStatus()), "enableTamAuthorization", "true");
	}

	@Test
	public void loginCallbackSetsCookiesAndGoesBack() throws Exception {
		Exchange exchange = run(sso, loginCallback("code", code("alice"), "backUrl", "/app/whoami"));
		assertEquals("http://localhost/app/whoami", exchange.response.getRedirectedUrl());
		Cookie accessToken = exchange.response.getCookie("C2AT");
		// A max age of -1 makes C2AT a browser-session cookie, and its value resolves through the
		// credential factory to alice.
		assertEquals(-1, accessToken.getMaxAge());
		assertEquals("alice", OAuth2CredentialFactory.getCredentialByAccessToken(accessToken.getValue(), false).getUserInfo().get("name"));
		// 安全级别为0时refresh token的Cookie随令牌过期，否则随浏览器会话失效
		assertTrue(exchange.response.getCookie("C2RT").getMaxAge() > 8 * 3600 - 10);
		// The bound above is 8 * 3600 - 10 = 28790 seconds, which leaves 10 seconds of slack for
		// elapsed time. Bob's C2RT instead ends with the browser session.
		assertEquals(-1, run(sso, loginCallback("code", code("bob"))).response.getCookie("C2RT").getMaxAge());
	}

	@Test
	public void loginCallbackErrorsGive403() throws Exception {
		// The error message is HTML-escaped, so <拒绝> becomes &lt;拒绝&gt;. Only access_denied adds a
		// refresh to the server's logout; server_error gets none.
		Exchange denied = run(sso, loginCallback("errorCode", "access_denied", "errorMessage", "<拒绝>"));
		assertEquals(403, denied.response.getStatus());
		assertTrue(denied.response.getContentAsString().startsWith("&lt;拒绝&gt;"));
		assertTrue(denied.response.getHeader("refresh").contains(server + "/oauth2/logout?"));
		assertNull(run(sso, loginCallback("errorCode", "server_error", "errorMessage", "错误")).response.getHeader("refresh"));
		assertEquals(403, run(sso, loginCallback("errorCode", "server_error")).response.getStatus());

		Exchange noCode = run(sso, loginCallback());
		assertEquals(403, noCode.response.getStatus());
		assertEquals("没有授权码", noCode.response.getContentAsString());

		// An unknown code gives 403, a five-second refresh back to the login URL, and no C2AT
		// cookie.
		Exchange badCode = run(sso, loginCallback("code", "bogus"));
		assertEquals(403, badCode.response.getStatus());
		assertEquals("5;url=" + loginUrl(), badCode.response.getHeader("refresh"));
		assertNull(badCode.response.getCookie("C2AT"));

		// Once the server URL points at port 1, even the code any fails, and the refresh waits
		// three seconds and targets logout on that URL.
		withConfig(() -> {
			Exchange unreachable = run(sso, loginCallback("code", "any"));
			assertEquals(403, unreachable.response.getStatus());
			assertTrue(unreachable.response.getHeader("refresh").startsWith("3;url=http://localhost:1/oauth2/logout?"));
		}, "authrizationServerUrl", "http://localhost:1");
	}

	@Test
	public void validCredentialReachesTheApp() throws Exception {
		// The same token is accepted from the C2AT cookie and from an Authorization: Bearer
		// header. The roles value is an array, hence the Object[] cast.
		String token = login("alice").getAccessToken();
		Exchange byCookie = run(sso, request("GET", "/app/whoami", at(token)));
		assertTrue(byCookie.reached);
		assertTrue(byCookie.authenticated);
		assertEquals("alice", byCookie.subject.get("name"));
		assertArrayEquals(new String[] { "manager" }, (Object[]) byCookie.subject.get("roles"));

		MockHttpServletRequest bearer = request("GET", "/app/whoami");
		bearer.addHeader("Authorization", "Bearer " + token);
		assertEquals("u1001", run(sso, bearer).subject.getId());
		assertNull(CredentialStore.getCurrCredential());
	}

	@Test
	public void expiredAccessTokenIsRenewedFromTheRefreshCookie() throws Exception {
		// This token expired 120 seconds ago, beyond the 30-second tolerance, so the filter must
		// renew it from C2RT and set a different C2AT.
		String expired = sign(claims().withExpiresAt(in(-120)));
		Exchange renewed = run(sso, request("GET", "/app/whoami", at(expired), new Cookie("C2RT", login("alice").getRefreshToken())));
		assertTrue(renewed.reached);
		assertNotEquals(expired, renewed.response.getCookie("C2AT").getValue());
		assertEquals("alice", renewed.subject.get("name"));

		// An unknown refresh token cannot renew, so the browser gets a 307 and C2RT is deleted
		// with max age 0.
		Exchange refused = run(sso, request("GET", "/app/whoami", at(expired), new Cookie("C2RT", "unknown")));
		assertEquals(307, refused.response.getStatus());
		assertEquals(0, refused.response.getCookie("C2RT").getMaxAge());
	}

	@Test
	public void tokenVerificationTolerance() throws Exception {
		// 容忍时间（30秒）内过期的令牌仍然有效，不需要刷新
		Exchange tolerated = run(sso, request("GET", "/app/whoami", at(sign(claims().withExpiresAt(in(-10))))));
		assertTrue(tolerated.reached);
		// No C2AT in the answer means the tolerated token was used as is and not renewed.
		assertNull(tolerated.response.getCookie("C2AT"));
		// 生效时间晚于当前时间（超出容忍）说明服务器时间不同步：拒绝
		Exchange early = run(sso, request("GET", "/app/whoami", at(sign(claims().withNotBefore(in(120))))));
		assertEquals(403, early.response.getStatus());
		assertTrue(early.response.getContentAsString().startsWith("凭证校验失败"));
	}

	@Test
	public void refreshTokenEndpointAnswersNewTokens() throws Exception {
		MockHttpServletRequest request = request("GET", "/oauth2/refresh_token");
		request.addParameter("refresh_token", login("alice").getRefreshToken());
		Exchange exchange = run(sso, request);
		JSONObject json = exchange.json();
		assertEquals(exchange.response.getCookie("C2AT").getValue(), json.getString("accessToken"));
		assertEquals(exchange.response.getCookie("C2RT").getValue(), json.getString("refreshToken"));
		// Both expiry values are compared with System.currentTimeMillis, so they are epoch
		// milliseconds, and the refresh token must outlive the access token.
		assertTrue(json.getLong("expires") > System.currentTimeMillis());
		assertTrue(json.getLong("reExpires") > json.getLong("expires"));
		assertEquals(307, run(sso, request("GET", "/oauth2/refresh_token")).response.getStatus());
	}

	@Test
	public void getSubjectAnswersTheUserAfterIntrospection() throws Exception {
		String token = login("alice").getAccessToken();
		JSONObject user = run(sso, request("GET", "/ws/getSubject", at(token))).json();
		assertEquals("Alice", user.getString("realname"));
		assertEquals(token, user.getString("accessToken"));
		// 本地仍在容忍时间内，但授权服务器认为已失效：登录已结束
		Cookie ended = at(sign(claims().withExpiresAt(in(-10))));
		assertEquals(307, run(sso, request("GET", "/ws/getSubject", ended)).response.getStatus());
		// With enableRouteAuthorization true, the same ended token yields alice's JSON instead of
		// the 307.
		withConfig(() -> assertEquals("alice", run(sso, request("GET", "/ws/getSubject", ended)).json().getString("name")),
				"enableRouteAuthorization", "true");
	}

	@Test
	public void wsLogoutAnswersTheServerLogoutUrl() throws Exception {
		assertEquals(server + "/oauth2/logout?client_id=example-app&response_type=code&redirect_uri=" + CLIENT_URL + "/oauth2-logout",
				run(sso, request("GET", "/ws/logout")).json().getString("result"));
	}

	@Test
	public void oauth2LogoutClearsCookiesAndRedirectsToSignIn() throws Exception {
		Exchange exchange = run(sso, request("GET", "/oauth2-logout", at("any")));
		assertEquals(0, exchange.response.getCookie("C2AT").getMaxAge());
		assertEquals(0, exchange.response.getCookie("C2RT").getMaxAge());
		assertEquals(loginUrl(), exchange.response.getRedirectedUrl());

		MockHttpServletRequest error = request("GET", "/oauth2-logout");
		error.addParameter("errorCode", "server_error");
		error.addParameter("errorMessage", "错误");
		assertEquals(403, run(sso, error).response.getStatus());
	}

	/** 由ServiceLoader发现的匿名路径校验器（见META-INF/services） */
	public static class OpenBySpi implements AnnoUrlValidator {
		/**
		 * This matches by plain prefix, so /app/spi-open/page passes below, and so would
		 * /app/spi-openx.
		 */
		@Override
		public boolean isAnnoUrl(HttpServletRequest req, String url) {
			return url.startsWith("/app/spi-open");
		}
	}

	@Test
	public void anonymousUrlsPass() throws Exception {
		// A GET for logo.png or b.js.map passes without a token, but a POST to the same path does
		// not. OPTIONS passes even for /app/whoami.
		assertTrue(run(sso, request("GET", "/app/logo.png")).reached);
		assertTrue(run(sso, request("GET", "/app/a/b.js.map")).reached);
		assertFalse(run(sso, request("POST", "/app/logo.png")).reached);
		assertTrue(run(sso, request("OPTIONS", "/app/whoami")).reached);
		assertTrue(run(sso, request("GET", "/app/spi-open/page")).reached);
		Exchange anonymous = run(sso, request("GET", "/app/public/info"));
		assertTrue(anonymous.reached);
		assertNull(anonymous.subject);
		assertEquals("alice", run(sso, request("GET", "/app/public/info", at(login("alice").getAccessToken()))).subject.get("name"));
	}

	@Test
	public void resourceAuthorizationAtTheGateway() throws Exception {
		Cookie alice = at(login("alice").getAccessToken());
		Cookie bob = at(login("bob").getAccessToken());
		// An allowed /app/report writes an operation log line to standard error carrying the user
		// id, object id and URI.
		String log = stderr(() -> assertTrue(run(sso, request("GET", "/app/report", alice)).reached));
		assertTrue(log, log.contains("userId=u1001") && log.contains("objId=report") && log.contains("uri=/app/report"));

		Exchange page = run(sso, request("GET", "/app/report", bob));
		assertFalse(page.reached);
		assertEquals(403, page.response.getStatus());
		assertTrue(page.response.getContentAsString().contains("403,Unauthorized Access"));

		Exchange innerService = run(sso, request("GET", "/app/orders", bob));
		assertFalse(innerService.reached);
		assertEquals(403, innerService.response.getStatus());
		assertEquals("用户未授权服务调用权限.", innerService.json().getString("errorDescription"));

		assertEquals("", stderr(() -> assertTrue(run(sso, request("GET", "/app/settings", bob)).reached)));
		// 网关的答复里没有所问的资源：不允许访问
		HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// This server listens on a free port (0) and answers every request with {}. The 2 passed
		// to sendResponseHeaders must equal the number of bytes written.
		gateway.createContext("/", answer -> {
			answer.sendResponseHeaders(200, 2);
			answer.getResponseBody().write("{}".getBytes("UTF-8"));
			answer.close();
		});
		gateway.start();
		// This is the same request from bob that passed above, now refused only because
		// apiGatewayUrl points at the server that answers {}.
		withConfig(() -> assertFalse(run(sso, request("GET", "/app/settings", bob)).reached), "apiGatewayUrl", "http://localhost:" + gateway.getAddress().getPort());
		gateway.stop(0);
	}

	@Test
	public void isPermitedByBatchAnswersEachExpression() throws Exception {
		MockHttpServletRequest request = request("GET", "/ws/isPermitedByBatch", at(login("bob").getAccessToken()));
		request.addParameter("permExpr[]", "report", "settings");
		JSONObject result = run(sso, request).json().getJSONObject("result");
		assertFalse(result.getBoolean("report"));
		assertTrue(result.getBoolean("settings"));
		// The same request object is run again, and with enableResourceAuthorization false even
		// report is permitted.
		withConfig(() -> assertTrue(run(sso, request).json().getJSONObject("result").getBoolean("report")),
				"enableResourceAuthorization", "false");
	}

	@Test
	public void accessLogWritesAnOperationLogLine() throws Exception {
		MockHttpServletRequest request = request("GET", "/sso/v1/accesslog", at(login("alice").getAccessToken()));
		// The uri is given without a leading slash, yet the log line still carries objId report
		// and objName 报表.
		request.addParameter("uri", "app/report");
		String log = stderr(() -> run(sso, request));
		assertTrue(log, log.contains("objId=report") && log.contains("objName=报表"));
	}

	@Test
	public void corsHeadersFromBothFilters() throws Exception {
		// On an ordinary request the filter echoes the Origin and returns the requested headers as
		// Access-Control-Expose-Headers.
		MockHttpServletRequest plain = request("GET", "/app/whoami", at(login("alice").getAccessToken()));
		plain.addHeader("Origin", "http://localhost:3000");
		plain.addHeader("Access-Control-Request-Headers", "X-Trace");
		Exchange exchange = run(sso, plain);
		assertEquals("http://localhost:3000", exchange.response.getHeader("Access-Control-Allow-Origin"));
		assertEquals("X-Trace", exchange.response.getHeader("Access-Control-Expose-Headers"));

		MockHttpServletRequest preflight = request("OPTIONS", "/api/whoami");
		preflight.addHeader("Origin", "http://localhost:3000");
		preflight.addHeader("Access-Control-Request-Method", "PUT");
		preflight.addHeader("Access-Control-Request-Headers", "Authorization");
		Exchange answered = run(api, preflight);
		assertTrue(answered.reached);
		assertEquals("PUT", answered.response.getHeader("Access-Control-Allow-Methods"));
		assertEquals("Authorization", answered.response.getHeader("Access-Control-Allow-Headers"));
	}

	@Test
	public void expandedCredentialFieldsAreMergedIntoTheUser() throws Exception {
		// 换取令牌时返回的user_expand_infos
		User user = run(sso, request("GET", "/app/whoami", at(login("alice").getAccessToken()))).subject;
		assertEquals("alice@example.com", user.get("email"));
		assertEquals("13800000001", user.get("mobile"));
		// 刷新得到的令牌没有缓存，取服务器的user_info，只保留expandCredentialFields
		OAuth2Credential refreshed = OAuth2CredentialFactory.getCredentialByRefreshToken(login("alice").getRefreshToken());
		// With expandCredentialFields set to email, the refreshed token's user keeps email from
		// the server's user info and drops mobile.
		withConfig(() -> {
			User filtered = run(sso, request("GET", "/app/whoami", at(refreshed.getAccessToken()))).subject;
			assertEquals("alice@example.com", filtered.get("email"));
			assertFalse(filtered.containsKey("mobile"));
		}, "expandCredentialFields", "email");
	}
}
