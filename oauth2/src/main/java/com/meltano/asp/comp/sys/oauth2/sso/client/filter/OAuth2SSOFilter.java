/*
 * Servlet filter that puts OAuth2 single sign-on in front of a web application. It strips the
 * context path from the request URI, then sends the request down one branch: anonymous
 * pass-through, the access-log, login-callback, logout, refresh-token, subject or client-logout
 * endpoint, or full authentication. Authentication reads the access token from the Authorization
 * header or the C2AT cookie. When that yields no credential, it falls back to the C2RT
 * refresh-token cookie and rewrites both cookies. A resolved credential is kept in CredentialStore
 * for the rest of the request and cleared in doFilter's finally block. When resource authorization
 * is on, roles are checked remotely per matched URL resource, failures become a login redirect, a
 * JSON error or a 403, and the configured SPIs are notified.
 */
package com.meltano.asp.comp.sys.oauth2.sso.client.filter;

import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.meltano.asp.comp.sys.oauth2.OAuth2Credential;
import com.meltano.asp.comp.sys.oauth2.OAuth2CredentialFactory;
import com.meltano.asp.comp.sys.oauth2.common.Credential;
import com.meltano.asp.comp.sys.oauth2.common.CredentialConfiguration;
import com.meltano.asp.comp.sys.oauth2.common.CredentialStore;
import com.meltano.asp.comp.sys.oauth2.common.exceptions.InvalidTokenException;
import com.meltano.asp.comp.sys.oauth2.common.exceptions.LoginExpiredException;
import com.meltano.asp.comp.sys.oauth2.common.exceptions.UnExpectedException;
import com.meltano.asp.comp.sys.oauth2.common.util.CORSUtil;
import com.meltano.asp.comp.sys.oauth2.common.util.CookieUtil;
import com.meltano.asp.comp.sys.oauth2.common.util.HeaderUtil;
import com.meltano.asp.comp.sys.oauth2.common.util.SSOUtils;
import com.meltano.asp.comp.sys.oauth2.common.util.StringUtils;
import com.meltano.asp.comp.sys.oauth2.resourceserver.bean.UrlResource;
import com.meltano.asp.comp.sys.oauth2.resourceserver.cache.UrlPermissionResourceCache;
import com.meltano.asp.comp.sys.oauth2.resourceserver.util.ApiGatewayRequestor;
import com.meltano.asp.comp.sys.oauth2.resourceserver.util.URLResourceType;
import com.meltano.c2.logger.C2Slf4jLogger;
import com.meltano.c2.logger.LoggerConstants;
import com.meltano.c2.logger.OpLogObject;
import com.meltano.c2.sysmgr.User;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.ParameterStyle;
import org.apache.oltu.oauth2.rs.request.OAuthAccessResourceRequest;
import org.json.JSONObject;

/**
 * One instance serves all requests, so per-request state lives only in locals and CredentialStore,
 * never in fields.
 */
public class OAuth2SSOFilter implements Filter {

	/**
	 * 登录超时错误类型常量
	 */
	public static final String ERROR_TYPE_LOGIN_EXPIRED = "login_expired";

	/**
	 * SSO helper used for anonymous-URL checks and for computing login and logout redirect URLs.
	 * It is obtained once at construction and shared by every request.
	 */
	private SSOUtils oAuth2SSOService;

	public OAuth2SSOFilter() {
		oAuth2SSOService = SSOUtils.getOAuth2SSOService();
	}

