/*
 * Entry points that turn an authorization code, an access token or a refresh token into a
 * credential. Access tokens are verified locally as a JWTCredential, while codes and refresh
 * tokens go to the authorization server through OAuth2Credential. Refreshes with the same refresh
 * token are serialised by a per-token lock taken from a short-lived cache. The result is kept for
 * five seconds, so concurrent or repeated refreshes with one token share a single server call.
 */
package com.meltano.asp.comp.sys.oauth2;

import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.meltano.asp.comp.sys.oauth2.common.Credential;
import com.meltano.asp.comp.sys.oauth2.common.exceptions.LoginExpiredException;
import com.meltano.asp.comp.sys.oauth2.common.util.StringUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Credential构造工厂
 *
 */
public class OAuth2CredentialFactory {
	
	private static final Logger logger = LoggerFactory.getLogger(OAuth2CredentialFactory.class);
	
	//不同的refresh_token要用不同的锁
	private static Cache<String, Lock> locks =
		    CacheBuilder.newBuilder()
		        .maximumSize(10000)
		        .expireAfterWrite(20, TimeUnit.SECONDS)
		        .build();
	
	//refresh过的凭证缓存
	private static Cache<String, OAuth2Credential> refreshedCredentials =
		    CacheBuilder.newBuilder()
		        .maximumSize(500)
		        .expireAfterWrite(5, TimeUnit.SECONDS)
		        .build();
	
	/**
	 * 通过授权码，获取OAuth2凭证
	 * @param grantCode
	 * @return
	 * @throws OAuthProblemException
	 * @throws OAuthSystemException
	 */
	public static OAuth2Credential getCredentialByCode(String grantCode) throws OAuthProblemException, OAuthSystemException {
		// Each call makes its own token request; nothing is cached for codes.
		return createCredentialByGrantCode(grantCode);
	}

	/**
	 * 通过access token，获取OAuth2凭证
	 * @param accessToken
	 * @return
	 * @throws JWTVerificationException
	 * @throws TokenExpiredException
	 * @throws NullPointerException 
	 */
	public static Credential getCredentialByAccessToken(String accessToken, boolean allowThirdPartCall) 
			throws NullPointerException, TokenExpiredException, JWTVerificationException {
		// A null or empty token throws NullPointerException with a message before any
		// verification.
		if (StringUtils.isEmpty(accessToken)) {
			throw new NullPointerException("accessToken不能为空");
		}
		// Verification happens in the constructor, so an expired or invalid token comes out of
		// this call as a TokenExpiredException or JWTVerificationException.
		return new JWTCredential(accessToken, allowThirdPartCall);
	}

	
	/**
	 * 通过refresh token，获取OAuth2凭证
	 * @param refreshToken
	 * @return
	 * @throws LoginExpiredException
	 */
	public static OAuth2Credential getCredentialByRefreshToken(String refreshToken) throws LoginExpiredException {
		// A null or empty refresh token returns null rather than throwing.
		if (StringUtils.isEmpty(refreshToken)) {
			return null;
		}
		// Fast path without locking: a refresh made in the last five seconds is reused.
		OAuth2Credential credential = refreshedCredentials.getIfPresent(refreshToken);
		if(credential == null) {
			Lock lock = getLock(refreshToken);
			lock.lock();
			
			try {
				//双重检查
				credential = refreshedCredentials.getIfPresent(refreshToken);
				// Checked again under the lock. A thread that waited while another refreshed the
				// same token finds that result here and skips its own server call.
				if(credential == null) {
					credential = createCredentialByRefreshToken(refreshToken);
					// Cached under the old refresh token, so later requests carrying it within
					// five seconds get this credential.
					refreshedCredentials.put(refreshToken, credential);
				}
			} catch (Exception e) {
                // refresh token errors
                throw new LoginExpiredException("Refresh Token已超时，请重新登录，内部错误：" + e.getMessage());
            } finally {
				// Released in every case. Any refresh failure, whether a server refusal or a
				// network error, has already become a LoginExpiredException carrying the original
				// message.
				lock.unlock();
			}
		}
		
		return credential;
	}


	/**
	 * 通过refresh token，创建OAuth2凭证
	 * 
	 * @param refreshToken
	 * @return
	 * @throws OAuthProblemException
	 * @throws OAuthSystemException
	 */
	private static OAuth2Credential createCredentialByRefreshToken(String refreshToken) 
			throws OAuthProblemException, OAuthSystemException {
		// Starts with only the refresh token; refreshToken() fills in the rest or throws.
		OAuth2Credential credential = new OAuth2Credential();
		credential.setRefreshToken(refreshToken);
		credential.refreshToken();
		return credential;
	}

	/**
	 * 通过授权码grantCode，创建OAuth2凭证
	 * @param grantCode
	 * @return
	 * @throws OAuthProblemException
	 * @throws OAuthSystemException
	 */
	private static OAuth2Credential createCredentialByGrantCode(String grantCode)
			throws OAuthProblemException, OAuthSystemException {
		// The credential is returned only after the code exchange has succeeded.
		OAuth2Credential credential = new OAuth2Credential();
		credential.getTokenByCode(grantCode);

		return credential;
	}
	
	/**
	 * Fallback used when the cache loader fails; every key that falls back shares this one lock.
	 */
	private static Lock defaultLock = new ReentrantLock();
	/**
	 * Guava's get with a loader creates at most one lock per key at a time, so concurrent callers
	 * with the same refresh token get the same ReentrantLock while the entry lives.
	 */
	private static Lock getLock(String key) {
		try {
			return locks.get(key, lockLoader);
		} catch (ExecutionException e) {
			return defaultLock;
		}
	}
	
	/**
	 * Creates a new unlocked ReentrantLock for a key that has no lock in the cache.
	 */
	private static Callable<Lock> lockLoader = new Callable<Lock>() {
		@Override
		public Lock call() throws Exception {
			return new ReentrantLock();
		}
	};
}
