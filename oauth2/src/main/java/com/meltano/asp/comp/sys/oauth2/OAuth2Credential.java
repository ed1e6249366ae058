/*
 * Holds an access token, a refresh token, scopes, a security level and the two expiry times used
 * by the authorization-code and refresh-token grants. Instances start empty and are filled by
 * getTokenByCode or refreshToken. Each POSTs to the inner authorization server and copies the
 * response into the fields, and setExpiresIn and setReExpiresIn turn relative seconds into
 * absolute millisecond deadlines at the moment they run. After a code exchange, extra user fields
 * from the response go into UserExpandInfoCache under the new access token, where JWTCredential
 * reads them. getUserInfo and introspect make a fresh HTTP call each time.
 */
package com.meltano.asp.comp.sys.oauth2;

import com.meltano.asp.comp.sys.oauth2.common.Credential;
import com.meltano.asp.comp.sys.oauth2.common.CredentialConfiguration;
import com.meltano.asp.comp.sys.oauth2.common.util.StringUtils;
import com.meltano.asp.comp.sys.oauth2.resourceserver.cache.UserExpandInfoCache;
import com.meltano.c2.sysmgr.User;

import java.util.Map;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthBearerClientRequest;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.apache.oltu.oauth2.common.utils.JSONUtils;
import org.json.JSONObject;

/**
 * 描述OAuth2.0一套认证信息(access_token+refresh_token+用户信息)
 */
public class OAuth2Credential implements Credential {

	
	/**
	 * Absolute access-token deadline in epoch milliseconds; null until setExpiresIn runs.
	 */
	private Long expirationTimeMilliseconds;
	
	/**
	 * Absolute refresh-token deadline in epoch milliseconds; null until setReExpiresIn runs.
	 */
	private Long reExpirationTimeMilliseconds;
	
	private String accessToken;
	
	private String refreshToken;
	
	/**
	 * Starts as an empty array rather than null. setScopes leaves the previous value in place when
	 * a response carries no scope.
	 */
	private String[] scopes = new String[0];
	/**
	 * 用户登录安全等级
	 */
	private String securityLevel;
	/**
	 * 获取AccessToken有效剩余时间，单位：秒
	 */
	private int expiresIn;
	
	/**
     * 获取RefreshToken有效剩余有效时间，单位：秒
     */
    private int reExpiresIn;
	
	/**
	 * 内部构造凭证，只有通过{@link OAuth2CredentialFactory}进行构造外部使用的凭证
	 */
	protected OAuth2Credential(){
		//do nothing
	}
	
	@Override
	public String getAccessToken() {
		return this.accessToken;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public OAuth2Credential setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		return this;
	}

	public String getRefreshToken() {
		return this.refreshToken;
	}