	@Override
	public void init(FilterConfig filterConfig) {
		// Configuration must be loaded first, because the isResourceAuthorizationEnabled check on
		// the next line reads it.
		CredentialConfiguration.init(filterConfig);
		// The URL permission cache is only initialised when resource authorization is switched on.
		// The accesslog branch and doResourceAuthcFilter rely on it being ready.
		if(CredentialConfiguration.isResourceAuthorizationEnabled()){
			UrlPermissionResourceCache.getInstance().init();
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		// Captured before any work so that insertAccessLog can report the latency of the whole
		// filtered request.
		long startTime = System.currentTimeMillis();

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// CORS headers are added before any branch runs, so error and redirect responses carry
		// them too.
		CORSUtil.addCORSHeaders(httpRequest, httpResponse);

		// Routing works on the path relative to the context. Example: context "/app" and URI
		// "/app/oauth2-login" give "/oauth2-login". An empty or "/" context leaves the URI
		// unchanged.
		String base = httpRequest.getContextPath();
		String currentURL = httpRequest.getRequestURI();
		if(!StringUtils.isEmpty(base) && !StringUtils.isEmpty(currentURL) && !"/".equals(base)){
			currentURL = currentURL.substring(base.length());
		}

		try {
			// Order matters. The three anonymous checks run before any endpoint match, so a URL
			// declared anonymous never reaches the login, logout or refresh handlers below. Only
			// the config-based anonymous branch still tries to attach a credential.
			if(oAuth2SSOService.isAnonUrlByStaticRes(httpRequest,currentURL)){
				chain.doFilter(httpRequest, httpResponse);
			}else if(oAuth2SSOService.isAnonUrlBySpi(httpRequest,currentURL)){
				chain.doFilter(httpRequest, httpResponse);
			}else if(oAuth2SSOService.isAnonUrlByConfig(currentURL)){
				doAonoUrlFilter(httpRequest,httpResponse,chain);
			}else if("/sso/v1/accesslog".equals(currentURL)){
				// The access-log endpoint only records a visit for the resource matching the "uri"
				// parameter. A missing or empty uri, an unmatched resource or a failed credential
				// lookup skips logging.
				String uri = httpRequest.getParameter("uri");
				if(uri != null && !"".equals(uri)){
					UrlResource matchedResource = UrlPermissionResourceCache.getInstance().getMatchedResourceIdWithUri(uri);
					if(matchedResource != null){
						// getCredential writes its own redirect or 403 response on failure and
						// returns null, so nothing more is done here in that case.
						Credential credential = getCredential(httpRequest, httpResponse, chain);
						if (credential != null) {
							CredentialStore.setCurrCredential(credential);
							insertAccessLog(httpRequest,matchedResource,startTime);
						}
					}
				}
			}else if("/oauth2-login".equals(currentURL)){
				doOAuth2LoginFilter(httpRequest, httpResponse, chain);
			}else if("/oauth2-logout".equals(currentURL)){
				doOAuth2LogoutFilter(httpRequest, httpResponse, chain);
			}else if("/oauth2/refresh_token".equals(currentURL)){
				doRefreshToken(httpRequest, httpResponse, chain);
			}else if("/ws/getSubject".equals(currentURL)){
				doGetSubject(httpRequest, httpResponse, chain);
			}else if("/ws/logout".equals(currentURL)){
				doClientLogout(httpRequest, httpResponse);
			}else{
				doAuthcFilter(httpRequest,httpResponse,chain, startTime);
			}

		}
		finally {
			// Clears the credential set by any branch, even when a handler throws. This keeps a
			// credential from staying attached to the thread after the request ends.
			CredentialStore.clearCurrCredential();
		}
	}

	/**
	 * 获取当前请求的accessToken
	 */
	private String getAccessToken(HttpServletRequest request) {
		String accessToken = null;

		try {
			// The Oltu request parses the bearer token from the Authorization header only. Both
			// OAuth exceptions are ignored so that the cookie fallback below gets its chance.
			OAuthAccessResourceRequest oauthRequest = new OAuthAccessResourceRequest(
					request, ParameterStyle.HEADER);
			accessToken = oauthRequest.getAccessToken();
		} catch (OAuthSystemException e) {
		} catch (OAuthProblemException e) {
		}

		// The C2AT cookie is consulted only when the header gave no token, so a header token
		// always wins over the cookie.
		if (StringUtils.isEmpty(accessToken)) {
			accessToken = CookieUtil.getCookieByName(request, "C2AT");
		}

		return accessToken;
	}

	/**
	 * 尝试获取有效的凭证信息，如果在这个过程中刷新了AccessToken，则set cookie
	 * 
	 * @param request
	 *            HttpServletRequest实例
	 * @param response
	 *            HttpServletResponse实例
	 * @return 用户凭证信息
	 * @throws InvalidTokenException 
	 */
	public Credential tryGetCredential(HttpServletRequest request,
			HttpServletResponse response) throws LoginExpiredException, UnExpectedException, InvalidTokenException {
		String accessToken = getAccessToken(request);

		Credential credential = null;

		try{
			// A null token, an expired token, or a verification error other than the not-before
			// case all leave credential null. That drives the refresh-token path below instead of
			// failing the request.
			credential = OAuth2CredentialFactory
				.getCredentialByAccessToken(accessToken,HeaderUtil.isAPIRequest(request));
		} catch (NullPointerException  e) {
				
		} catch (TokenExpiredException e) {
			
		}
		// 处理由于认证服务器与业务系统时间不同步的问题
		catch(JWTVerificationException e) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			System.err.println("jwt token 校验失败............................系统当前时间为："+df.format(new Date()));
			System.err.println(e.getMessage());
			String errorMessage = e.getMessage();
			// Only a not-before failure is raised as InvalidTokenException, since a refresh would
			// not fix a clock mismatch. Callers turn this into a 403.
			if(StringUtils.startsWithIgnoreCase(errorMessage, "The Token can't be used before")) {
				throw new InvalidTokenException("凭证校验失败："+e.getMessage(), e);
			}
		
		}
		

		// Reached when the access token was absent or unusable. The refresh token from the C2RT
		// cookie is then the only way to get a credential without sending the user to log in
		// again.
		if (null == credential) {
			String refreshToken = CookieUtil.getCookieByName(request, "C2RT");

			if (StringUtils.isEmpty(refreshToken)) {
				throw new LoginExpiredException("没有找到任何凭证");
			} else {
				// The refresh exchange may itself throw LoginExpiredException, which propagates to
				// the caller as an expired login.
				OAuth2Credential newCredential = OAuth2CredentialFactory
						.getCredentialByRefreshToken(refreshToken);

				if (null == newCredential) {
					throw new UnExpectedException("更新用户凭证时时发生了未知错误，请稍候再试或联系管理员检查应用状态");
				}

				// The new access-token cookie gets max age -1, which is a browser-session cookie.
				// The refresh-token cookie lifetime comes from getRTMaxAge.
				CookieUtil
						.setCookie(
								request,
								response,
								"C2AT",
								newCredential.getAccessToken(), -1);
				CookieUtil
						.setCookie(
								request,
								response,
								"C2RT",
								newCredential.getRefreshToken(),
								this.getRTMaxAge(newCredential));

				// The new access token is verified again so that the returned credential is
				// decoded the same way as on the normal path. API-request mode is passed as false
				// here regardless of the request headers.
				try {
					// 这个凭证有可能是非法的，比如在后端各服务器之间时间相差较大，生成的token就会为空
					credential = OAuth2CredentialFactory
							.getCredentialByAccessToken(newCredential
									.getAccessToken(), false);
				} catch (NullPointerException e) {
					throw new UnExpectedException("从认证服务器获取的token为空，请联系管理员");
				} catch (TokenExpiredException e) {
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					System.err
							.println("jwt token 校验失败............................系统当前时间为："
									+ df.format(new Date()));
					System.err.println(e.getMessage());
					throw new LoginExpiredException(
							"新生成的token已过期，认证失败，很有可能是由后端各服务器之间时间不同步引起的，请联系管理员检查环境!");
				}
				// 处理因授权服务器与应用服务器时间不同步引起的校验失败
				catch(JWTVerificationException e) {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					System.err.println("jwt token 校验失败............................系统当前时间为："+df.format(new Date()));
					System.err.println(e.getMessage());
					String errorMessage = e.getMessage();
					if(StringUtils.startsWithIgnoreCase(errorMessage, "The Token can't be used before")) {
						throw new LoginExpiredException("新生成的token已过期，认证失败，很有可能是由后端各服务器之间时间不同步引起的，请联系管理员检查环境!");
					}else {
						throw new UnExpectedException("新生成的token签名校验未通过，请联系管理员检查配置，错误信息："+errorMessage);
					}
				}
			}
		}

		return credential;
	}

