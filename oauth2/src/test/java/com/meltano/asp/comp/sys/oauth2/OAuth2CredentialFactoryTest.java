/*
 * Checks OAuth2CredentialFactory and JWTCredential against the local authorization server. Covers
 * credentials by code, by access token and by refresh token, empty and refused tokens, JWT
 * verification under the 30-second tolerance from Fixture's config, and when roles are included
 * for the own client or a foreign one.
 */
package com.meltano.asp.comp.sys.oauth2;

import static com.meltano.asp.comp.sys.oauth2.Fixture.*;
import static org.junit.Assert.*;

import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.meltano.asp.comp.sys.oauth2.common.Credential;
import com.meltano.asp.comp.sys.oauth2.common.exceptions.LoginExpiredException;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.junit.BeforeClass;
import org.junit.Test;

public class OAuth2CredentialFactoryTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		start();
	}

	@Test
	public void credentialsByCodeRefreshTokenAndAccessToken() throws Exception {
		// A credential from a fresh code reports the full 60-second lifetime and security level
		// "0", and it passes introspection.
		OAuth2Credential byCode = OAuth2CredentialFactory.getCredentialByCode(code("alice"));
		assertEquals(60, byCode.getExpiresIn());
		assertEquals("0", byCode.getSecurityLevel());
		assertTrue(byCode.introspect());

		Credential byAccessToken = OAuth2CredentialFactory.getCredentialByAccessToken(byCode.getAccessToken(), false);
		// Built from the access token, expiresIn is computed when read, so it can be slightly
		// under 60.
		assertTrue(byAccessToken.getExpiresIn() > 50 && byAccessToken.getExpiresIn() <= 60);
		assertTrue(byAccessToken.introspect());
		// The real name comes from the user info fetched from the server.
		assertEquals("Alice", byAccessToken.getUserInfoFromServer().getRealname());

		OAuth2Credential byRefreshToken = OAuth2CredentialFactory.getCredentialByRefreshToken(byCode.getRefreshToken());
		// Refreshing yields both a new access token and a new refresh token.
		assertNotEquals(byCode.getAccessToken(), byRefreshToken.getAccessToken());
		assertNotEquals(byCode.getRefreshToken(), byRefreshToken.getRefreshToken());
	}

	@Test
	public void emptyOrRefusedTokens() throws Exception {
		// An empty refresh token gives null, while an unknown one is refused with
		// LoginExpiredException.
		assertNull(OAuth2CredentialFactory.getCredentialByRefreshToken(""));
		assertThrows(LoginExpiredException.class, () -> OAuth2CredentialFactory.getCredentialByRefreshToken("unknown"));
		// An empty access token is not treated like an empty refresh token: it throws
		// NullPointerException instead of returning null.
		assertThrows(NullPointerException.class, () -> OAuth2CredentialFactory.getCredentialByAccessToken("", false));
		assertThrows(OAuthProblemException.class, () -> OAuth2CredentialFactory.getCredentialByCode("bogus"));
		// A token that expired 10 seconds ago still constructs within the 30-second tolerance, yet
		// introspect reports it as no longer valid.
		assertFalse(new JWTCredential(sign(claims().withExpiresAt(in(-10))), false).introspect());
	}

	@Test
	public void jwtVerification() throws Exception {
		// Within the tolerance the claims stay readable, so userInfo "name" is "alice".
		assertEquals("alice", new JWTCredential(sign(claims().withExpiresAt(in(-10))), false).getUserInfo().get("name"));
		// Expiring 120 seconds ago exceeds the 30-second tolerance, so construction throws
		// TokenExpiredException.
		assertThrows(TokenExpiredException.class, () -> new JWTCredential(sign(claims().withExpiresAt(in(-120))), false));
		// A not-before time 120 seconds ahead is also beyond the tolerance, and it fails with the
		// JWT library's not-before message.
		JWTVerificationException early = assertThrows(JWTVerificationException.class,
				() -> new JWTCredential(sign(claims().withNotBefore(in(120))), false));
		assertTrue(early.getMessage().startsWith("The Token can't be used before"));
		// Any issuer other than "c2" is rejected, and a token signed with the unknown key fails
		// with SignatureVerificationException.
		assertThrows(JWTVerificationException.class, () -> new JWTCredential(sign(claims().withIssuer("other")), false));
		assertThrows(SignatureVerificationException.class, () -> new JWTCredential(claims().sign(otherKey), false));
	}

	@Test
	public void expiresInOfALongLivedToken() throws Exception {
		// Thirty days is 2,592,000 seconds. expiresIn must keep that full value, within a
		// 10-second margin, for a long expiry.
		int thirtyDays = 30 * 24 * 3600;
		int expiresIn = new JWTCredential(sign(claims().withExpiresAt(in(thirtyDays))), false).getExpiresIn();
		assertTrue(String.valueOf(expiresIn), expiresIn > thirtyDays - 10 && expiresIn <= thirtyDays);
	}

	@Test
	public void rolesOnlyForTheOwnClient() throws Exception {
		// With true as the second argument, roles appear only when the token's aid equals the
		// configured clientId "example-app".
		JWTCredential own = new JWTCredential(sign(claims()), true);
		assertTrue(own.getUserInfo().containsKey("roles"));
		assertFalse(own.isThirdPartCall());
		JWTCredential other = new JWTCredential(sign(claims().withClaim("aid", "other-app")), true);
		assertFalse(other.getUserInfo().containsKey("roles"));
		// For a foreign aid, userInfo carries the id as appid. The call counts as third-party only
		// when the second argument is true.
		assertEquals("other-app", other.getUserInfo().get("appid"));
		assertTrue(other.isThirdPartCall());
		assertFalse(new JWTCredential(sign(claims().withClaim("aid", "other-app")), false).isThirdPartCall());
	}
}
