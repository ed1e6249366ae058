/*
 * Read-only resource entry used by the authorization cache. It is either converted from an
 * AppResPri or copied from another entry with a different uri, and the copy never changes the
 * entry it came from.
 */
package com.meltano.asp.comp.sys.oauth2.resourceserver.bean;

import com.meltano.asp.comp.sys.oauth2.resourceserver.util.RequestMethod;

/**
 * 资源鉴权缓存中的Url资源，id为资源编码
 */
public class UrlResource {
	private String id;
	private String name;
	private String uri;
	private RequestMethod method;
	private String type;

	public UrlResource(AppResPri res) {
		this.id = res.getCode();
		this.name = res.getName();
		this.uri = res.getUri();
		// The method is upper-cased before valueOf, so "get" and "GET" both work. A null method
		// throws NullPointerException and an unknown name throws IllegalArgumentException.
		this.method = RequestMethod.valueOf(res.getMethod().toUpperCase());
		this.type = res.getType();
	}

	/**
	 * 复制资源并换成匹配到的uri模式，缓存中的资源保持不变
	 */
	public UrlResource(UrlResource resource, String uri) {
		this.id = resource.id;
		this.name = resource.name;
		this.uri = uri;
		this.method = resource.method;
		this.type = resource.type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUri() {
		return uri;
	}

	public RequestMethod getMethod() {
		return method;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "UrlResource[id=" + id + ", name=" + name + ", uri=" + uri + ", method=" + method + ", type=" + type + "]";
	}
}
