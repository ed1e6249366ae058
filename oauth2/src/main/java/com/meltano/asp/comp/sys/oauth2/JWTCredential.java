/*
 * Builds a credential from a signed bearer token. The constructor checks the token through the
 * shared JWTSignVerifier and copies its claims into a User, which getUserInfo then returns with no
 * further network calls. The claims decide whether the caller is the configured client, the
 * related client or another app; another app gets the third-party flag when that is allowed. Extra
 * user fields come from UserExpandInfoCache, keyed by the raw token, so they appear only if
 * something stored them there earlier, as OAuth2Credential does after a code exchange. introspect
 * and getUserInfoFromServer ask the authorization server over HTTP on every call.
 */
package com.meltano.asp.comp.sys.oauth2;

import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.meltano.asp.comp.sys.oauth2.common.Credential;
import com.meltano.asp.comp.sys.oauth2.common.CredentialConfiguration;
import com.meltano.asp.comp.sys.oauth2.common.util.StringUtils;
import com.meltano.asp.comp.sys.oauth2.resourceserver.cache.UserExpandInfoCache;
import com.meltano.c2.sysmgr.User;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthBearerClientRequest;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.utils.JSONUtils;
import org.json.JSONObject;

/**
 * jwt凭证。当前系统内部用户、公开接口请求用户都会用这个实现
 * 第三方应用调用访问用户接口时，也会用这个实现
 * 
 * TODO 可以删掉OAuth2Credential。目前先保留
 * @see OAuth2Credential
 *
 */
public class JWTCredential implements Credential {

	/**
	 * Resolved once, when the class is initialised. It is null when no public key path is
	 * configured or loading failed, and this class never asks getInstance again afterwards.
	 */
	private static JWTSignVerifier jwtSignVerifier = JWTSignVerifier.getInstance();
	
	/**
	 * The raw token. It is returned as the access token, used as the cache key for extra user
	 * fields and sent as the bearer token on server calls.
	 */
	private String jwtToken;
	
	/**
	 * 解码后的jwt token
	 */
	private DecodedJWT jwt;
	
	/**
	 * Filled once by parseUserInfoFromJWT during construction; it is not rebuilt afterwards.
	 */
	private User user;

	/**
	 * 是否第三方应用调用c2接口
	 */
	private boolean thirdpartCall;

	/**
	 * 构造jwt凭证
	 * @param jwtToken jwttoken
	 * @param allowThirdPartCall 是否允许第三方app调用C2资源
	 * @throws TokenExpiredException
	 * @throws JWTVerificationException
	 */
	public JWTCredential(String jwtToken, boolean allowThirdPartCall)
			throws TokenExpiredException, JWTVerificationException {

		this.jwtToken = jwtToken;

		// A null verifier means no key could be loaded, so construction fails with a
		// JWTVerificationException before the token is read.
		if (jwtSignVerifier == null) {
			System.err.println("没有配置公钥，请检查web.xml配置!!!!!!!!");
			throw new JWTVerificationException("没有配置公钥，请检查web.xml配置");
		}
		// verify throws for a bad signature, a wrong issuer or expiry beyond the leeway, so claims
		// are parsed only from a token that passed these checks.
		jwt = jwtSignVerifier.verify(jwtToken);
		//c2自己的用户，解析jwt得到具体信息
		parseUserInfoFromJWT(jwt, allowThirdPartCall);
	}

	@Override
	public String getAccessToken() {
		return jwtToken;
	}

	/**
	 * Seconds left until the token's exp claim, truncated toward zero. For example, 90 500 ms
	 * ahead gives 90; a token accepted within the leeway can give a negative value.
	 */
	public int getExpiresIn() {
		long timestamp = jwt.getExpiresAt().getTime();
		return (int) ((timestamp - System.currentTimeMillis()) / 1000);
	}

	public boolean isThirdPartCall() {
		return this.thirdpartCall;
	}

