/*
 * Keeps one Credential per thread in a ThreadLocal, read by SSOAuthenticationProvider; clearing it
 * makes later reads on that thread return null.
 */
package com.meltano.asp.comp.sys.oauth2.common;

public class CredentialStore {
	private static final ThreadLocal<Credential> localCredential = new ThreadLocal<Credential>();
	
	public static void setCurrCredential(Credential credential) {
		localCredential.set(credential);
	}
	
	public static Credential getCurrCredential() {
		return localCredential.get();
	}
	
	public static void clearCurrCredential() {
		if(localCredential.get() != null) {
			localCredential.remove();
		}
	}
}
