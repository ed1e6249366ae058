/*
 * Servlet filter that authenticates each request by access token before the rest of the chain
 * runs. Every response gets CORS headers first, and URLs that SSOUtils reports as anonymous pass
 * straight through. Other URLs go to doAuthcFilter(), which reads the token from the Authorization
 * header or the C2AT cookie, turns it into a Credential and stores it in CredentialStore for
 * downstream code. Token problems end the request with an error body instead of calling the chain.
 */
package com.meltano.asp.comp.sys.oauth2.resourceserver.filter;

import com.auth0.jwt.exceptions.InvalidClaimException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.meltano.asp.comp.sys.oauth2.OAuth2CredentialFactory;
import com.meltano.asp.comp.sys.oauth2.common.Credential;
import com.meltano.asp.comp.sys.oauth2.common.CredentialConfiguration;
import com.meltano.asp.comp.sys.oauth2.common.CredentialStore;
import com.meltano.asp.comp.sys.oauth2.common.util.CORSUtil;
import com.meltano.asp.comp.sys.oauth2.common.util.CookieUtil;
import com.meltano.asp.comp.sys.oauth2.common.util.MockCredential;
import com.meltano.asp.comp.sys.oauth2.common.util.SSOUtils;

import java.io.IOException;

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
import org.springframework.web.util.HtmlUtils;

public class C2ResourceServerFilter implements Filter {

	private SSOUtils oAuth2SSOService = SSOUtils.getOAuth2SSOService();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Configuration must be loaded here before any request, as every later step reads
        // CredentialConfiguration.
        CredentialConfiguration.init(filterConfig);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

		// 加入跨域支持
		CORSUtil.addCORSHeaders(httpServletRequest, httpServletResponse);
        
        String currentURL = httpServletRequest.getRequestURI();
        
		try {
			if (oAuth2SSOService.isAnonUrl(httpServletRequest, currentURL)) {
				chain.doFilter(request, response);
				return;
			}

			doAuthcFilter(httpServletRequest, httpServletResponse, chain);
		}
		finally {
			// Runs for anonymous and authenticated paths alike, so a credential set for one
			// request is not left on the thread for the next request it serves.
			CredentialStore.clearCurrCredential();
		}
    }

    private void doAuthcFilter(HttpServletRequest request,
                               HttpServletResponse response,
                               FilterChain chain) throws IOException, ServletException {
    	
        Credential credential = null;
        try {
        	String accessToken = null;
        	
        	try {
    			// Parse problems with the header are swallowed so that a missing or malformed
    			// header falls through to the cookie.
    			OAuthAccessResourceRequest oauthRequest = new OAuthAccessResourceRequest(request, ParameterStyle.HEADER);
                //只从请求头中获取access_token的值
                accessToken = oauthRequest.getAccessToken();
    		} catch (OAuthSystemException e1) {
    		} catch (OAuthProblemException e) {
    		} 
        	
        	//再从Cookie中取数据
        	if(accessToken == null) {
        		 accessToken = CookieUtil.getCookieByName( request, "C2AT" );
        	}
        	
            credential = OAuth2CredentialFactory.getCredentialByAccessToken(accessToken,true);
        }catch (NullPointerException e) { //如果没有提供有效的凭证,并且不是调试模式,则返回错误信息
            if(!CredentialConfiguration.isDebugMode()) {
        		handleInvalidToken(request,response,chain,"","外部调用没有有效的凭证信息");
        		return;
        	}else{
        		// In debug mode a MockCredential lets the request proceed without a token.
        		credential = new MockCredential();
        	}
        }catch(InvalidClaimException e) {
			// InvalidClaimException must be caught before JWTVerificationException, its superclass
			// in java-jwt, because Java rejects a subclass catch placed after its superclass.
			handleInvalidToken(request,response,chain,"","凭证超时");
			return;
		}catch(JWTVerificationException e) {
			// The verification message is HTML-escaped because it is written into a text/html
			// body.
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().write("凭证校验失败，请检查配置:"+HtmlUtils.htmlEscape(e.getMessage()));
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		// When the factory returns null, the chain is not called and this filter writes nothing.
		if (credential != null) {
			CredentialStore.setCurrCredential(credential);
			chain.doFilter(request, response);
		}
    }

    @Override
    public void destroy() {

    }

    private void handleInvalidToken(HttpServletRequest request,HttpServletResponse response, FilterChain chain, String errorType,
			String errorDescription) throws IOException, ServletException {
		// The status code comes from configuration rather than a fixed 401.
		response.setStatus(CredentialConfiguration.getUnauthorizedStatus()); //设置状态码
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("errorType", errorType);
		jsonObject.put("errorDescription", errorDescription);

		String userAgent = request.getHeader("User-Agent");
		userAgent = userAgent == null ? "" : userAgent.toLowerCase();

		// Older Internet Explorer is detected by 'msie' and IE11 by 'gecko' plus 'rv:11'. Both get
		// text/plain while every other client gets application/json, and the body is the same JSON
		// either way.
		boolean isIE11 = userAgent.contains("msie") || (userAgent.contains("gecko") && userAgent.contains("rv:11"));

		if (isIE11) {
			response.setContentType("text/plain;charset=UTF-8");
		} else {
			response.setContentType("application/json;charset=UTF-8");
		}

		// The body is written as explicit UTF-8 bytes, matching the charset declared in the
		// content type.
		response.getOutputStream().write(jsonObject.toString().getBytes("UTF-8"));
	}
}