	/**
	 * Variant for anonymous URLs: every exception, including the checked login and token
	 * exceptions, is turned into null so the request can still continue.
	 */
	public Credential tryGetCredentialSafe(HttpServletRequest request, HttpServletResponse response){

		try{

			return tryGetCredential(request, response);
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * 白名单过滤器 如果能取得到有效Token，则设置当前线程凭证
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public void doAonoUrlFilter(HttpServletRequest request,HttpServletResponse response,FilterChain chain) throws IOException, ServletException{

		// A credential is only attached when one can be obtained. With one, the authorization
		// SPI's success hook receives the chain instead of this method calling it. Without one,
		// the chain continues anonymously.
		Credential credential = tryGetCredentialSafe(request, response);
		if(credential!=null){
			CredentialStore.setCurrCredential(credential);
			CredentialConfiguration.getAuthrizationSpi().onTokenCheckSuccess(request, response,
					chain,credential);
		}else{
			chain.doFilter(request, response);
		}
	}

	/**
	 * 使用refresh token换取新凭证
	 */
	private void doRefreshToken(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain) throws IOException, ServletException {

		// An explicit refresh_token request parameter takes precedence over the C2RT cookie.
		String refreshToken = request.getParameter("refresh_token");
		if (StringUtils.isEmpty(refreshToken)) {
			refreshToken = CookieUtil.getCookieByName(request, "C2RT");
		}

		if (StringUtils.isEmpty(refreshToken)) {
			this.redirectToLoginPage(request, response, chain,"","Refresh Token为空，换取新凭证失败");
			return;
		}

		try {
			// On success, both cookies are rewritten and the new tokens are also returned as JSON
			// with fields accessToken, refreshToken, expires and reExpires. Script clients can
			// therefore use the body while browsers use the cookies.
			OAuth2Credential credential = OAuth2CredentialFactory
					.getCredentialByRefreshToken(refreshToken);

			CookieUtil
					.setCookie(
							request,
							response,
							"C2AT",
							credential.getAccessToken(), -1);
			CookieUtil
					.setCookie(
							request,
							response,
							"C2RT",
							credential.getRefreshToken(),
							this.getRTMaxAge(credential));
			response.setContentType("application/json;charset=UTF-8");

			JSONObject result = new JSONObject();
			result.put("accessToken", credential.getAccessToken());
			result.put("refreshToken", credential.getRefreshToken());
			result.put("expires", credential.getExpires());
			result.put("reExpires", credential.getReExpires());
			response.getWriter().write(result.toString());
			response.flushBuffer();

		} catch (LoginExpiredException e) {
			this.redirectToLoginPage(request, response, chain,"","Refresh Token换取新凭证失败");
		}
	}
	
	
	/**
	 * 客户登出时的返回,以获得重定向登出的地址
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void doClientLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Returns JSON of the form {"result": logoutUrl} so a client can perform the logout
		// redirect itself.
		response.setContentType("application/json;charset=UTF-8");
		
		JSONObject result = new JSONObject();
		result.put("result", oAuth2SSOService.caculateRedirectLogoutUrl(request));
		response.getWriter().write(result.toString());
		response.flushBuffer();
	}

	/**
	 * 校验授权码，获取用户信息
	 */
	private void doOAuth2LoginFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		String error = request.getParameter("errorCode");
		String errorDescription = request.getParameter("errorMessage");
		// An errorCode parameter on the callback means the authorization server reported a
		// failure. The request stops with an error page and no code exchange happens.
		if (null != error && !error.trim().equals("")) {
			// Only access_denied gets an automatic redirect, and it goes to the logout URL. Any
			// other error code shows the message without a redirect.
			if ("access_denied".equals(error)) {
				handleLoginError(response,errorDescription,oAuth2SSOService.caculateRedirectLogoutUrl(request));
			} else {
				handleLoginError(response,errorDescription,null);
			}

			return;
		}

		String code = request.getParameter("code");

		try {
			if (StringUtils.isEmpty(code)) {
				handleLoginError(response,"没有授权码",null);
				return;
			}

			// Exchanges the authorization code for tokens. An invalid code surfaces as
			// OAuthProblemException and a server-side failure as OAuthSystemException, each
			// handled below.
			OAuth2Credential credential = OAuth2CredentialFactory
					.getCredentialByCode(request.getParameter("code"));
			
			//这句代码纯粹是为了校验一下传回的accesstoken是否有效
			OAuth2CredentialFactory
			.getCredentialByAccessToken(credential.getAccessToken(),false);
			if (credential != null) {
				CookieUtil
						.setCookie(
								request,
								response,
								"C2AT",
								credential.getAccessToken(), -1);
				CookieUtil
						.setCookie(
								request,
								response,
								"C2RT",
								credential.getRefreshToken(),
								this.getRTMaxAge(credential));

				//放入当前线程
				CredentialStore.setCurrCredential(credential);

				CredentialConfiguration
						.getAuthenticateSpi()
						.onAuthenticateSuccessHandler(request, response, chain, credential);
			}

		} catch (OAuthSystemException e) {
			// Server-side OAuth failures are handed to the authenticate SPI together with the
			// logout redirect URL, rather than rendered here.
			CredentialConfiguration.getAuthenticateSpi().onServerFailedHandler(request, response, e, chain,oAuth2SSOService.caculateRedirectLogoutUrl(request));
		} catch (OAuthProblemException e) {
			// The code is shown in the escaped error page, and the 5-second refresh points back to
			// the login URL so the user can start a new authorization.
			handleLoginError(response,
					"授权码[" + code + "]无效，认证失败",
					oAuth2SSOService.caculateRedirectLoginUrl(request));
		}
		// 应用服务器与认证服务器时间不同步时，token校验会失败，此时给个友好提示
		catch (TokenExpiredException e) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			System.err.println("jwt token 校验失败............................系统当前时间为："+df.format(new Date()));
			System.err.println(e.getMessage());
			handleLoginError(response,
					"新生成的token已失效，认证失败，很有可能是由后端服务器时间晚于授权服务器时间，请联系管理员同步时间服务器!",
					oAuth2SSOService.caculateRedirectLoginUrl(request));
			
		}catch(JWTVerificationException e) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			System.err.println("jwt token 校验失败............................系统当前时间为："+df.format(new Date()));
			System.err.println(e.getMessage());
			String errorMessage = e.getMessage();
			if(StringUtils.startsWithIgnoreCase(errorMessage, "The Token can't be used before")) {
				handleLoginError(response,
						"新生成的token已失效，认证失败，很有可能是由后端服务器时间早于授权服务器时间，请联系管理员同步时间服务器!",
						oAuth2SSOService.caculateRedirectLoginUrl(request));
			}else {
				handleLoginError(response,
						"校验新生成的Token时发生未知错误，请联系管理员检查，错误信息："+errorMessage,
						oAuth2SSOService.caculateRedirectLoginUrl(request));
			}
			
		}
	}

	/**
	 * 清理相关token cookie，并执行登出SPI
	 * 
	 * @param request
	 * @param response
	 * @param chain
	 * @throws IOException
	 * @throws ServletException
	 */
	private void doOAuth2LogoutFilter(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain) throws IOException,
			ServletException {

		String error = request.getParameter("errorCode");
		String errorDescription = request.getParameter("errorMessage");

		// The same errorCode convention as the login callback. On error, neither cookie is
		// removed.
		if (null != error && !error.trim().equals("")) {
			handleLoginError(response,errorDescription,null);
			return;
		}

		// Both token cookies are removed before the SPI runs, so the SPI's logout handling never
		// sees stale tokens.
		CookieUtil.removeCookie(request, response, "C2AT");
		CookieUtil.removeCookie(request, response, "C2RT");

		//执行SPI
		CredentialConfiguration
				.getAuthenticateSpi()
				.onServerLogoutHandler(request, response, chain,
						oAuth2SSOService.caculateRedirectLoginUrl(request));

	}

	/**
	 * 处理用户信息查询
	 */
	private void doGetSubject(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		// Each failure of tryGetCredential produces its own response and returns. The code below
		// only runs with a credential.
		Credential credential = null;

		try {
			credential = tryGetCredential(request, response);
		} catch(LoginExpiredException e){
			redirectToLoginPage(request, response, chain,ERROR_TYPE_LOGIN_EXPIRED,"用户本次登录已失效，需重新认证");
			return;
		} catch (InvalidTokenException e) {
			accessDenied(response, "凭证校验失败："+e.getMessage());
			return;
		}
		catch(UnExpectedException e) {
			accessDenied(response, e.getMessage());
			return;
		}

		// When route authorization is disabled, the credential is also introspected, and a failed
		// introspection counts as an expired login. With route authorization enabled, this check
		// is skipped.
		if(!CredentialConfiguration.isRouteAuthorizationEnabled() && !credential.introspect()){
			redirectToLoginPage(request, response, chain,ERROR_TYPE_LOGIN_EXPIRED,"用户本次登录已失效，需重新认证");
			return;
		}

		response.setContentType("application/json;charset=UTF-8");

		// The response body is the user info plus the current access token, which may be a freshly
		// refreshed one.
		JSONObject result = new JSONObject(credential.getUserInfo());
		result.put("accessToken", credential.getAccessToken());

		response.getWriter().write(result.toString());
		response.flushBuffer();
	}

	private void doAuthcFilter(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain,Long startTime) throws IOException, ServletException{
		// Full authentication path: get the credential, store it, run the resource permission
		// check, then either answer the batch permission query or hand off to the authorization
		// SPI.
		Credential credential = getCredential(request, response, chain);
		if(credential == null){
			return ;
		}

		// 将凭证存放进当前线程
		CredentialStore.setCurrCredential(credential);
		//资源权限过滤
		if(CredentialConfiguration.isResourceAuthorizationEnabled() && !doResourceAuthcFilter(request,response,startTime)){
			// doResourceAuthcFilter has already written a 403 response when it returns false, so
			// processing stops here.
			return;
		}
		//批量校验接口权限
		String currentURL = request.getRequestURI();
		// The batch permission endpoint is matched anywhere in the raw URI, context path included.
		// It is answered directly and never reaches the SPI.
		if(currentURL.indexOf("ws/isPermitedByBatch")!=-1){
			Map<String,Boolean> result = new HashMap<String,Boolean>();
			// Roles are read from the thread credential just stored. Each requested id is checked
			// against them separately.
			Object[] roles = (Object[])CredentialStore.getCurrCredential().getUserInfo().get("roles");
			String[] permExprArray = request.getParameterMap().get("permExpr[]");
			// A request without any permExpr[] values yields an empty result map rather than an
			// error.
			if (permExprArray == null) {
				permExprArray = new String[0];
			}
			
			// With resource authorization off, every requested id is reported as permitted.
			// Duplicate ids collapse into one map entry.
			for(String matchedResourceId:permExprArray){
				if(!CredentialConfiguration.isResourceAuthorizationEnabled()){
					result.put(matchedResourceId, true);
					continue;
				}

				try{
					if(this.isPermitted(roles, matchedResourceId)){
						result.put(matchedResourceId, true);
					}else{
						result.put(matchedResourceId, false);
					}
				}catch(Exception e){
					// Any failure of the remote check, such as a gateway or JSON error, is
					// reported as not permitted for that id only. The other ids are still checked.
					result.put(matchedResourceId, false);
				}
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("result", result);
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(jsonObject.toString());
			response.flushBuffer();
			return;
		}else{

			// Passes the chain to the SPI, which decides how the authenticated request continues.
			CredentialConfiguration.getAuthrizationSpi().onTokenCheckSuccess(request, response,
					chain,credential);
		}
	}

	private Credential getCredential(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		Credential credential = null;

		// Translates the three credential failures into responses: an expired login redirects to
		// login, while an invalid token or unexpected error gets a 403. The caller only has to
		// check for null.
		try {
			credential = tryGetCredential(request, response);
		} catch(LoginExpiredException e){
			redirectToLoginPage(request, response, chain, ERROR_TYPE_LOGIN_EXPIRED,"用户未登录或已超时");
			return null;
		} catch (InvalidTokenException e) {
			accessDenied(response, "凭证校验失败："+e.getMessage());
			return null;
		}
		catch(UnExpectedException e) {
			accessDenied(response, e.getMessage());
			return null;
		}
		return credential;
	}

	/**
	 * 资源权限过滤器
	 * @param httpRequest
	 * @param httpResponse
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	private boolean doResourceAuthcFilter(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse, Long startTime) throws UnsupportedEncodingException, IOException {
		// Users whose info has no "roles" entry are let through without a permission check.
		if(!CredentialStore.getCurrCredential().getUserInfo().containsKey("roles")){
			return true;
		}

		String base = httpRequest.getContextPath();
		String currentURL = httpRequest.getRequestURI();
		if(!StringUtils.isEmpty(base) && !StringUtils.isEmpty(currentURL) && !"/".equals(base)){
			currentURL = currentURL.substring(base.length());
		}

		// Requests that match no registered resource are not restricted.
		UrlResource matchedResource = UrlPermissionResourceCache.getInstance().getMatchedResourceId(httpRequest);
		if(matchedResource == null){
			return true;
		}

		Object[] roles = (Object[])CredentialStore.getCurrCredential().getUserInfo().get("roles");
		// An empty or null role list is also let through. A non-empty list with no permitted role
		// is denied.
		if(roles == null||roles.length==0){
			return true;
		}

		if(!isPermitted(roles,matchedResource.getId())){
			// Inner-service calls get a JSON 403 a program can parse. Other resources get the HTML
			// unauthorized page.
			if(matchedResource.getType().equals(URLResourceType.INNERSERVICE)){
				forbiddenCall(httpRequest,httpResponse,"","用户未授权服务调用权限.");
			}else{
				redirectToUnAuthorizedPage(httpRequest,httpResponse);
			}
			return false;
		}

		// Only permitted requests are logged, and insertAccessLog further limits logging to
		// function resources.
		insertAccessLog(httpRequest, matchedResource, startTime);
		return true;
	}

	private void insertAccessLog(HttpServletRequest httpRequest, UrlResource matchedResource, Long startTime) {
		// Only FUNCTION resources are logged. Services and other types return without writing an
		// operation log.
		if(!matchedResource.getType().equals(URLResourceType.FUNCTION)){
			return;
		}

		User userInfo = CredentialStore.getCurrCredential().getUserInfo();
		OpLogObject opLogObject = new OpLogObject();
		opLogObject.setUserId(userInfo.getId());
		opLogObject.setUserName(userInfo.getRealname());
		opLogObject.setOpType("visit");
		opLogObject.setObjType("function");
		opLogObject.setObjId(matchedResource.getId());
		opLogObject.setObjName(matchedResource.getName());
		opLogObject.setOpstatus(LoggerConstants.OP_STATUS_SUCCESS);
		long endTime = System.currentTimeMillis();
		// Latency runs from the start of doFilter. Example: a startTime of 1000 and an endTime of
		// 1250 give 250 ms.
		opLogObject.setLatency(endTime-startTime);
		opLogObject.setContent("您访问了["+matchedResource.getName()+"]功能,该功能的访问路径为："+matchedResource.getUri());
		C2Slf4jLogger.logOperation(opLogObject, httpRequest);

	}

	/**
	 * 设置HttpStatus
	 * @param request
	 * @param response
	 * @param errorType
	 * @param errorDescription
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	private void forbiddenCall(HttpServletRequest request,
									HttpServletResponse response, String errorType, String errorDescription) throws UnsupportedEncodingException, IOException {
		// The status is set before the body is written, so it is in place when the response is
		// committed.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		// A missing User-Agent becomes an empty string, so the browser checks below cannot hit
		// null.
		String userAgent = StringUtils.defaultString(request.getHeader("User-Agent")).toLowerCase();
		//Content-Type response header must be set as text/plain when serving content
		//to older versions of IE as they don't know how to parse 'application/json'
		if (userAgent.contains("msie") || (userAgent.contains("gecko") && userAgent.contains("rv:11"))) {
			response.setContentType("text/plain;charset=UTF-8");
		} else {
			response.setContentType("application/json;charset=UTF-8");
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("errorType", errorType);
		jsonObject.put("errorDescription", errorDescription);
		response.getOutputStream().write(jsonObject.toString().getBytes("UTF-8"));
		response.setHeader("Cache-Control", "private, no-store, no-cache, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);

	}

	/**
	 * 远程校验用户权限
	 * @param roles
	 * @param matchedResourceId
	 * @return
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	private boolean isPermitted(Object[] roles, String matchedResourceId) throws JsonParseException, JsonMappingException, IOException {
		StringBuilder queryParam = new StringBuilder();
		// Builds a repeated query parameter. Example: roles ["A","B"] give
		// "?roleCode=A&roleCode=B". An empty array gives no query string.
		for(int i = 0; i<roles.length; i++){
			queryParam.append(i==0?"?roleCode="+roles[i].toString():"&roleCode="+roles[i].toString());
		}
		ObjectMapper mapper = new ObjectMapper();
		// The body is a JSON array holding only this resource id, e.g. ["res1"].
		String result = ApiGatewayRequestor.doPost("/aip/v1/permissions/verify"+queryParam.toString(),mapper.writeValueAsString(Arrays.asList(new String[]{matchedResourceId})));
		// The gateway reply is parsed as a map from resource id to Boolean.
		JavaType jvt = mapper.getTypeFactory().constructParametricType(Map.class,String.class,Boolean.class);
		Map<String,Boolean> verifyResult = mapper.readValue(result, jvt);
		// An id absent from the reply, or a null map, is treated as not permitted.
		if (verifyResult != null && verifyResult.containsKey(matchedResourceId)) {
			return verifyResult.get(matchedResourceId);
		}

		return false;
	}


	public void redirectToUnAuthorizedPage(HttpServletRequest request,HttpServletResponse response) throws UnsupportedEncodingException, IOException{

		// Writes a fixed HTML 403 page for browser requests denied by resource permission.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		out.println("<html lang=\"en\">");
		out.println("<head>");
		out.println("<meta charset=\"UTF-8\">");
		out.println("<title></title>");
		out.println("</head>");
		out.println("<body>");
		out.println("<div style=\"width:100%;height:500px;display: flex;justify-content: center; align-items: center;\">");
		out.println("<div>");
		out.println("<img src=\"#\" alt=\"\" style=\"\">");
		out.println("<p style=\"text-align: center;color: #0f60be;font-weight: 500;font-size: 30px;display: block;\">403,Unauthorized Access</p>");
		out.println("</div>");
		out.println("</div>");
		out.println("</body>");
		out.println("</html>");

		response.setHeader("Cache-Control", "private, no-store, no-cache, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setCharacterEncoding("UTF-8");
		response.setDateHeader("Expires", 0);
		
	}

	/**
	 * 设置HttpStatus重定向登录页
	 * 
	 * @param request
	 * @param response
	 * @param chain
	 * @param errorType
	 * @param errorDescription
	 * @throws IOException
	 * @throws ServletException
	 */
	public void redirectToLoginPage(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain, String errorType,
			String errorDescription) throws IOException, ServletException {
		// Both token cookies are cleared first, so the client cannot keep retrying with the tokens
		// that just failed.
		CookieUtil.removeCookie(request, response, "C2AT");
		CookieUtil.removeCookie(request, response, "C2RT");

		String loginUrl = oAuth2SSOService.caculateRedirectLoginUrl(request);
		// AJAX and API callers cannot follow a login page, so they get the configured unauthorized
		// status and a JSON error instead of a redirect.
		if (HeaderUtil.isAJAXRequest(request)
				|| HeaderUtil.isAPIRequest(request)) {
			response.setStatus(CredentialConfiguration.getUnauthorizedStatus());
			String userAgent = StringUtils.defaultString(request.getHeader("User-Agent")).toLowerCase();

			//Content-Type response header must be set as text/plain when serving content
			//to older versions of IE as they don't know how to parse 'application/json'
			if (userAgent.contains("msie") || (userAgent.contains("gecko") && userAgent.contains("rv:11"))) {
				response.setContentType("text/plain;charset=UTF-8");
			} else {
				response.setContentType("application/json;charset=UTF-8");
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("errorType", errorType);
			jsonObject.put("errorDescription", errorDescription);
			response.getOutputStream().write(jsonObject.toString().getBytes("UTF-8"));
			response.setHeader("Cache-Control",
					"private, no-store, no-cache, must-revalidate");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);

			// These two headers let a script detect the missing login and find the login URL
			// without parsing the body.
			response.setHeader("nologin", "c2login");
			response.setHeader("loginurl", loginUrl);
		} else {
			// http 307表示临时重定向，相比http302来说语义更明显
			String base = request.getContextPath();
			String currentURL = request.getRequestURI();
			if (!StringUtils.isEmpty(base) && !StringUtils.isEmpty(currentURL)
					&& !"/".equals(base)) {
				currentURL = currentURL.substring(base.length());
			}
			// The query string is kept so the user can return to the exact page. Example:
			// "/orders" with query "id=5" becomes backUrl=%2Forders%3Fid%3D5.
			String queryStr = request.getQueryString();
			if (!StringUtils.isEmpty(queryStr)) {
				currentURL = currentURL + "?"+ queryStr;
			}

			// No backUrl is added for the root path or an empty path.
			if (!StringUtils.isEmpty(currentURL) && !currentURL.equals("/")) {
				loginUrl = loginUrl + "?backUrl="+ URLEncoder.encode(currentURL, "utf-8");
			}
			 
			response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
			response.setHeader("Location", loginUrl);

		}

		// The SPI is told of every failed token check, on both the AJAX and the browser path. It
		// receives the login URL, including backUrl in the browser case.
		CredentialConfiguration.getAuthrizationSpi().onTokenCheckFailed(
				request, response, chain, loginUrl);
	}
	
	public void accessDenied(ServletResponse response, String errMessage) {
		// An IOException while writing is swallowed, so callers never need to handle it.
		try {
			
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().write(escapeHtml(errMessage));
			((HttpServletResponse)response).setStatus(HttpServletResponse.SC_FORBIDDEN);
		} catch (IOException e) {
		
		}
		
	}

	
	public void handleLoginError(ServletResponse response, String errMessage, String redirectUrl) throws IOException {
		// The message is escaped because it can contain request values such as the errorMessage
		// parameter or the authorization code.
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write(escapeHtml(errMessage));
		((HttpServletResponse) response).setStatus(HttpServletResponse.SC_FORBIDDEN);
		// With a non-blank redirect URL, the page also sends a refresh header that navigates there
		// after 5 seconds, plus a link to go at once.
		if(null != redirectUrl && !redirectUrl.trim().equals("")) {
			((HttpServletResponse)response).setHeader("refresh","5;url="+redirectUrl);
			response.getWriter().write("<br/><br/>5秒后自动尝试重新登录，您也可以点击<a href='"+escapeHtml(redirectUrl)+"'>这里</a>立即重新登录");
		}
	}

	/**
	 * 转义写入HTML页面的文本，null返回空串
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		// "&" is replaced first so that the entities added afterwards are not escaped twice.
		// Example: "<a&b>" becomes "&lt;a&amp;b&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	
	/**
	 * 获取 RefreshToken Cookie 的最大生命周期
	 * 安全级别为"0"时使用RefreshToken的有效期，否则Cookie的maxage置成-1，随浏览器会话失效
	 */
	private int getRTMaxAge(OAuth2Credential credential){
		// Example: security level "0" with a refresh lifetime of 7200 seconds gives a cookie max
		// age of 7200. Any other level gives -1.
		return "0".equals(credential.getSecurityLevel()) ? credential.innerGetReExpiresInSeconds().intValue() : -1;
	}

	/**
	 * Nothing is released here. The permission cache started in init is left as it is.
	 */
	@Override
	public void destroy() {
		
	}

}
