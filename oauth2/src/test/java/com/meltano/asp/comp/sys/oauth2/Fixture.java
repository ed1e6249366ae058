/*
 * Starts the in-process authorization server once per test JVM and initializes both filters. It
 * then loads that server's RSA private key so tests can sign tokens of their own. Tests call start
 * first. withConfig swaps the static configuration for the length of one body and then restores
 * the defaults. code and login obtain an authorization code and exchange it for a credential. run
 * passes a mock request through a filter into a chain that records what the application would see.
 */
package com.meltano.asp.comp.sys.oauth2;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.meltano.asp.comp.sys.oauth2.common.CredentialConfiguration;
import com.meltano.asp.comp.sys.oauth2.common.provider.SSOAuthenticationProvider;
import com.meltano.asp.comp.sys.oauth2.resourceserver.filter.C2ResourceServerFilter;
import com.meltano.asp.comp.sys.oauth2.sso.client.filter.OAuth2SSOFilter;
import com.meltano.c2.sysmgr.User;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Scanner;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;

import org.json.JSONObject;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.authserver.AuthServer;

/**
 * 测试夹具：在本进程启动替身授权服务器，并像容器一样用示例web.xml的参数初始化两个过滤器。
 * CredentialConfiguration和JWTCredential是静态的，所以整个测试JVM只初始化一次。
 */
public final class Fixture {
	public static final String CLIENT_URL = "http://localhost:8080";
	/**
	 * Set by start. config reads it for both the authorization server URL and the API gateway URL.
	 */
	public static String server;
	public static OAuth2SSOFilter sso;
	public static C2ResourceServerFilter api;
	/** 替身授权服务器的签名密钥，以及另一把无关的密钥 */
	public static Algorithm standInKey;
	public static Algorithm otherKey;

	/**
	 * Lets tests pass lambdas that throw checked exceptions, which Runnable does not allow.
	 */
	public interface Body {
		void run() throws Exception;
	}

	/** 一次请求的结果：响应、是否到达应用，以及应用看到的当前用户 */
	public static class Exchange {
		/**
		 * Each exchange owns a fresh response. The flags stay false when the filter answers by
		 * itself and never calls the chain.
		 */
		public final MockHttpServletResponse response = new MockHttpServletResponse();
		public boolean reached;
		public boolean authenticated;
		public User subject;

		/**
		 * Parses the response body, where the filters write their error details such as
		 * errorDescription.
		 */
		public JSONObject json() throws Exception {
			return new JSONObject(response.getContentAsString());
		}
	}

