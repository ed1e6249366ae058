/*
 * Checks which cached resource from the gateway a request matches in UrlPermissionResourceCache.
 * It covers suffix and trailing-slash variants, the effect of the HTTP method, and the choice
 * between a wildcard pattern and a more specific one.
 */
package com.meltano.asp.comp.sys.oauth2.resourceserver.cache;

import static org.junit.Assert.*;

import com.meltano.asp.comp.sys.oauth2.Fixture;
import com.meltano.asp.comp.sys.oauth2.resourceserver.bean.UrlResource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * 资源来自替身API网关：report（GET /app/report）、docs（/app/docs/**）、docs-admin（/app/docs/admin）等
 */
public class UrlPermissionResourceCacheTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		Fixture.start();
	}

	/** 请求到达映射在/app/*上的Servlet，资源按应用内的完整路径匹配 */
	private static String match(String method, String uri) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
		request.setServletPath("/app");
		// Path info alone would be "/report", so matching report at all shows the lookup uses the
		// full "/app/report".
		request.setPathInfo(uri.substring("/app".length()));
		UrlResource resource = UrlPermissionResourceCache.getInstance().getMatchedResourceId(request);
		return resource == null ? null : resource.getId();
	}

	@Test
	public void requestsMatchTheBestResource() {
		assertEquals("report", match("GET", "/app/report"));
		// For GET, the ".json" suffix and a trailing slash still reach report. For POST, the exact
		// path yields report but the ".json" form yields nothing.
		assertEquals("report", match("GET", "/app/report.json"));
		assertEquals("report", match("GET", "/app/report/"));
		assertEquals("report", match("GET", "/app/report"));
		assertNull(match("POST", "/app/report.json"));
		assertEquals("report", match("POST", "/app/report"));
		// The specific docs-admin pattern wins over the docs wildcard for /app/docs/admin. Other
		// paths under /app/docs fall back to docs, and /app/whoami matches nothing.
		assertEquals("docs-admin", match("GET", "/app/docs/admin"));
		assertEquals("docs", match("GET", "/app/docs/intro"));
		assertNull(match("GET", "/app/whoami"));
		// The uri lookup also accepts a path without its leading slash.
		assertEquals("report", UrlPermissionResourceCache.getInstance().getMatchedResourceIdWithUri("app/report").getId());
	}
}
