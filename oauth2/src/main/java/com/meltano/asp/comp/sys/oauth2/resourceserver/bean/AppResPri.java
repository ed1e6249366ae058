/*
 * Mutable bean holding one application resource as the gateway returns it, with every field a
 * plain string. UrlResource later turns method into a RequestMethod, so method has to name an HTTP
 * method, in any letter case.
 */
package com.meltano.asp.comp.sys.oauth2.resourceserver.bean;

/**
 * APIGateway返回的应用资源
 */
public class AppResPri {
	private String code;
	private String name;
	private String uri;
	private String method;
	private String type;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "AppResPri[code=" + code + ", name=" + name + ", uri=" + uri + ", method=" + method + ", type=" + type + "]";
	}
}
