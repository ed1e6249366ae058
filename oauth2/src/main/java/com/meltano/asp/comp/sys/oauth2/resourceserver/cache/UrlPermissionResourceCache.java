/*
 * Holds the URL-guarded resources registered for this client on the API gateway and finds which
 * one a servlet request hits. init() must run first: it downloads the list as JSON, defaults the
 * method, drops incomplete entries and swaps in a fresh set. getMatchedResourceId() tests each
 * stored uri through getMatchingPattern() and keeps the hits whose method equals the request's.
 * With no such hit it falls back to a plain uri comparison, then returns the first hit after
 * sorting.
 */
package com.meltano.asp.comp.sys.oauth2.resourceserver.cache;

import com.meltano.asp.comp.sys.oauth2.common.CredentialConfiguration;
import com.meltano.asp.comp.sys.oauth2.common.util.StringUtils;
import com.meltano.asp.comp.sys.oauth2.resourceserver.bean.AppResPri;
import com.meltano.asp.comp.sys.oauth2.resourceserver.bean.UrlResource;
import com.meltano.asp.comp.sys.oauth2.resourceserver.util.AntPathMatcher;
import com.meltano.asp.comp.sys.oauth2.resourceserver.util.ApiGatewayRequestor;
import com.meltano.asp.comp.sys.oauth2.resourceserver.util.PathMatcher;
import com.meltano.asp.comp.sys.oauth2.resourceserver.util.RequestMethod;
import com.meltano.asp.comp.sys.oauth2.resourceserver.util.UrlPathHelper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlPermissionResourceCache {

    private Logger LOGGER = LoggerFactory.getLogger(UrlPermissionResourceCache.class);
    
	private static UrlPermissionResourceCache INSTANCE;

	/**
	 * Replaced whole by init() rather than mutated, so a lookup iterating the previous set is not
	 * disturbed by a reload; while it is empty, both lookups return null.
	 */
	private Set<UrlResource> patterns = new HashSet<>();

	private UrlPathHelper pathHelper = new UrlPathHelper();

	private PathMatcher pathMatcher = new AntPathMatcher();

	private final boolean useSuffixPatternMatch;

	private final boolean useTrailingSlashMatch;
	
	public static synchronized UrlPermissionResourceCache getInstance() {
		if (INSTANCE == null)
			INSTANCE = new UrlPermissionResourceCache();
		return INSTANCE;
	}

	private UrlPermissionResourceCache() {
		this.useSuffixPatternMatch = true;
		this.useTrailingSlashMatch = true;
	}

	/**
	 * 从远端拉取应用的resourceId和uri,method的映射关系并加载到缓存
	 */
	public void init() {
		LOGGER.info("资源鉴权缓存开始初始化.");
		try {
			
			String result = ApiGatewayRequestor.doGet("/aip/v1/apps/" + CredentialConfiguration.getClientId()
					+ "/resources?type=function&type=page&type=innerservice");
			
			// An empty reply keeps the previously loaded set and skips the completion log.
			if (StringUtils.isEmpty(result)) {
				return;
			}

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			List<AppResPri> resources = mapper.readValue(result, new TypeReference<List<AppResPri>>() {
			});

			// Built only after the JSON has parsed, so a failed download or parse leaves the old
			// set in place.
			patterns = new HashSet<>();

			if (resources != null && resources.size() != 0) {
				for (AppResPri res : resources) {
					
					if( res.getMethod() == null ) {
						res.setMethod("GET");
					}
					
					if (StringUtils.isEmpty(res.getUri()) || StringUtils.isEmpty(res.getCode())
							|| StringUtils.isEmpty(res.getType())) {
						LOGGER.error(res.toString() + ",必填属性为空(必填属性包括uri、method、code和type),将不会加载到资源鉴权缓存,请联系应用管理员处理...");
						continue;
					}

					patterns.add(new UrlResource(res));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error("资源鉴权缓存初始化失败,调用远程请求时出现异常,错误内容为:" + e.getMessage());
		}

		LOGGER.info("资源鉴权缓存初始化完成,初始化基于Url鉴权(服务、功能、页面)的权限资源数:" + patterns.size());
	}

	/**
	 * 根据HttpServletRequest查找最佳匹配的资源,前提是在远端创建了相关资源
	 */
	public UrlResource getMatchedResourceId(HttpServletRequest request) {

		if (patterns.isEmpty())
			return null;

		String lookupPath = pathHelper.getLookupPathForRequest(request);

		// Keyed by uri, so two hits with the same uri keep only the later resource here while the
		// uri is listed twice.
		Map<String, UrlResource> sn2Res = new HashMap<>(); // key : uri
		List<String> sns = new ArrayList<>();
		List<UrlResource> matches = new ArrayList<>();

		//遍历patterns进行模式匹配
		for (UrlResource pattern : patterns) {
			UrlResource match = getMatchingPattern(pattern, lookupPath);
			if (match != null && match.getMethod().equals( RequestMethod.valueOf(request.getMethod()) ) ) {
				sn2Res.put(match.getUri(), match);
				sns.add(match.getUri());
			}
		}

		//如果没有正常匹配,直接比较uri是否相等
		if (sn2Res.size() == 0) {
			// Runs only when no pattern hit survived and, unlike the loop above, ignores the
			// request method.
			UrlResource match = getMatchedResourceIdWithUri(lookupPath);
			if (match != null) {
				sn2Res.put(match.getUri(), match);
				sns.add(match.getUri());
			}
		}

		// The order comes from the path matcher's comparator for this lookup path, and the first
		// uri after sorting is the resource returned.
		Collections.sort(sns, pathMatcher.getPatternComparator(lookupPath));
		
		for (String sn : sns) {
			matches.add(sn2Res.get(sn));
			LOGGER.debug("请求:【" + lookupPath + "】命中资源:" + sn2Res.get(sn).toString());
		}
		
		if(matches.size() == 0) {
			return null;
		}else {
			LOGGER.debug("请求:【" + lookupPath + "】最佳命中资源:" + matches.get(0).toString());
			return matches.get(0);
		}
		
	}
	
	/**
	 * Matches when the stored uri equals uri, or equals uri prefixed with '#/', '#' or '/', or
	 * when uri equals the stored uri prefixed with '/'. For example, uri '/a' matches a stored
	 * '#/a' through the '#' case. With several hits the last one iterated wins, and HashSet
	 * iteration order is not defined.
	 */
	public UrlResource getMatchedResourceIdWithUri(String uri) {
		if (patterns.isEmpty())
			return null;
		
		UrlResource result = null;
		
		for(UrlResource urlResource : patterns) {
			if(uri.equals(urlResource.getUri()) ||
					("#/" + uri).equals(urlResource.getUri()) ||
					("#" + uri).equals(urlResource.getUri()) ||
					("/" + uri).equals(urlResource.getUri()) ||
					uri.equals("/" + urlResource.getUri())) {
				result = urlResource;
			}
		}
		
		return result;
	}

	/**
	 * 模式匹配的核心方法
	 */
	private UrlResource getMatchingPattern(UrlResource resource, String lookupPath) {
		// Attempts run in order: exact equality, then uri plus '.*' when the uri has no dot, then
		// the uri itself as a pattern, then uri plus '/'. The first success returns.
		if (resource.getUri().equals(lookupPath)) {
			return resource;
		}
		if (this.useSuffixPatternMatch) {
			boolean hasSuffix = (resource.getUri().indexOf('.') != -1);
			// A hit through a derived pattern returns a copy carrying that pattern as its uri. For
			// example, a stored '/users' hit via '/users.*' yields uri '/users.*', which the
			// caller then uses as map key and sort input.
			if (!hasSuffix && this.pathMatcher.match(resource.getUri() + ".*", lookupPath)) {
				return new UrlResource(resource, resource.getUri() + ".*");
			}
		}
		if (this.pathMatcher.match(resource.getUri(), lookupPath)) {
			return resource;
		}
		if (this.useTrailingSlashMatch) {
			if (!resource.getUri().endsWith("/") && this.pathMatcher.match(resource.getUri() + "/", lookupPath)) {
				return new UrlResource(resource, resource.getUri() + "/");
			}
		}
		return null;
	}

}
