/*
 * A single JDK HttpServer on localhost answers OAuth2 authorization-code, token, user-info,
 * introspection and logout requests, plus two API gateway routes. handle dispatches by path. Paths
 * under /aip/ go to gateway, which requires the X-API-TOKEN header. Paths ending in _token accept
 * only POST and read their parameters from the form body. An authorization code is removed on
 * first use and never expires. A refresh token lasts eight hours and is replaced on each refresh.
 * Both live only in memory, and access tokens are verified with no clock leeway.
 */
package stubs.authserver;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 替身（stand-in）：OAuth2授权服务器与API网关的最小替身，只回答本项目两个过滤器调用到的接口。
 * 用户、客户端、网关密钥、资源与角色授权来自 auth-server-data.json，令牌用 auth_private_key.pem 以RS256签名。
 * 它不保留浏览器会话：/oauth2/authorize 直接登录 user 参数指定的用户（默认为数据文件中的第一个用户）。
 * <p>
 * 启动：java stubs.authserver.AuthServer [端口，默认9000] [access token有效秒数，默认60]
 */
public class AuthServer {

	/** refresh token有效秒数 */
	static final int REFRESH_TOKEN_SECONDS = 8 * 3600;

	private final HttpServer server;
	private final int accessTokenSeconds;
	private final JSONObject data;
	private final Algorithm algorithm;
	private final JWTVerifier verifier;
	/** 授权码、refresh token 到其授权信息 */
	private final Map<String, Grant> codes = new ConcurrentHashMap<>();
	private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

	/** 一次授权：用户、客户端、scope和过期时间 */
	private static class Grant {
		final JSONObject user;
		final String clientId;
		final String scope;
		final long expiresAt;

		Grant(JSONObject user, String clientId, String scope, long expiresAt) {
			this.user = user;
			this.clientId = clientId;
			this.scope = scope;
			this.expiresAt = expiresAt;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 60;
		AuthServer server = start(port, seconds);
		System.out.println("Stand-in authorization server and API gateway listening on http://localhost:" + server.getPort()
				+ " (access tokens live " + seconds + " s)");
	}

	/**
	 * 在本进程中启动替身，监听localhost的指定端口（0为任一空闲端口），返回时已在监听。
	 */
	public static AuthServer start(int port, int accessTokenSeconds) throws Exception {
		return new AuthServer(port, accessTokenSeconds);
	}

