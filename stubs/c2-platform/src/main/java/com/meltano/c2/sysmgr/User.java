package com.meltano.c2.sysmgr;

import java.util.HashMap;

/**
 * 替身：C2平台sysmgr的用户对象（仅含本项目调用的成员）。
 * 用户属性都存放在Map条目中，id、name、realname也不例外，便于整体转成JSON。
 */
public class User extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public String getId() {
		return (String) get("id");
	}

	public void setId(String id) {
		put("id", id);
	}

	public void setName(String name) {
		put("name", name);
	}

	public String getRealname() {
		return (String) get("realname");
	}

	public void setRealname(String realname) {
		put("realname", realname);
	}
}
