/*
 * Short string keys for user and application attributes, shared by implementing or importing code
 * so every reader and writer of these fields uses the same spelling.
 */
package com.meltano.asp.comp.sys.oauth2.common.util;

public interface JWTConstants {
	//用户id
	public final static String USER_ID_KEY = "uid";
	//用户真实名称
	public final static String USER_REAL_NAME_KEY = "un";
	//用户账号
	public final static String USER_ACCOUNT_KEY = "ac";
	//用户角色
	public final static String USER_ROLES_KEY = "ro";
	//用户组织
	public final static String USER_ORGIDS_KEY = "oid";
	//用户多租户
	public final static String USER_TENANT_KEY = "tenants";
	//应用id
	public final static String APP_ID_KEY = "aid";
	//是否移动端
	public final static String IS_MOBILE="im";
}
