/*
 * Fetches a user's extended attributes from the authorization server's user_info endpoint and
 * caches them per access token. One static Guava LoadingCache backs every instance: get() loads
 * through the CacheLoader on a miss, and put() lets callers store a User for a token directly.
 * Entries expire 60 seconds after being written and, being soft values, may be dropped earlier
 * under memory pressure.
 */
package com.meltano.asp.comp.sys.oauth2.resourceserver.cache;

import com.meltano.asp.comp.sys.oauth2.common.CredentialConfiguration;
import com.meltano.asp.comp.sys.oauth2.common.util.StringUtils;
import com.meltano.c2.sysmgr.User;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthBearerClientRequest;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.oltu.oauth2.common.utils.JSONUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserExpandInfoCache {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserExpandInfoCache.class);
	
	private static UserExpandInfoCache INSTANCE = null;
	
	private static LoadingCache<String, User> USERINFO_CACHE_BUILDER = 
			CacheBuilder.newBuilder().softValues().expireAfterWrite( 60, TimeUnit.SECONDS )
			.build(new CacheLoader<String, User>() {
				@Override
				public User load(String key) throws Exception {
					OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
					
					// Without an inner authorization server URL no request is made, and the empty
					// User returned is still cached for the token until it expires.
					if(CredentialConfiguration.getAuthorizationServerInnerUrl() == null) {
						return new User();
					}
							
					// buildQueryMessage sends the token as a query parameter of the GET rather
					// than in a header.
					OAuthClientRequest userInfoRequest = new OAuthBearerClientRequest(CredentialConfiguration.getAuthorizationServerInnerUrl() + "/oauth2/user_info").
							setAccessToken( key ).buildQueryMessage();
					OAuthResourceResponse resourceResponse = oAuthClient.resource(userInfoRequest, "GET", OAuthResourceResponse.class);
					
					User user = new User();
					
					// An empty body also yields an empty User rather than an error.
					if(StringUtils.isEmpty( resourceResponse.getBody() )) {
						return user;
					}
					
					Map<String,Object> map = JSONUtils.parseJSON(resourceResponse.getBody());
					
					//细粒度控制拓展属性,配置了扩展凭证字段时只取配置的属性,否则取全部属性
					if(CredentialConfiguration.getExpandCredentialFields() != null && CredentialConfiguration.getExpandCredentialFields().size() > 0 ) {
						// Example: with expand fields [dept, phone] and a reply holding name and
						// dept, the User gets only dept; absent fields are skipped, not set to
						// null.
						for(String field : CredentialConfiguration.getExpandCredentialFields()) {
							if(map.containsKey(field)) {
								user.put(field, map.get(field));
							}
						}
					}else {
						user.putAll(map);
					}
					
					return user;
				}
			});
    
	public User get(String accessToken) {
		try {
			// Loader exceptions surface as ExecutionException, which becomes a logged null here,
			// so callers must handle null.
			return USERINFO_CACHE_BUILDER.get(accessToken);
		} catch (ExecutionException e) {
			LOGGER.error("应用通过AccessToken获取用户扩展属性失败,异常为："+e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	public static UserExpandInfoCache getInstance() {
		if (INSTANCE == null)
			INSTANCE = new UserExpandInfoCache();
		return INSTANCE;
	}
	
	
	public void put(String accessToken, User user) {
		USERINFO_CACHE_BUILDER.put( accessToken, user );
	}
	
}