	/**
	 * Sends a GET to the inner server's /oauth2/user_info with the token as a query parameter. It
	 * returns an empty User for an empty body and null for OAuth problem or system errors; any
	 * other exception propagates.
	 */
	public User getUserInfoFromServer() {
		try {
			OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
			OAuthClientRequest userInfoRequest = new OAuthBearerClientRequest(
					CredentialConfiguration.getAuthorizationServerInnerUrl() + "/oauth2/user_info")
							.setAccessToken(jwtToken).buildQueryMessage();

			OAuthResourceResponse resourceResponse = oAuthClient.resource(userInfoRequest, OAuth.HttpMethod.GET,
					OAuthResourceResponse.class);
			User user = new User();
			if (StringUtils.isEmpty(resourceResponse.getBody())) {
				return user;
			}
			user.putAll(JSONUtils.parseJSON(resourceResponse.getBody()));
			return user;
		} catch (OAuthProblemException e1) {
			return null;
		} catch (OAuthSystemException e2) {
			return null;
		}
	}

	/**
	 * 从jwt中解析出用户信息【目前第三方继承CredentialImpl的情况，需要实现这几个字段】，
	 * 
	 * @param jwt jwt内容
	 */
	private void parseUserInfoFromJWT(DecodedJWT jwt, boolean allowThirdpartApp) {

		user = new User();

		String clientid = CredentialConfiguration.getClientId(); // 内部
		String relateClientId = CredentialConfiguration.getRelatedClientId();
		String sourceAppId = jwt.getClaim("aid").asString(); // 调用方
		// 如果是合法app调用，jwt里面会有roles(String[]) 和 orgIds(String[])
		if (StringUtils.equals(clientid, sourceAppId) || StringUtils.equals(relateClientId, sourceAppId)) {
			// Roles and org ids are copied only when the aid claim matches the client id or the
			// related client id; for any other caller these keys stay absent.
			user.put("roles", jwt.getClaim("ro").asArray(String.class));
			user.put("orgIds", jwt.getClaim("oid").asArray(String.class));
		}
		// 其他应用调用，且允许第三方调用时标记为第三方调用
		else if (allowThirdpartApp) {
			// When third-party calls are not allowed, an unknown caller is still accepted, with no
			// roles and the flag left false.
			thirdpartCall = true;
		}

		// Cached extra fields are merged before the token's own fields are written below, so
		// appid, id, userId, name and realname from the token overwrite any cached keys of the
		// same name.
		if (CredentialConfiguration.isExpandCredentialFieldsEnabled()) {
			User extendUserInfos = UserExpandInfoCache.getInstance().get(jwtToken);
			if (extendUserInfos != null && !extendUserInfos.isEmpty()) {
				user.putAll(extendUserInfos);
			}
		}

		user.put("appid", sourceAppId);
		// The uid claim is stored twice: as the User id and under the "userId" key.
		user.setId(jwt.getClaim("uid").asString());
		user.put("userId", jwt.getClaim("uid").asString());
		user.setName(jwt.getClaim("ac").asString());
		user.setRealname(jwt.getClaim("un").asString());
		// Both optional claims share one try, so a conversion failure on cid also skips orginsids.
		try {
			user.put("categoryIds", jwt.getClaim("cid").asArray(String.class));
			user.put("orgInstanceIds", jwt.getClaim("orginsids").asArray(String.class));
		} catch (Exception e) {
			 //这些字段缺失时忽略
		}
	}

	/**
	 * 凭证校验
	 * 
	 * @return
	 */
	@Override
	public boolean introspect() {
		// token为空时，返回false
		if (null == this.jwtToken || this.jwtToken.trim().equals("")) {
			// A blank token is rejected without any network call.
			return false;
		}
		try {
			OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
			OAuthClientRequest introspectRequest = new OAuthBearerClientRequest(
					CredentialConfiguration.getAuthorizationServerInnerUrl() + "/oauth2/introspect")
							.setAccessToken(this.jwtToken).buildQueryMessage();

			OAuthResourceResponse resourceResponse = oAuthClient.resource(introspectRequest, OAuth.HttpMethod.GET,
					OAuthResourceResponse.class);

			String introspect = resourceResponse.getBody();

			if (null == introspect || introspect.trim().equals("")) {
				return false;
			}

			// A body without a boolean "active" throws JSONException, which is caught below and
			// gives false.
			JSONObject tokenInfo = new JSONObject(introspect);
			return tokenInfo.getBoolean("active");

		} catch (Exception e) {
			// Network errors, OAuth errors and malformed JSON all end here and yield false once
			// the stack trace is printed.
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public User getUserInfo() {
		// Returns the User built in the constructor, without contacting the server.
		return user;
	}
}