	private AuthServer(int port, int accessTokenSeconds) throws Exception {
		this.accessTokenSeconds = accessTokenSeconds;
		this.data = new JSONObject(new JSONTokener(resource("/auth-server-data.json")));
		KeyFactory rsa = KeyFactory.getInstance("RSA");
		RSAPublicKey publicKey = (RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(pem("/auth_public_key.pem")));
		RSAPrivateKey privateKey = (RSAPrivateKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(pem("/auth_private_key.pem")));
		this.algorithm = Algorithm.RSA256(publicKey, privateKey);
		this.verifier = JWT.require(algorithm).withIssuer("c2").build();
		this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static InputStream resource(String name) {
		return AuthServer.class.getResourceAsStream(name);
	}

	private static byte[] pem(String name) throws IOException {
		String text = new String(readAll(resource(name)), StandardCharsets.US_ASCII);
		return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, List<String>> params = query(exchange.getRequestURI().getRawQuery());
			if (path.startsWith("/aip/")) {
				gateway(exchange, path, params);
				return;
			}
			// 令牌接口只收POST，参数（含client_secret）在表单中，不在URL中（RFC 6749 2.3.1、3.2）
			if (path.endsWith("_token")) {
				if (!"POST".equals(exchange.getRequestMethod())) {
					send(exchange, 405, "text/plain", "the token endpoint takes a POST with a form body");
					return;
				}
				params = query(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			}
			switch (path) {
			case "/oauth2/authorize":
				authorize(exchange, params);
				break;
			case "/oauth2/access_token":
				accessToken(exchange, params);
				break;
			case "/oauth2/refresh_token":
				refreshToken(exchange, params);
				break;
			case "/oauth2/user_info":
				userInfo(exchange, params);
				break;
			case "/oauth2/introspect":
				introspect(exchange, params);
				break;
			case "/oauth2/logout":
				logout(exchange, params);
				break;
			default:
				send(exchange, 404, "text/plain", "not found: " + path);
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private void authorize(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
		String clientId = first(params, "client_id");
		String redirectUri = first(params, "redirect_uri");
		if (client(clientId) == null || redirectUri == null || !"code".equals(first(params, "response_type"))) {
			send(exchange, 400, "text/plain", "unknown client_id, or no redirect_uri, or response_type is not code");
			return;
		}
		JSONObject user = user(first(params, "user"));
		if (user == null) {
			send(exchange, 400, "text/plain", "unknown user: " + first(params, "user"));
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, new Grant(user, clientId, value(first(params, "scope")), Long.MAX_VALUE));
		redirect(exchange, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
	}

	private void accessToken(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
		String code = first(params, "code");
		Grant grant = code == null ? null : codes.remove(code);
		if (!"authorization_code".equals(first(params, "grant_type")) || grant == null) {
			invalidGrant(exchange, "unknown or used authorization code");
		} else if (!clientAuthenticated(params, grant)) {
			invalidGrant(exchange, "wrong client or client secret");
		} else {
			issueTokens(exchange, grant);
		}
	}

	private void refreshToken(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
		String refreshToken = first(params, "refresh_token");
		Grant grant = refreshToken == null ? null : refreshTokens.get(refreshToken);
		if (!"refresh_token".equals(first(params, "grant_type")) || grant == null
				|| grant.expiresAt < System.currentTimeMillis()) {
			invalidGrant(exchange, "unknown or expired refresh token");
		} else if (!clientAuthenticated(params, grant)) {
			invalidGrant(exchange, "wrong client or client secret");
		} else {
			refreshTokens.remove(refreshToken);
			issueTokens(exchange, grant);
		}
	}

	private boolean clientAuthenticated(Map<String, List<String>> params, Grant grant) {
		return grant.clientId.equals(first(params, "client_id"))
				&& client(grant.clientId).getString("secret").equals(first(params, "client_secret"));
	}

	private void issueTokens(HttpExchange exchange, Grant grant) throws IOException {
		String refreshToken = UUID.randomUUID().toString();
		refreshTokens.put(refreshToken, new Grant(grant.user, grant.clientId, grant.scope,
				System.currentTimeMillis() + REFRESH_TOKEN_SECONDS * 1000L));
		JSONObject result = new JSONObject();
		result.put("access_token", jwt(grant));
		result.put("token_type", "bearer");
		result.put("refresh_token", refreshToken);
		result.put("expires_in", accessTokenSeconds);
		result.put("re_expiresIn", REFRESH_TOKEN_SECONDS);
		result.put("security_level", grant.user.optString("securityLevel", "0"));
		result.put("scope", grant.scope);
		result.put("user_expand_infos", grant.user.optJSONObject("extra", new JSONObject()).toString());
		sendJson(exchange, 200, result);
	}

	private String jwt(Grant grant) {
		JSONObject user = grant.user;
		long now = System.currentTimeMillis();
		JWTCreator.Builder builder = JWT.create().withIssuer("c2").withJWTId(UUID.randomUUID().toString()).withIssuedAt(new Date(now))
				.withExpiresAt(new Date(now + accessTokenSeconds * 1000L))
				.withClaim("aid", grant.clientId).withClaim("scope", grant.scope)
				.withClaim("uid", user.getString("id")).withClaim("ac", user.getString("name"))
				.withClaim("un", user.getString("realname"))
				.withArrayClaim("ro", strings(user.getJSONArray("roles")))
				.withArrayClaim("oid", strings(user.getJSONArray("orgIds")));
		for (String claim : new String[] { "cid", "orginsids" }) {
			if (user.has(claim)) {
				builder.withArrayClaim(claim, strings(user.getJSONArray(claim)));
			}
		}
		return builder.sign(algorithm);
	}

	private void userInfo(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
		DecodedJWT jwt = verify(first(params, "access_token"));
		JSONObject user = jwt == null ? null : user(jwt.getClaim("ac").asString());
		if (user == null) {
			JSONObject error = new JSONObject().put("error", "invalid_token").put("error_description", "invalid or expired access token");
			sendJson(exchange, 401, error);
			return;
		}
		JSONObject result = new JSONObject(user.optJSONObject("extra", new JSONObject()).toMap());
		result.put("id", user.getString("id"));
		result.put("name", user.getString("name"));
		result.put("realname", user.getString("realname"));
		sendJson(exchange, 200, result);
	}

	private void introspect(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
		DecodedJWT jwt = verify(first(params, "access_token"));
		JSONObject result = new JSONObject();
		result.put("active", jwt != null);
		result.put("expires_in", jwt == null ? 0 : (jwt.getExpiresAt().getTime() - System.currentTimeMillis()) / 1000);
		result.put("scope", jwt == null ? "" : value(jwt.getClaim("scope").asString()));
		sendJson(exchange, 200, result);
	}

	private void logout(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
		String redirectUri = first(params, "redirect_uri");
		if (redirectUri == null) {
			send(exchange, 200, "text/plain", "logged out");
		} else {
			redirect(exchange, redirectUri);
		}
	}

	/** 验证access token（签名、签发者、有效期，不留宽限），无效时返回null */
	private DecodedJWT verify(String token) {
		try {
			return token == null ? null : verifier.verify(token);
		} catch (JWTVerificationException e) {
			return null;
		}
	}

	private void gateway(HttpExchange exchange, String path, Map<String, List<String>> params) throws IOException {
		if (!data.getString("apiKey").equals(exchange.getRequestHeaders().getFirst("X-API-TOKEN"))) {
			sendJson(exchange, 401, new JSONObject().put("error", "wrong or missing X-API-TOKEN"));
			return;
		}
		String[] parts = path.split("/");
		// /aip/v1/apps/{clientId}/resources
		if ("GET".equals(exchange.getRequestMethod()) && parts.length == 6 && "apps".equals(parts[3])
				&& "resources".equals(parts[5])) {
			JSONObject client = client(parts[4]);
			List<String> types = params.getOrDefault("type", Collections.<String>emptyList());
			JSONArray result = new JSONArray();
			for (Object res : client == null ? new JSONArray() : client.getJSONArray("resources")) {
				if (types.isEmpty() || types.contains(((JSONObject) res).getString("type"))) {
					result.put(res);
				}
			}
			sendJson(exchange, 200, result);
		} else if ("POST".equals(exchange.getRequestMethod()) && "/aip/v1/permissions/verify".equals(path)) {
			JSONArray codesAsked = new JSONArray(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			JSONObject grants = data.getJSONObject("roleGrants");
			JSONObject result = new JSONObject();
			for (Object code : codesAsked) {
				boolean permitted = false;
				for (String role : params.getOrDefault("roleCode", Collections.<String>emptyList())) {
					JSONArray granted = grants.optJSONArray(role);
					permitted |= granted != null && granted.toList().contains(code);
				}
				result.put((String) code, permitted);
			}
			sendJson(exchange, 200, result);
		} else {
			send(exchange, 404, "text/plain", "not found: " + path);
		}
	}

	private JSONObject client(String clientId) {
		return clientId == null ? null : data.getJSONObject("clients").optJSONObject(clientId);
	}

	/** 按账号查找用户，账号为空时取第一个用户 */
	private JSONObject user(String name) {
		JSONArray users = data.getJSONArray("users");
		if (name == null) {
			return users.getJSONObject(0);
		}
		for (int i = 0; i < users.length(); i++) {
			if (name.equals(users.getJSONObject(i).getString("name"))) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	private static String[] strings(JSONArray array) {
		String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = array.getString(i);
		}
		return result;
	}

	private static String value(String s) {
		return s == null ? "" : s;
	}

	private static Map<String, List<String>> query(String rawQuery) throws IOException {
		Map<String, List<String>> params = new HashMap<>();
		if (rawQuery == null) {
			return params;
		}
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
		return params;
	}

	private static String first(Map<String, List<String>> params, String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private void invalidGrant(HttpExchange exchange, String description) throws IOException {
		sendJson(exchange, 400, new JSONObject().put("error", "invalid_grant").put("error_description", description));
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
	}

	private static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
		send(exchange, status, "application/json;charset=UTF-8", json.toString());
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