	public OAuth2Credential setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
		return this;
	}

	/**
	 * @deprecated 使用getUserInfoFromServer方法
	 */
	@Override
	@Deprecated
	public User getUserInfo() {
		// Asks /oauth2/user_info with the access token in the query string. An empty body gives an
		// empty User and an OAuth problem or system error gives null; nothing is stored on this
		// object.
		try {
			OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
			OAuthClientRequest userInfoRequest = new OAuthBearerClientRequest(
					CredentialConfiguration.getAuthorizationServerInnerUrl() + "/oauth2/user_info").setAccessToken(this.accessToken)
					.buildQueryMessage();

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
	
	public User getUserInfoFromServer() {
		return getUserInfo();
	}

	/**
	 * 刷新token
	 * 
	 * @throws OAuthProblemException
	 * @throws OAuthSystemException
	 */
    public final void refreshToken() throws OAuthProblemException, OAuthSystemException {
		// The client id and secret go out in the form body of a POST, not in the URL.
		OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
		// The refresh-token grant. If the server refuses, accessToken throws before any setter
		// runs, so the fields keep their old values.
		OAuthClientRequest accessTokenRequest = OAuthClientRequest
				.tokenLocation(CredentialConfiguration.getAuthorizationServerInnerUrl() + "/oauth2/refresh_token")
				.setGrantType(GrantType.REFRESH_TOKEN).setClientId(CredentialConfiguration.getClientId())
				.setClientSecret(CredentialConfiguration.getClientSecret()).setRefreshToken(this.refreshToken)
				.buildBodyMessage();
		OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken(accessTokenRequest, OAuth.HttpMethod.POST);
		setAccessToken(oAuthResponse.getAccessToken());
		// The stored refresh token is replaced by whatever the response carries.
		setRefreshToken(oAuthResponse.getRefreshToken());
		// A response without expires_in passes null, and setExpiresIn falls back to
		// ACCESSTOKEN_MAXAGE.
		setExpiresIn(oAuthResponse.getExpiresIn());
		setReExpiresIn(oAuthResponse.getParam("re_expiresIn"));
		setScopes(oAuthResponse.getScope());
		setSecurityLevel(oAuthResponse.getParam("security_level"));
	}
	
	/**
	 * 凭证校验
	 * @return
	 */
	@Override
	public boolean introspect() {
		//token为空时，返回false
		if(null == this.accessToken || this.accessToken.trim().equals("")){
			return false;
		}
		try {
			OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
			OAuthClientRequest introspectRequest = new OAuthBearerClientRequest(
					CredentialConfiguration.getAuthorizationServerInnerUrl() + "/oauth2/introspect").setAccessToken(this.accessToken)
					.buildQueryMessage();
			
			OAuthResourceResponse resourceResponse = oAuthClient.resource(introspectRequest, OAuth.HttpMethod.GET,
					OAuthResourceResponse.class);
			
			String introspect = resourceResponse.getBody();
			
			if(null == introspect || introspect.trim().equals("")){
				return false;
			}
			
			// All three keys must be present. If expires_in or scope is missing, the JSONException
			// goes to the catch below and the result is false whatever "active" says. Expiry and
			// scopes are updated before "active" is read.
			JSONObject tokenInfo = new JSONObject(introspect);
			setExpiresIn(tokenInfo.getLong("expires_in"));
			setScopes(tokenInfo.getString("scope"));
			return tokenInfo.getBoolean("active");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public String[] getScopes() {
		return scopes;
	}

	/**
	 * Splits on commas after trimming the whole string only, so "read, write" gives "read" and "
	 * write". An empty or null scope keeps the previous array.
	 */
	private void setScopes(String scope) {
		if (!StringUtils.isEmpty(scope)) {
			this.scopes = scope.trim().split(",");
		}
	}

	/**
	 * 根据授权码获取token
	 * @param grantCode
	 * @throws OAuthProblemException
	 * @throws OAuthSystemException
	 */
	public final void getTokenByCode(String grantCode) throws OAuthProblemException, OAuthSystemException {
		// The authorization-code grant. It updates the same fields as refreshToken and then caches
		// any extra user fields.
		OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
		OAuthClientRequest accessTokenRequest = OAuthClientRequest
				.tokenLocation(CredentialConfiguration.getAuthorizationServerInnerUrl() + "/oauth2/access_token")
				.setGrantType(GrantType.AUTHORIZATION_CODE).setClientId(CredentialConfiguration.getClientId())
				.setClientSecret(CredentialConfiguration.getClientSecret())
				.setCode(grantCode).buildBodyMessage();
		OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken(accessTokenRequest, OAuth.HttpMethod.POST);
		setAccessToken(oAuthResponse.getAccessToken());
		setRefreshToken(oAuthResponse.getRefreshToken());
		setExpiresIn(oAuthResponse.getExpiresIn());
		setReExpiresIn(oAuthResponse.getParam("re_expiresIn"));
		setScopes(oAuthResponse.getScope());
		setSecurityLevel(oAuthResponse.getParam("security_level"));
		
		// Keyed by the new access token, so a JWTCredential later built from the same token can
		// merge these fields.
		setUserExpandInfo2LocalCache(oAuthResponse.getAccessToken(),oAuthResponse.getParam("user_expand_infos"));
		
	}
	
	/**
	 * A null, blank or empty-object string stores nothing, and parse errors are ignored, so a code
	 * exchange never fails because of this step.
	 */
	private void setUserExpandInfo2LocalCache(String accessToken,String userExpandInfoStr) {
		
		User user = new User();
		if(null != userExpandInfoStr && !userExpandInfoStr.trim().equals("")){
			try {
				Map<String, Object> userInfos = JSONUtils.parseJSON(userExpandInfoStr);
				if (!userInfos.isEmpty()) {
					user.putAll(JSONUtils.parseJSON(userExpandInfoStr));
					UserExpandInfoCache.getInstance().put(accessToken, user);
				}
			} catch (Exception e) {
			}
		}
		
	}
	
	private OAuth2Credential setExpirationTimeMilliseconds(Long expirationTimeMilliseconds) {
		this.expirationTimeMilliseconds = expirationTimeMilliseconds;
		return this;
	}
	
	private OAuth2Credential setReExpirationTimeMilliseconds(Long reExpirationTimeMilliseconds) {
        this.reExpirationTimeMilliseconds = reExpirationTimeMilliseconds;
        return this;
    }
	
	public final Long getExpires() {
		return expirationTimeMilliseconds;
	}

	public final Long getReExpires() {
        return reExpirationTimeMilliseconds;
    }

	/**
	 * Seconds left from the stored deadline, or null if no deadline was ever set. For example, a
	 * deadline 3 600 000 ms ahead gives 3600; after expiry the value is negative.
	 */
	public final Long innerGetExpiresInSeconds() {
		if(expirationTimeMilliseconds == null) {
			return null;
		}
		
		return (expirationTimeMilliseconds - System.currentTimeMillis()) / 1000;
	}
	
	public final Long innerGetReExpiresInSeconds() {
        if(reExpirationTimeMilliseconds == null) {
            return null;
        }
        
        return (reExpirationTimeMilliseconds - System.currentTimeMillis()) / 1000;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    /**
     * Null means the server gave no lifetime, and ACCESSTOKEN_MAXAGE is used instead. For example,
     * 7200 sets expiresIn to 7200 and the deadline to now plus 7 200 000 ms.
     */
    public void setExpiresIn(Long expiresIn) {
        if (null == expiresIn) {
            expiresIn = CredentialConfiguration.ACCESSTOKEN_MAXAGE;
        }
        this.expiresIn = expiresIn.intValue();
        this.setExpirationTimeMilliseconds(System.currentTimeMillis() + (expiresIn * 1000));
    }

    public int getReExpiresIn() {
        return reExpiresIn;
    }

    /**
     * A null, blank or non-numeric value falls back to REFRESHTOKEN_MAXAGE. For example, "abc"
     * fails parseLong and uses the default, while "86400" sets a deadline 86 400 000 ms ahead.
     */
    public void setReExpiresIn(String reExpiresInStr) {
        Long reExpiresIn = CredentialConfiguration.REFRESHTOKEN_MAXAGE;
        if (null != reExpiresInStr && !reExpiresInStr.trim().equals("")) {
            try {
                reExpiresIn = Long.parseLong(reExpiresInStr);
            } catch (Exception e) {
                reExpiresIn = CredentialConfiguration.REFRESHTOKEN_MAXAGE;
            }
        }
        this.reExpiresIn = reExpiresIn.intValue();
        this.setReExpirationTimeMilliseconds(System.currentTimeMillis() + (reExpiresIn * 1000));
    }
    
    /**
     * Set only from token responses; there is no public setter.
     */
    private void setSecurityLevel(String securityLevel) {
		this.securityLevel = securityLevel;
	}
    
    public String getSecurityLevel() {
		return securityLevel;
	}
    
}
