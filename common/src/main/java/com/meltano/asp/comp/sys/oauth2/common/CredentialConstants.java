/*
 * Key strings naming credential attributes: user id, organizations, tenants, roles, jobs,
 * organization instances and user group ids, each a fixed literal for lookups.
 */
package com.meltano.asp.comp.sys.oauth2.common;

public class CredentialConstants {
	public static final String C2_SSO_CREDENTIAL_ORGS_KEY = "orgs";
	public static final String C2_SSO_CREDENTIAL_USERID_KEY = "userId";
	public static final String C2_SSO_CREDENTIAL_TENANTS_KEY = "tenants";
	public static final String C2_SSO_CREDENTIAL_ROLES_KEY = "roles";
	public static final String C2_SSO_CREDENTIAL_JOBS_KEY = "jobs";
	public static final String C2_SSO_CREDENTIAL_ORGINSTANCES_KEY = "orgInstances";
	public static final String C2_SSO_CREDENTIAL_USERGROUP_KEY = "userGroupIds";
}
