package com.meltano.asp.comp.sys.oauth2.common;

/**
 * 需要查询的安全凭证属性
 * */
public enum CredentialField {
	/**
	 * 岗位信息
	 * */
	JOBS,
	/**
	 * 当前机构所属的租户信息
	 * */
	TENANTS;
}
