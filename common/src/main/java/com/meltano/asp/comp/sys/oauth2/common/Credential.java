package com.meltano.asp.comp.sys.oauth2.common;

import com.meltano.c2.sysmgr.User;

/**
 * 认证票据，Oath2认证过程中服务器返回的令牌。
 * */
public interface Credential {
	/**
	 * 用户令牌
	 * */
	public String getAccessToken();
	
	/**
	 * 获取该工程整合有效的OAuth2用户信息。 如果有效，则返回用户信息。如果无效，则返回null。
	 * 
	 * @return 返回用户信息，详见c2-sysmgr工程。
	 * */
	public User getUserInfo();
	

	/**
	 * 从OAuth2认证服务器获取当前令牌对应的用户信息（此操作会从OAuth2认证服务器进行查询操作，性能低下） 如果有效，则返回用户信息。如果无效，则返回null。
	 * 
	 * @return 返回用户信息，详见c2-sysmgr工程。
	 * */
	public User getUserInfoFromServer();
	
	/**
	 * 获取令牌时间
	 * @return 返回令牌过期时间（单位：秒）
	 */
	public int getExpiresIn();
	
	/**
	 * 校验当前Oauth2令牌是否有效
	 * */
	public boolean introspect();
}
