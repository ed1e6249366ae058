package com.meltano.asp.comp.sys.oauth2.common.spi;

import com.meltano.c2.sysmgr.User;

/**
 * 基于授权码模式时，如果应用系统提供了自定义的SubjectProvider，
 * 则需要根据OAuth2认证返回的userId重新获取用户信息。
 * */
public interface GetSubjectSpi {
	/**
	 * 基于授权码模式时，如果应用系统提供了自定义的SubjectProvider，则需要根据OAuth2认证返回的userId重新获取用户信息。
	 * */
	public User resolveUserInfo(final User user);
}
