package com.meltano.asp.comp.sys.oauth2.resourceserver.util;

/**
 * 基于Url鉴权的资源类型
 */
public interface URLResourceType {
	//功能
	String FUNCTION = "function";
	//页面
	String PAGE = "page";
	//内部服务
	String INNERSERVICE = "innerservice";
}