	public static synchronized void start() throws Exception {
		// A non-null sso filter means everything has already been started. synchronized keeps
		// concurrent callers from starting two servers.
		if (sso != null) {
			return;
		}
		// The URL uses the port the server reports, so it is known only after startup and before
		// config is first called below.
		server = "http://localhost:" + AuthServer.start(0, 60).getPort();
		sso = new OAuth2SSOFilter();
		sso.init(config());
		api = new C2ResourceServerFilter();
		api.init(config());
		// Reads the whole PEM resource as one token: the \A delimiter matches only at the start of
		// input, so next returns everything.
		String pem = new Scanner(AuthServer.class.getResourceAsStream("/auth_private_key.pem"), "US-ASCII").useDelimiter("\\A").next();
		// Removing the BEGIN and END lines leaves the base64 body. The MIME decoder skips its line
		// breaks and yields the PKCS#8 DER bytes.
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		// A private key alone is enough to sign. Verifying is left to the code under test.
		standInKey = Algorithm.RSA256(null, (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
		// A freshly generated key that the server does not know, so tokens signed with it fail the
		// signature check.
		otherKey = Algorithm.RSA256(null, (RSAPrivateKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
	}

	/** 示例web.xml中的过滤器参数（另加30秒的校验容忍时间），extra为成对的参数名和值 */
	public static MockFilterConfig config(String... extra) {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("clientId", "example-app");
		config.addInitParameter("clientSecret", "example-secret");
		config.addInitParameter("authrizationServerUrl", server);
		config.addInitParameter("clientUrl", CLIENT_URL);
		config.addInitParameter("apiGatewayUrl", server);
		config.addInitParameter("apiKey", "example-api-key");
		config.addInitParameter("enableResourceAuthorization", "true");
		config.addInitParameter("enableExpandCredentialFields", "true");
		config.addInitParameter("anonUrl", "/app/public/**");
		config.addInitParameter("allowOrigins", "http://localhost:3000");
		config.addInitParameter("tokenVerificationEndurance", "30");
		// Extra pairs are added after the defaults. MockFilterConfig keeps one value per name, so
		// an extra pair with the same name replaces the default.
		for (int i = 0; i < extra.length; i += 2) {
			config.addInitParameter(extra[i], extra[i + 1]);
		}
		return config;
	}

	/** 以另加的参数重新初始化配置执行body，之后恢复 */
	public static void withConfig(Body body, String... extra) throws Exception {
		// Only CredentialConfiguration is re-initialized, not the filters. The finally block
		// restores the default parameters even when body fails, so later tests see the standard
		// setup.
		CredentialConfiguration.init(config(extra));
		try {
			body.run();
		} finally {
			CredentialConfiguration.init(config());
		}
	}

	/** 在替身上以user登录，返回授权码 */
	public static String code(String user) throws Exception {
		// The user query parameter signs in directly without a form. Redirects are not followed so
		// that the Location header carrying the code can be read.
		HttpURLConnection conn = (HttpURLConnection) new URL(server + "/oauth2/authorize?client_id=example-app&response_type=code&redirect_uri="
				+ CLIENT_URL + "/oauth2-login&user=" + user).openConnection();
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		// Takes everything after "code=", which holds only while code is the last parameter of the
		// Location URL.
		return location.substring(location.indexOf("code=") + "code=".length());
	}

	public static OAuth2Credential login(String user) throws Exception {
		// Exchanges the code through the factory under test, so start must already have run.
		return OAuth2CredentialFactory.getCredentialByCode(code(user));
	}

	/** 浏览器发出的请求 */
	public static MockHttpServletRequest request(String method, String uri, Cookie... cookies) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
		request.addHeader("User-Agent", "Mozilla/5.0");
		if (cookies.length > 0) {
			// Cookies are set only when given. Otherwise getCookies stays null, which is the case
			// CookieUtil checks for.
			request.setCookies(cookies);
		}
		return request;
	}

	public static MockHttpServletRequest ajax(String uri) {
		MockHttpServletRequest request = request("GET", uri);
		// X-Requested-With: XMLHttpRequest marks the request as an AJAX call.
		request.addHeader("X-Requested-With", "XMLHttpRequest");
		return request;
	}

	public static Cookie at(String accessToken) {
		return new Cookie("C2AT", accessToken);
	}

	public static Exchange run(Filter filter, MockHttpServletRequest request) throws Exception {
		Exchange exchange = new Exchange();
		// The chain stands in for the application. It records that it was reached and what
		// SSOAuthenticationProvider reports while the filter is still active, since the resource
		// tests show the current credential is cleared once the filter returns.
		filter.doFilter(request, exchange.response, (req, res) -> {
			SSOAuthenticationProvider provider = new SSOAuthenticationProvider();
			exchange.reached = true;
			exchange.authenticated = provider.isAuthenticated();
			exchange.subject = provider.getSubject();
		});
		return exchange;
	}

	/** alice的令牌声明，有效期60秒 */
	public static JWTCreator.Builder claims() {
		// Issuer "c2" with a 60-second lifetime. Tests override single claims, such as the expiry
		// or aid, to build failing or foreign tokens.
		return JWT.create().withIssuer("c2").withClaim("aid", "example-app").withClaim("uid", "u1001").withClaim("ac", "alice")
				.withClaim("un", "Alice").withArrayClaim("ro", new String[] { "manager" }).withArrayClaim("oid", new String[] { "org-1" })
				.withExpiresAt(in(60));
	}

	public static Date in(long seconds) {
		// Negative seconds give a time in the past, which is how expired tokens are built.
		return new Date(System.currentTimeMillis() + seconds * 1000);
	}

	public static String sign(JWTCreator.Builder claims) {
		// Signs with the server's own key, so the token passes signature checks.
		return claims.sign(standInKey);
	}

	/** 执行body时截取标准错误输出（slf4j-simple写日志的地方） */
	public static String stderr(Body body) throws Exception {
		// The original stream is put back in finally even if body throws. The captured text is
		// returned only when body completes.
		PrintStream original = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true, "UTF-8"));
		try {
			body.run();
		} finally {
			System.setErr(original);
		}
		return captured.toString("UTF-8");
	}
}
