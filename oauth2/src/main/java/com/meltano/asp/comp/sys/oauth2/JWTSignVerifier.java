/*
 * Lazily builds one process-wide verifier from an RSA public key in PEM form. The key path comes
 * from configuration and is read either from the classpath or from the file system. The verifier
 * checks RS256 signatures, the issuer "c2" and expiry, with a configured leeway. getInstance
 * returns null when no path is configured or loading fails; because instance then stays null, the
 * next call tries again.
 */
package com.meltano.asp.comp.sys.oauth2;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.meltano.asp.comp.sys.oauth2.common.CredentialConfiguration;
import com.meltano.asp.comp.sys.oauth2.common.util.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * 在resource_server里使用，验证jwt是否合法
 *
 */
public class JWTSignVerifier {

	/**
	 * Null until a load succeeds; once set, it is returned without rereading the key.
	 */
	private static JWTSignVerifier instance;
	
	private JWTVerifier verifier;
	
	public static JWTSignVerifier getInstance() {
		if(instance == null) {
			String pkFilePath = CredentialConfiguration.getJWTPublicKey();
			// A missing or empty path returns null without caching anything; JWTCredential treats
			// null as a missing key.
			if(StringUtils.isEmpty(pkFilePath)) {
				return null;
			}
			
			try{
				InputStream in = null;
				// The "classpath:" prefix is matched ignoring case. The rest goes to
				// Class.getResourceAsStream, so "classpath:/keys/pub.pem" looks up "/keys/pub.pem"
				// from the classpath root, while a path without a leading slash resolves against
				// this class's package.
				if(StringUtils.startsWithIgnoreCase(pkFilePath, "classpath:")) {
					String realPath = pkFilePath.substring("classpath:".length());
					in = JWTSignVerifier.class.getResourceAsStream(realPath);
				} else {
					in = new FileInputStream(pkFilePath);
				}
				// The cast holds because the key is built by an "RSA" KeyFactory.
				RSAPublicKey publicKey = (RSAPublicKey) readPublicKeyPem(in);
				Algorithm clientSideAlgorithm = Algorithm.RSA256(publicKey);
				
				// acceptLeeway takes seconds; a token whose expiry or not-before time is off by up
				// to that many seconds still passes.
				JWTVerifier verifier = JWT.require(clientSideAlgorithm)
						.withIssuer("c2")
						.acceptLeeway(CredentialConfiguration.getTokenVerificationEndurance())
						.build();
				// Reached only when every step succeeds. Any exception is printed and falls
				// through, so null is returned.
				instance = new JWTSignVerifier(verifier);
				
			} catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	        } catch (InvalidKeySpecException e) {
	            e.printStackTrace();
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		}
		return instance;
	}
	
	private JWTSignVerifier(JWTVerifier verifier) {
		this.verifier = verifier;
	}
	
	/**
	 * Library verification exceptions are rethrown unchanged. Any other exception is wrapped in a
	 * JWTVerificationException whose message is the token, so callers only handle the declared
	 * types.
	 */
	public DecodedJWT verify(String token) throws JWTVerificationException, TokenExpiredException {
		try {
			return verifier.verify(token);
		} catch (TokenExpiredException tokenEx) {
			throw tokenEx;
		} catch (JWTVerificationException jwtEx) {
			throw jwtEx;
		} catch (Exception e) {
			throw new JWTVerificationException(token, e);
		}
	}

	/**
	 * Reads only the first PEM block, whose content must be an X.509 SubjectPublicKeyInfo. Closing
	 * the reader in finally also closes the underlying stream.
	 */
	private static PublicKey readPublicKeyPem(InputStream in) throws InvalidKeySpecException, IOException, NoSuchAlgorithmException {
        PemReader reader = new PemReader(new InputStreamReader(in));
        try {
            PemObject pemObject = reader.readPemObject();
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pemObject.getContent());
            return KeyFactory.getInstance("RSA").generatePublic(keySpec);
        } finally {
            reader.close();
        }
    }
	
}
