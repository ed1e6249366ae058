/*
 * Fake Credential that always reports a valid, fixed token and serves one in-memory User for both
 * local and server lookups, needing no authorization server.
 */
package com.meltano.asp.comp.sys.oauth2.common.util;

import com.meltano.asp.comp.sys.oauth2.common.Credential;
import com.meltano.c2.sysmgr.User;

import java.util.Map;

public class MockCredential implements Credential {
	private User user;
	
	public MockCredential() {
		user = new User();
		user.setId("__mock_user_id");
		user.setName("__mock_user_account");
		user.setRealname("__模拟用户");
		user.put("appid", "__mock_app_id");

	}
	
	/**
	 * Starts from an empty User filled only from the given map, without the default mock id, name
	 * or app id.
	 */
	public MockCredential(Map<String, Object> userProperties) {
		super();
		user = new User();
		user.putAll(userProperties);
	}


	@Override
	public String getAccessToken() {
		return "mock_credential";
	}

	@Override
	public int getExpiresIn() {
		return 0;
	}

	@Override
	public User getUserInfo() {
		return user;
	}

	@Override
	public User getUserInfoFromServer() {
		return user;
	}

	@Override
	public boolean introspect() {
		return true;
	}

}
