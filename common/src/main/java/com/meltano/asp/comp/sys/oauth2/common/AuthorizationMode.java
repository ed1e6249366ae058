/*
 * Two ways access can be granted: by visible organizations, or by roles.
 */
package com.meltano.asp.comp.sys.oauth2.common;

public enum AuthorizationMode {
	/**
	 * 基于能见组织模式授权
	 */
	ORGS,
	/**
	 * 基于角色模式授权
	 */
	ROLES;
}
