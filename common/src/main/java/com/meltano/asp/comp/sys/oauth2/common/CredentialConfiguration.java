/*
 * Holds one process-wide set of OAuth2 single sign-on settings in static fields and fills them
 * from a servlet FilterConfig through one of three setup methods: init for the full client filter,
 * routeinit for route-based resource checks, and init4AS, which reads init parameters and, for the
 * route token only, an environment variable. In init and routeinit, a non-empty environment
 * variable usually wins over the matching init parameter. Other code reads the values afterwards
 * through the static getters, so one of the setup methods must run first.
 * getAuthorizationServerUrl(request) pairs comma-separated server and client URLs to pick the pair
 * for each request. Scalar fields are overwritten on each setup call, while the anonymous URL set,
 * the origin set and the wildcard-origin flag only grow.
 */
package com.meltano.asp.comp.sys.oauth2.common;

import com.meltano.asp.comp.sys.oauth2.common.spi.DefaultSpi;
import com.meltano.asp.comp.sys.oauth2.common.spi.OAuth2AuthenticateSpi;
import com.meltano.asp.comp.sys.oauth2.common.spi.OAuth2AuthrizationSpi;
import com.meltano.asp.comp.sys.oauth2.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Description: SSO客户端属性设置类</p>
 */
public class CredentialConfiguration {

    /**
     * Logs extension classes that fail to load and traces each step of the per-request URL
     * resolution.
     */
    private static final Logger logger = LoggerFactory.getLogger(CredentialConfiguration.class);

    /**
     * OAuth2 SSO 配置参数
     */
    public static final String OAUTH2_SSO_CLIENTID = "clientId";
    public static final String OAUTH2_SSO_RESPONSE_TYPE = "responseType";
    public static final String OAUTH2_SSO_RELATED_CLIENTID = "relatedClientId";
    public static final String OAUTH2_SSO_CLIENTSECRET = "clientSecret";
    public static final String OAUTH2_SSO_AUTHRIZATION_SERVERURL = "authrizationServerUrl";
    public static final String OAUTH2_SSO_AUTHRIZATION_SERVE_INNERR_URL = "authrizationServerInnerUrl";
    public static final String OAUTH2_SSO_CLIENT_URL = "clientUrl";
    public static final String OAUTH2_SSO_ROUTE_URL = "routeUrl";
    public static final String OAUTH2_SSO_ROUTE_CLIENT_URL = "routeClientUrl";
    public static final String OAUTH2_SSO_THIRDPART_AUTHORIZATION_LOGOUT_URL = "thirdpartAuthorizationLogoutUrl";
    public static final String OAUTH2_SSO_ANONURL = "anonUrl";
    public static final String OAUTH2_SSO_AUTHRIZATION_SPI = "authrizationSpi";
    public static final String OAUTH2_SSO_AUTHENTICATE_SPI = "authenticateSpi";
    public static final String OAUTH2_SSO_SCOPE_PROVIDER = "scopeProvider";
    public static final String OAUTH2_SSO_SCOPES = "scopes";
    public static final String OAUTH2_SSO_DEBUG_MODE = "debugMode";
    public static final String OAUTH2_SSO_JWT_PUBLIC_KEY = "jwtPublicKey";
    public static final String OAUTH2_SSO_ALLOW_ORIGINS = "allowOrigins";
    public static final String OAUTH2_SSO_APIGATEWAY_URL = "apiGatewayUrl";
    public static final String OAUTH2_SSO_APIGATEWAY_APIKEY = "apiKey";
    /**
     * Read only by init4AS, and only after the SYSTEM_ROUTE_TOKEN environment variable turns out
     * empty.
     */
    public static final String OAUTH2_SSO_ROUTE_TOKEN = "routeToken";

    /**
     * 系统环境变量配置参数
     */
    public static final String SYSTEM_SSO_CLIENTID = "c2_sso_client_clientid";
    /**
     * In init and routeinit, a non-empty value from one of these variables is used, and the init
     * parameter with the matching OAUTH2_SSO_ key is consulted only when the variable is empty.
     */
    public static final String SYSTEM_SSO_RESPONSE_TYPE = "system_sso_response_type";
    public static final String SYSTEM_SSO_RELATED_CLIENTID = "c2_sso_related_client_clientid";
    public static final String SYSTEM_SSO_CLIENTSECRET = "c2_sso_client_clientsecret";
    public static final String SYSTEM_SSO_CLIENT_URL = "c2_sso_client_clienturl";
    public static final String SYSTEM_SSO_ROUTE_URL = "c2_sso_client_routeurl";
    public static final String SYSTEM_SSO_ROUTE_CLIENT_URL = "c2_sso_client_routeclienturl";
    public static final String SYSTEM_SSO_THIRDPART_AUTHORIZATION_LOGOUT_URL = "c2_sso_thirdpart_authorization_logout";

    public static final String SYSTEM_SSO_AUTHRIZATION_SERVERURL = "c2_sso_client_authrizationserverurl";
    public static final String SYSTEM_SSO_AUTHRIZATION_SERVE_INNERR_URL = "c2_sso_client_authrizationserverinnerurl";
    public static final String SYSTEM_SSO_ALLOW_ORIGINS = "c2_sso_client_alloworigins";
    public static final String SYSTEM_APIGATEWAY_SCHEMA = "c2_sso_proxy_apigateway_schema";
    public static final String SYSTEM_APIGATEWAY_HOST = "c2_sso_proxy_apigateway_host";
    public static final String SYSTEM_APIGATEWAY_PORT = "c2_sso_proxy_apigateway_port";
    public static final String SYSTEM_APIGATEWAY_APIKEY = "c2_sso_proxy_apigateway_apikey";
    public static final String SYSTEM_ENABLE_RESOURCE_AUTHENTICATION = "c2_sso_enable_resource_authentication";
    public static final String SYSTEM_ENABLE_TAM_AUTHENTICATION = "c2_sso_enable_tam_authentication";
    public static final String SYSTEM_ENABLE_ROUTE_AUTHENTICATION = "c2_sso_enable_route_authentication";
    public static final String SYSTEM_ENABLE_EXPAND_CREDENTIAL_FIELDS = "c2_sso_enable_expand_credential_fields";
    public static final String SYSTEM_TOKEN_VERIFICATION_ENDURANCE = "c2_sso_token_verifycation_endurance";
    public static final String SYSTEM_ROUTE_TOKEN = "c2_sso_route_token";

    /**
     * OAuth2 服务端地址
     */
    public static final String OAUTH2_SSO_AUTHORIZE_URL = "/oauth2/authorize";
    public static final String OAUTH2_SSO_ACCESSTOKEN_URL = "/oauth2/access_token";
    public static final String OAUTH2_SSO_REFRESHTOKEN_URL = "/oauth2/refresh_token";
    public static final String OAUTH2_SSO_USERINFO_URL = "/oauth2/user_info";
    public static final String OAUTH2_SSO_INTROSPECT_URL = "/oauth2/introspect";
    public static final String OAUTH2_SSO_LOGOUT_URL = "/oauth2/logout";

    /**
     * OAuth2 Client 端地址
     */
    public static final String OAUTH2_SSO_REDIRECTLOGIN_URL = "/oauth2-login";
    public static final String OAUTH2_SSO_REDIRECTLOGOUT_URL = "/oauth2-logout";
    public static final String OAUTH2_SSO_GETSUBJECT_URL = "/ws/getSubject";
    public static final String OAUTH2_SSO_CLIENT_LOGOUT_URL = "/ws/logout";

    /**
     * cookie、security context key
     */
    public static final String RE_EXPIRESIN = "re_expiresIn";
    public static final String SECURITY_LEVEL = "security_level";
    public static final String USER_EXPAND_INFOS = "user_expand_infos";

    /**
     * cookie 有效时间（秒）
     */
    public static final Long ACCESSTOKEN_MAXAGE = 60L;
    /**
     * Both ages are in seconds; the refresh value is 3.5 × 86400 = 302400.
     */
    public static final Long REFRESHTOKEN_MAXAGE = 302400L;//3.5天

    /**
     * 属性配置定义
     */
    public static final String OAUTH2_SSO_CREDENTIAL_FIELDS = "credentialFields";
    public static final String OAUTH2_SSO_AUTHORIZATION_MODE = "authorizationMode";
    public static final String OAUTH2_SSO_ENABLE_RESOURCE_AUTHORIZATION = "enableResourceAuthorization";
    public static final String OAUTH2_SSO_ENABLE_TAM_AUTHORIZATION = "enableTamAuthorization";
    public static final String OAUTH2_SSO_ENABLE_ROUTE_AUTHORIZATION = "enableRouteAuthorization";
    public static final String OAUTH2_SSO_ENABLE_EXPAND_CREDENTIAL_FIELDS = "enableExpandCredentialFields";
    public static final String OAUTH2_SSO_EXPAND_CREDENTIAL_FIELDS = "expandCredentialFields";
    public static final String OAUTH2_SSO_TOKEN_VERIFICATION_ENDURANCE = "tokenVerificationEndurance";

    /**
     * None of the setup methods writes this flag; it changes only through
     * setCredentialCacheEnabled and starts as false.
     */
    private static boolean credentialCacheEnabled = false;

    /**
     * May hold several comma-separated addresses that getAuthorizationServerUrl(request) pairs by
     * position with clientUrl.
     */
    private static String authorizationServerUrl;//授权服务端地址
    private static String authorizationServerInnerUrl;//授权服务端内网地址

    private static String clientId;//客户端编码
    private static String responseType;//授权类型
    private static String relatedClientId;//关联客户端编码
    private static String clientSecret;//密钥
    private static String clientUrl;//客户端地址
    private static String routeUrl;//路由地址
    /**
     * Used in place of the request URL when a request arrives through routeUrl.
     */
    private static String routeclientUrl;//路由后客户端地址
    private static String thirdpartAuthorizationLogoutUrl;//第三方授权登出地址
    /**
     * The setup methods never fill this field; they fill anonUrlSet instead, so it holds only what
     * setAnonUrl stored.
     */
    private static String anonUrl;//未授权资源
    private static String scopes;//客户端申请scopes
    private static String jwtPublicKey;//JWT公钥
    private static boolean debugMode;//是否为debug模式
    private static OAuth2AuthenticateSpi authenticateSpi;//认证拓展接口实现类
    private static OAuth2AuthrizationSpi authrizationSpi;//授权拓展接口实现类
    private static ScopeProvider scopeProvider;//scope拓展接口实现类
    /**
     * Filled only through setCredentialFields, and only with names that match a CredentialField
     * constant.
     */
    private static Set<CredentialField> credentialFieldSet = new HashSet<CredentialField>();//自定义属性
    /**
     * Set only by init4AS, which falls back to ORGS when no mode is configured.
     */
    private static AuthorizationMode mode;//自定义属性鉴权模式
    private static boolean enableResourceAuthorization;//是否开启SSO组件资源鉴权
    private static boolean enableTamAuthorization;//是否开启TAM授权
    private static boolean enableRouteAuthorization;//是否开启基于路由鉴权
    private static boolean enableExpandCredentialFields;//是否开启动态证书属性
    /**
     * Each init call replaces this list with a new one rather than adding to it.
     */
    private static List<String> expandCredentialFields = new ArrayList<String>();//动态证书属性字段

    private static String apikey;//APIGateway签名密钥
    private static String apigatewayUrl;//APIGateway地址
    /**
     * Never negative after setTokenVerificationEndurance runs; it is 0 when unset or unparsable.
     */
    private static long tokenVerificationEndurance;//Token校验容忍时间
    /**
     * Stays null until init4AS or setRouteToken assigns it.
     */
    private static String routeToken;

    /**
     * Filled from the anonUrl init parameter and never cleared, so entries from every setup call
     * add up; the set drops duplicates.
     */
    private static Set<String> anonUrlSet = new HashSet<String>();//未授权资源
    private static Set<String> allowOrigins = new HashSet<String>();//跨域地址

    /**
     * Fills the client-side settings; it throws NullPointerException before storing anything when
     * no authorization server URL is found in either source.
     */
    public static final void init(FilterConfig filterConfig) {
        /**
         * 读取环境变量参数
         */
        String clientId = System.getenv(SYSTEM_SSO_CLIENTID);
        if (StringUtils.isEmpty(clientId)) {
            clientId = filterConfig.getInitParameter(OAUTH2_SSO_CLIENTID);
        }
        String response_type = System.getenv(SYSTEM_SSO_RESPONSE_TYPE);
        if (StringUtils.isEmpty(response_type)) {
            response_type = filterConfig.getInitParameter(OAUTH2_SSO_RESPONSE_TYPE);
        }
        String relateClientId = System.getenv(SYSTEM_SSO_RELATED_CLIENTID);
        if (StringUtils.isEmpty(relateClientId)) {
            relateClientId = filterConfig.getInitParameter(OAUTH2_SSO_RELATED_CLIENTID);
        }

        String clientSecret = System.getenv(SYSTEM_SSO_CLIENTSECRET);
        if (StringUtils.isEmpty(clientSecret)) {
            clientSecret = filterConfig.getInitParameter(OAUTH2_SSO_CLIENTSECRET);
        }
        String serverUrl = System.getenv(SYSTEM_SSO_AUTHRIZATION_SERVERURL);
        if (StringUtils.isEmpty(serverUrl)) {
            serverUrl = filterConfig.getInitParameter(OAUTH2_SSO_AUTHRIZATION_SERVERURL);
        }
        String clientUrl = System.getenv(SYSTEM_SSO_CLIENT_URL);
        if (StringUtils.isEmpty(clientUrl)) {
            clientUrl = filterConfig.getInitParameter(OAUTH2_SSO_CLIENT_URL);
        }
        String routeUrl = System.getenv(SYSTEM_SSO_ROUTE_URL);
        if (StringUtils.isEmpty(routeUrl)) {
            routeUrl = filterConfig.getInitParameter(OAUTH2_SSO_ROUTE_URL);
        }
        String routeclientUrl = System.getenv(SYSTEM_SSO_ROUTE_CLIENT_URL);
        if (StringUtils.isEmpty(routeclientUrl)) {
            routeclientUrl = filterConfig.getInitParameter(OAUTH2_SSO_ROUTE_CLIENT_URL);
        }
        String thirdpartAuthorizationLogoutUrl = System.getenv(SYSTEM_SSO_THIRDPART_AUTHORIZATION_LOGOUT_URL);
        if (StringUtils.isEmpty(thirdpartAuthorizationLogoutUrl)) {
            thirdpartAuthorizationLogoutUrl = filterConfig.getInitParameter(OAUTH2_SSO_THIRDPART_AUTHORIZATION_LOGOUT_URL);
        }
        if (serverUrl == null || serverUrl.trim().equals("")) {
            throw new NullPointerException("authrizationServerUrl不能为空！请检查web.xml中的相关配置！");
        } else {
            if (serverUrl.trim().endsWith("/")) {
                serverUrl = serverUrl.trim().substring(0, serverUrl.trim().length() - 1);
            }
        }
        String serverInnerUrl = System.getenv(SYSTEM_SSO_AUTHRIZATION_SERVE_INNERR_URL);
        if (StringUtils.isEmpty(serverInnerUrl)) {
            serverInnerUrl = filterConfig.getInitParameter(OAUTH2_SSO_AUTHRIZATION_SERVE_INNERR_URL);
        }
        // With no inner URL configured, the public server URL is reused, so
        // authorizationServerInnerUrl is set from here on.
        if (serverInnerUrl == null || serverInnerUrl.trim().equals("")) {
            serverInnerUrl = serverUrl;
        } else {
            if (serverInnerUrl.trim().endsWith("/")) {
                serverInnerUrl = serverInnerUrl.trim().substring(0, serverInnerUrl.trim().length() - 1);
            }
        }

        String enableResourceAuthorization = System.getenv(SYSTEM_ENABLE_RESOURCE_AUTHENTICATION);
        if (StringUtils.isEmpty(enableResourceAuthorization)) {
            enableResourceAuthorization = filterConfig.getInitParameter(OAUTH2_SSO_ENABLE_RESOURCE_AUTHORIZATION);
        }
        String enabletamauthorization = System.getenv(SYSTEM_ENABLE_TAM_AUTHENTICATION);
        if (StringUtils.isEmpty(enabletamauthorization)) {
            enabletamauthorization = filterConfig.getInitParameter(OAUTH2_SSO_ENABLE_TAM_AUTHORIZATION);
        }
        String enablerouteauthorization = System.getenv(SYSTEM_ENABLE_ROUTE_AUTHENTICATION);
        if (StringUtils.isEmpty(enablerouteauthorization)) {
            enablerouteauthorization = filterConfig.getInitParameter(OAUTH2_SSO_ENABLE_ROUTE_AUTHORIZATION);
        }

        String apigatewaySchema = System.getenv(SYSTEM_APIGATEWAY_SCHEMA);
        String apigatewayHost = System.getenv(SYSTEM_APIGATEWAY_HOST);
        String apigatewayPort = System.getenv(SYSTEM_APIGATEWAY_PORT);
        if (StringUtils.isEmpty(apigatewayHost)) {
            apigatewayUrl = filterConfig.getInitParameter(OAUTH2_SSO_APIGATEWAY_URL);
        } else {
            apigatewayUrl = apigatewaySchema + "://" + apigatewayHost + ":" + apigatewayPort;
        }

        apikey = System.getenv(SYSTEM_APIGATEWAY_APIKEY);
        if (StringUtils.isEmpty(apikey)) {
            apikey = filterConfig.getInitParameter(OAUTH2_SSO_APIGATEWAY_APIKEY);
        }


        String enableExpandCredentialField = System.getenv(SYSTEM_ENABLE_EXPAND_CREDENTIAL_FIELDS);
        if (StringUtils.isEmpty(enableExpandCredentialField)) {
            enableExpandCredentialField = filterConfig.getInitParameter(OAUTH2_SSO_ENABLE_EXPAND_CREDENTIAL_FIELDS);
        }

        // 逗号分隔的动态证书属性字段，未配置时为空
        List<String> expandFields = new ArrayList<String>();
        // Unlike the flag above, the field list comes only from the init parameter; "a, b,,c"
        // yields [a, b, c], since blank pieces are dropped and the rest are trimmed.
        String expandFieldsStr = filterConfig.getInitParameter(OAUTH2_SSO_EXPAND_CREDENTIAL_FIELDS);
        if (!StringUtils.isBlank(expandFieldsStr)) {
            for (String field : expandFieldsStr.split(",")) {
                if (!StringUtils.isBlank(field)) {
                    expandFields.add(field.trim());
                }
            }
        }
        // Assigned after parsing, so a blank or missing parameter leaves an empty list instead of
        // the previous one.
        expandCredentialFields = expandFields;

        String tokenVerificationEndurance = System.getenv(SYSTEM_TOKEN_VERIFICATION_ENDURANCE);
        if (StringUtils.isEmpty(tokenVerificationEndurance)) {
            tokenVerificationEndurance = filterConfig.getInitParameter(OAUTH2_SSO_TOKEN_VERIFICATION_ENDURANCE);
        }

        /**
         * 参数赋值
         */
        setClientId(clientId);
        setResponseType(response_type);
        setRelatedClientId(relateClientId);
        setClientSecret(clientSecret);
        setClientUrl(clientUrl);
        setRouteUrl(routeUrl);
        setRouteClientUrl(routeclientUrl);
        setThirdpartAuthorizationLogoutUrl(thirdpartAuthorizationLogoutUrl);
        setAuthorizationServerUrl(serverUrl);
        setAuthorizationServerInnerUrl(serverInnerUrl);
        // Debug mode has no environment source; Boolean.valueOf gives true only for "true" in any
        // letter case, and false for null or anything else.
        setDebugMode(Boolean.valueOf(filterConfig.getInitParameter(OAUTH2_SSO_DEBUG_MODE)));
        // Each flag becomes true only when its text is "true" in any letter case; empty or other
        // text gives false.
        enableResourceAuthorization(enableResourceAuthorization);
        enableTamAuthorization(enabletamauthorization);
        enableRouteAuthorization(enablerouteauthorization);
        enableExpandCredentialFields(enableExpandCredentialField);
        setTokenVerificationEndurance(tokenVerificationEndurance);
        // Entries are split on ';' and added untrimmed, so "/a; /b" stores "/a" and " /b"; blank
        // pieces are skipped.
        String anonUrl = filterConfig.getInitParameter(OAUTH2_SSO_ANONURL);
        if (anonUrl != null && !anonUrl.trim().equals("")) {
            for (String url : anonUrl.split(";")) {
                if (url != null && !url.trim().equals("")) {
                    anonUrlSet.add(url);
                }
            }
        }

        // One DefaultSpi instance backs both the authentication and authorization hooks until a
        // configured class replaces it. If a class cannot be loaded, cast or instantiated through
        // its no-argument constructor, the error is logged and the default stays in place.
        DefaultSpi defaultSpi = new DefaultSpi();
        authenticateSpi = defaultSpi;
        authrizationSpi = defaultSpi;

        // The class needs an accessible no-argument constructor; load, cast and construction
        // errors are all caught here, so the default stays in place.
        String authenticateSpiClass = filterConfig.getInitParameter(OAUTH2_SSO_AUTHENTICATE_SPI);
        if (authenticateSpiClass != null && !authenticateSpiClass.trim().equals("")) {
            try {
                authenticateSpi = (OAuth2AuthenticateSpi) Class.forName(authenticateSpiClass).newInstance();
            } catch (Exception e) {
                logger.error("认证拓展接口实现类" + authenticateSpiClass + "加载失败，使用默认实现", e);
            }
        }

        String authrizationSpiClass = filterConfig.getInitParameter(OAUTH2_SSO_AUTHRIZATION_SPI);
        if (authrizationSpiClass != null && !authrizationSpiClass.trim().equals("")) {
            try {
                authrizationSpi = (OAuth2AuthrizationSpi) Class.forName(authrizationSpiClass).newInstance();
            } catch (Exception e) {
                logger.error("授权拓展接口实现类" + authrizationSpiClass + "加载失败，使用默认实现", e);
            }
        }

        // The scope provider has no default: on a load failure, or when none is configured, it
        // keeps whatever value it had before, which is null on the first call.
        String scopeProviderClass = filterConfig.getInitParameter(OAUTH2_SSO_SCOPE_PROVIDER);
        if (scopeProviderClass != null && !scopeProviderClass.trim().equals("")) {
            try {
                scopeProvider = (ScopeProvider) Class.forName(scopeProviderClass).newInstance();
            } catch (Exception e) {
                logger.error("scope拓展接口实现类" + scopeProviderClass + "加载失败", e);
            }
        }

        // A blank or missing scopes parameter leaves the earlier value in place.
        String scopes = filterConfig.getInitParameter(OAUTH2_SSO_SCOPES);
        if (scopes != null && !scopes.trim().equals("")) {
            setScopes(scopes);
        }

        String allowOriginsStr = System.getenv(SYSTEM_SSO_ALLOW_ORIGINS);
        if (StringUtils.isEmpty(allowOriginsStr)) {
            allowOriginsStr = filterConfig.getInitParameter(OAUTH2_SSO_ALLOW_ORIGINS);
        }
        if (allowOriginsStr != null && !allowOriginsStr.trim().equals("")) {
            for (String url : allowOriginsStr.split(",")) {
                if (url != null && url.trim().equals("*")) {
                    allowAllOringins = true;
                } else if (url != null && !url.trim().equals("")) {
                    allowOrigins.add(url);
                }
            }
        }

        // Falls back to a classpath resource path when no key location is configured.
        String jwtPublicKeyStr = filterConfig.getInitParameter(OAUTH2_SSO_JWT_PUBLIC_KEY);
        setJWTPublicKey(jwtPublicKeyStr != null && !jwtPublicKeyStr.trim().equals("") ? jwtPublicKeyStr : "classpath:/auth_public_key.pem");
    }


    /**
     * Sets only what route-based checks read: the authorization extension, the JWT key, the
     * resource flag, anonymous URLs, the gateway settings and token endurance. The client ID,
     * server URLs and authentication extension keep their earlier values, and no server URL is
     * required.
     */
    public static void routeinit(FilterConfig filterConfig) {

        DefaultSpi defaultSpi = new DefaultSpi();
        // Unlike init, only the authorization hook is reset to the default here.
        authrizationSpi = defaultSpi;
        String authrizationSpiClass = filterConfig.getInitParameter(OAUTH2_SSO_AUTHRIZATION_SPI);
        if (authrizationSpiClass != null && !authrizationSpiClass.trim().equals("")) {
            try {
                authrizationSpi = (OAuth2AuthrizationSpi) Class.forName(authrizationSpiClass).newInstance();
            } catch (Exception e) {
                logger.error("授权拓展接口实现类" + authrizationSpiClass + "加载失败，使用默认实现", e);
            }
        }

        String jwtPublicKeyStr = filterConfig.getInitParameter(OAUTH2_SSO_JWT_PUBLIC_KEY);
        setJWTPublicKey(jwtPublicKeyStr != null && !jwtPublicKeyStr.trim().equals("") ? jwtPublicKeyStr : "classpath:/auth_public_key.pem");

        String enableResourceAuthorization = System.getenv(SYSTEM_ENABLE_RESOURCE_AUTHENTICATION);
        if (StringUtils.isEmpty(enableResourceAuthorization)) {
            enableResourceAuthorization = filterConfig.getInitParameter(OAUTH2_SSO_ENABLE_RESOURCE_AUTHORIZATION);
        }
        enableResourceAuthorization(enableResourceAuthorization);

        String anonUrl = filterConfig.getInitParameter(OAUTH2_SSO_ANONURL);
        if (anonUrl != null && !anonUrl.trim().equals("")) {
            for (String url : anonUrl.split(";")) {
                if (url != null && !url.trim().equals("")) {
                    anonUrlSet.add(url);
                }
            }
        }
        //增加swagger接口白名单
        anonUrlSet.add("swagger/index.html");
        anonUrlSet.add("swagger.json");

        String apigatewaySchema = System.getenv(SYSTEM_APIGATEWAY_SCHEMA);
        String apigatewayHost = System.getenv(SYSTEM_APIGATEWAY_HOST);
        String apigatewayPort = System.getenv(SYSTEM_APIGATEWAY_PORT);
        if (StringUtils.isEmpty(apigatewayHost)) {
            apigatewayUrl = filterConfig.getInitParameter(OAUTH2_SSO_APIGATEWAY_URL);
        } else {
            apigatewayUrl = apigatewaySchema + "://" + apigatewayHost + ":" + apigatewayPort;
        }

        apikey = System.getenv(SYSTEM_APIGATEWAY_APIKEY);
        if (StringUtils.isEmpty(apikey)) {
            apikey = filterConfig.getInitParameter(OAUTH2_SSO_APIGATEWAY_APIKEY);
        }

        String tokenVerificationEndurance = System.getenv(SYSTEM_TOKEN_VERIFICATION_ENDURANCE);
        if (StringUtils.isEmpty(tokenVerificationEndurance)) {
            tokenVerificationEndurance = filterConfig.getInitParameter(OAUTH2_SSO_TOKEN_VERIFICATION_ENDURANCE);
        }
        setTokenVerificationEndurance(tokenVerificationEndurance);
    }


    /**
     * Reads everything except the route token from init parameters alone, with no environment
     * lookup and no check that a server URL is present.
     */
    public static final void init4AS(FilterConfig filterConfig) {

        String clientId = filterConfig.getInitParameter(OAUTH2_SSO_CLIENTID);
        String clientSecret = filterConfig.getInitParameter(OAUTH2_SSO_CLIENTSECRET);
        String clientUrl = filterConfig.getInitParameter(OAUTH2_SSO_CLIENT_URL);
        // Credential fields are added to the existing set, while the other values here overwrite
        // their fields.
        String credentialFields = filterConfig.getInitParameter(OAUTH2_SSO_CREDENTIAL_FIELDS);
        // A non-empty mode that names no AuthorizationMode constant makes Enum.valueOf throw
        // IllegalArgumentException, which ends init4AS at this point.
        String authorizationMode = filterConfig.getInitParameter(OAUTH2_SSO_AUTHORIZATION_MODE);
        String relatedClientId = filterConfig.getInitParameter(OAUTH2_SSO_RELATED_CLIENTID);

        setCredentialFields(credentialFields);
        setAuthorizationMode(authorizationMode);
        setClientId(clientId);
        setClientSecret(clientSecret);
        setClientUrl(clientUrl);
        setRelatedClientId(relatedClientId);

        setDebugMode(Boolean.valueOf(filterConfig.getInitParameter(OAUTH2_SSO_DEBUG_MODE)));

        String anonUrl = filterConfig.getInitParameter(OAUTH2_SSO_ANONURL);
        if (anonUrl != null && !anonUrl.trim().equals("")) {
            for (String url : anonUrl.split(";")) {
                if (url != null && !url.trim().equals("")) {
                    anonUrlSet.add(url);
                }
            }
        }

        DefaultSpi defaultSpi = new DefaultSpi();
        authenticateSpi = defaultSpi;
        authrizationSpi = defaultSpi;

        String authenticateSpiClass = filterConfig.getInitParameter(OAUTH2_SSO_AUTHENTICATE_SPI);
        if (authenticateSpiClass != null && !authenticateSpiClass.trim().equals("")) {
            try {
                authenticateSpi = (OAuth2AuthenticateSpi) Class.forName(authenticateSpiClass).newInstance();
            } catch (Exception e) {
                logger.error("认证拓展接口实现类" + authenticateSpiClass + "加载失败，使用默认实现", e);
            }
        }

        String authrizationSpiClass = filterConfig.getInitParameter(OAUTH2_SSO_AUTHRIZATION_SPI);
        if (authrizationSpiClass != null && !authrizationSpiClass.trim().equals("")) {
            try {
                authrizationSpi = (OAuth2AuthrizationSpi) Class.forName(authrizationSpiClass).newInstance();
            } catch (Exception e) {
                logger.error("授权拓展接口实现类" + authrizationSpiClass + "加载失败，使用默认实现", e);
            }
        }

        String scopeProviderClass = filterConfig.getInitParameter(OAUTH2_SSO_SCOPE_PROVIDER);
        if (scopeProviderClass != null && !scopeProviderClass.trim().equals("")) {
            try {
                scopeProvider = (ScopeProvider) Class.forName(scopeProviderClass).newInstance();
            } catch (Exception e) {
                logger.error("scope拓展接口实现类" + scopeProviderClass + "加载失败", e);
            }
        }

        String scopes = filterConfig.getInitParameter(OAUTH2_SSO_SCOPES);
        if (scopes != null && !scopes.trim().equals("")) {
            setScopes(scopes);
        }

        // Same '*' and comma rules as in init, but read from the init parameter only.
        String allowOriginsStr = filterConfig.getInitParameter(OAUTH2_SSO_ALLOW_ORIGINS);
        if (allowOriginsStr != null && !allowOriginsStr.trim().equals("")) {
            for (String url : allowOriginsStr.split(",")) {
                if (url != null && url.trim().equals("*")) {
                    allowAllOringins = true;
                } else if (url != null && !url.trim().equals("")) {
                    allowOrigins.add(url);
                }
            }
        }

        // The route token is looked up in the environment variable first, then in the init
        // parameter. If both are empty, a random value that nobody can guess is used, so after
        // init4AS this value is never null or empty.
        routeToken = System.getenv(SYSTEM_ROUTE_TOKEN);
        if (StringUtils.isEmpty(routeToken)) {
            routeToken = filterConfig.getInitParameter(OAUTH2_SSO_ROUTE_TOKEN);
        }
        if (StringUtils.isEmpty(routeToken)) {
            routeToken = UUID.randomUUID().toString();
        }
        String jwtPublicKeyStr = filterConfig.getInitParameter(OAUTH2_SSO_JWT_PUBLIC_KEY);
        setJWTPublicKey(jwtPublicKeyStr != null && !jwtPublicKeyStr.trim().equals("") ? jwtPublicKeyStr : "classpath:/auth_public_key.pem");
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        CredentialConfiguration.debugMode = debugMode;
    }

    /**
     * Settable only through setCredentialCacheEnabled.
     */
    public static boolean isCredentialCacheEnabled() {
        return credentialCacheEnabled;
    }

    public static void setCredentialCacheEnabled(boolean enabled) {
        credentialCacheEnabled = enabled;
    }

    /**
     * After any of the three setup methods this is the configured location or the classpath
     * default, never null.
     */
    public static String getJWTPublicKey() {
        return jwtPublicKey;
    }

    public static void setJWTPublicKey(String jwtPublicKey) {
        CredentialConfiguration.jwtPublicKey = jwtPublicKey;
    }

    public static String getAuthorizationServerUrl() {
        return authorizationServerUrl;
    }

    /**
     * 获取授权服务器和客户端地址
     */
    public static Map<String, String> getAuthorizationServerUrl(HttpServletRequest request) {
        Map<String, String> result = new HashMap<String, String>();
        String realserverUrl = "";
        String realclientUrl = "";
        String ThirdpartAuthorizationLogoutUrl = getThirdpartAuthorizationLogoutUrl();
        String requestUrl = request.getRequestURL().toString();
        logger.info("当前上下文中取出的请求request.getRequestURL()地址为:" + requestUrl);
        String routeUrl = getRouteUrl();
        // When the request URL contains the configured route URL as a substring, the route client
        // URL, where one is set, replaces the request URL for the matching below.
        if (!StringUtils.isEmpty(routeUrl) && (requestUrl.indexOf(routeUrl) != -1)) {
            String routeclienturl = getRouteClientUrl();
            // The route client URL takes part in matching only when it is non-empty; otherwise the
            // real request URL is kept.
            requestUrl = StringUtils.isEmpty(routeclienturl) ? requestUrl : routeclienturl;
            logger.info("当前请求的是路由地址为:" + routeUrl + "，对应路由客户端地址为：" + routeclienturl);
        }
        String serverUrlStr = getAuthorizationServerUrl();
        logger.info("当前从web.xml配置中取出的serverUrl为" + serverUrlStr);
        String clientUrlStr = getClientUrl();
        logger.info("当前从web.xml配置中取出的clientUrl为" + clientUrlStr);
        // Both values must be set before this runs, since split is called on them directly;
        // entries are not trimmed, so spaces after commas become part of each entry.
        String[] ServerUrlList = serverUrlStr.split(",");
        String[] ClientUrlList = clientUrlStr.split(",");
        // A count mismatch is reported as NullPointerException carrying both counts.
        if (ClientUrlList.length != ServerUrlList.length) {
            throw new NullPointerException("web.xml中authrizationServerUrl配置了" + ServerUrlList.length + "个地址！clientUrl配置了" + ClientUrlList.length + "个地址！请配置同数量条地址，并一一对应");
        }
        if (ServerUrlList.length > 1) {
            for (int i = 0; i < ClientUrlList.length; i++) {
                logger.info("当前从请求上下文中获取的ClientUrl 为：" + requestUrl + ",此次循环从web.xml配置中取出的为" + ClientUrlList[i] + "此次循环的ServerUrl为" + ServerUrlList[i]);
                // Matching is by substring, and the loop stops at the first hit, so an earlier,
                // shorter client URL that is a prefix of a later one wins for both.
                if ((requestUrl.indexOf(ClientUrlList[i])) != -1) {
                    realserverUrl = ServerUrlList[i];
                    realclientUrl = ClientUrlList[i];
                    break;
                }
            }
            // With several addresses and no match, the caller gets a NullPointerException instead
            // of an empty result.
            if (StringUtils.isEmpty(realserverUrl)) {
                throw new NullPointerException("配置多个授权地址时，授权服务端地址未找到对应关系！");
            }
            if (StringUtils.isEmpty(realclientUrl)) {
                throw new NullPointerException("配置多个授权地址时，回调客户端地址未找到对应关系！");
            }
        } else {
            realserverUrl = serverUrlStr;
            realclientUrl = clientUrlStr;
        }
        result.put("realserverUrl", realserverUrl);
        result.put("realclientUrl", realclientUrl);
        // This value may be null; it is passed through as configured.
        result.put("thirdpartAuthorizationLogoutUrl", ThirdpartAuthorizationLogoutUrl);
        return result;
    }

    public static void setAuthorizationServerUrl(String authorizationServerUrl) {
        CredentialConfiguration.authorizationServerUrl = authorizationServerUrl;
    }

    /**
     * Falls back to the public URL when the inner one is empty, even if set through the setter.
     */
    public static String getAuthorizationServerInnerUrl() {
        if (StringUtils.isEmpty(authorizationServerInnerUrl)) {
            return authorizationServerUrl;
        }
        return authorizationServerInnerUrl;
    }

    public static void setAuthorizationServerInnerUrl(String authorizationServerInnerUrl) {
        CredentialConfiguration.authorizationServerInnerUrl = authorizationServerInnerUrl;
    }

    public static String getClientId() {
        return clientId;
    }

    public static String getResponseType() {
        return responseType;
    }

    public static void setClientId(String clientId) {
        CredentialConfiguration.clientId = clientId;
    }

    public static void setResponseType(String responseType) {
        // An empty response type is stored as "code".
        if (StringUtils.isEmpty(responseType)) {
            responseType = "code";
        }
        CredentialConfiguration.responseType = responseType;
    }

    public static String getClientSecret() {
        return clientSecret;
    }

    public static void setClientSecret(String clientSecret) {
        CredentialConfiguration.clientSecret = clientSecret;
    }

    public static String getClientUrl() {
        return clientUrl;
    }

    public static void setClientUrl(String clientUrl) {
        CredentialConfiguration.clientUrl = clientUrl;
    }

    public static String getRouteUrl() {
        return routeUrl;
    }

    public static void setRouteUrl(String routeUrl) {
        CredentialConfiguration.routeUrl = routeUrl;
    }

    public static String getRouteClientUrl() {
        return routeclientUrl;
    }

    public static void setRouteClientUrl(String routeclientUrl) {
        CredentialConfiguration.routeclientUrl = routeclientUrl;
    }

    public static String getThirdpartAuthorizationLogoutUrl() {
        return thirdpartAuthorizationLogoutUrl;
    }

    public static void setThirdpartAuthorizationLogoutUrl(String thirdpartAuthorizationLogoutUrl) {
        CredentialConfiguration.thirdpartAuthorizationLogoutUrl = thirdpartAuthorizationLogoutUrl;
    }

    public static String getAnonUrl() {
        return anonUrl;
    }

    public static void setAnonUrl(String anonUrl) {
        CredentialConfiguration.anonUrl = anonUrl;
    }

    public static ScopeProvider getScopeProvider() {
        return scopeProvider;
    }

    public static void setScopeProvider(ScopeProvider scopeProvider) {
        CredentialConfiguration.scopeProvider = scopeProvider;
    }

    public static String getScopes() {
        return scopes;
    }

    public static void setScopes(String scopes) {
        CredentialConfiguration.scopes = scopes;
    }

    public static OAuth2AuthrizationSpi getAuthrizationSpi() {
        return authrizationSpi;
    }

    public static void setAuthrizationSpi(OAuth2AuthrizationSpi authrizationSpi) {
        CredentialConfiguration.authrizationSpi = authrizationSpi;
    }

    public static OAuth2AuthenticateSpi getAuthenticateSpi() {
        return authenticateSpi;
    }

    public static void setAuthenticateSpi(OAuth2AuthenticateSpi authenticateSpi) {
        CredentialConfiguration.authenticateSpi = authenticateSpi;
    }

    public static Set<String> getAnonUrlSet() {
        return anonUrlSet;
    }

    /**
     * Set by init or init4AS when any allowOrigins piece equals "*", and not reset to false by any
     * method shown.
     */
    private static boolean allowAllOringins = false;

    /**
     * Returns true for every origin once the wildcard is set; otherwise the origin must equal a
     * stored entry exactly, including any spaces kept from the comma split.
     */
    public static boolean allowAllOrigins(String origin) {
        if (allowAllOringins) {
            return true;
        }
        return allowOrigins.contains(origin);
    }

    /**
     * Replaces the whole origin set but leaves the wildcard flag unchanged.
     */
    public static void setAllowOrigins(Set<String> allowOrigins) {
        CredentialConfiguration.allowOrigins = allowOrigins;
    }

    /**
     * 是否启用资源鉴权
     */
    private static void enableResourceAuthorization(String enableResourceAuthorization) {
        // Only a case-insensitive "true" enables the flag; for example "yes" or "1" disables it.
        if (!StringUtils.isEmpty(enableResourceAuthorization)) {
            CredentialConfiguration.enableResourceAuthorization = Boolean.parseBoolean(enableResourceAuthorization);
        } else {
            CredentialConfiguration.enableResourceAuthorization = false;
        }
    }

    private static void enableTamAuthorization(String enableTamAuthorization) {
        if (!StringUtils.isEmpty(enableTamAuthorization)) {
            CredentialConfiguration.enableTamAuthorization = Boolean.parseBoolean(enableTamAuthorization);
        } else {
            CredentialConfiguration.enableTamAuthorization = false;
        }
    }

    private static void enableRouteAuthorization(String enableRouteAuthorization) {
        if (!StringUtils.isEmpty(enableRouteAuthorization)) {
            CredentialConfiguration.enableRouteAuthorization = Boolean.parseBoolean(enableRouteAuthorization);
        } else {
            CredentialConfiguration.enableRouteAuthorization = false;
        }
    }

    private static void enableExpandCredentialFields(String enableExpandCredentialField) {
        if (!StringUtils.isEmpty(enableExpandCredentialField)) {
            enableExpandCredentialFields = Boolean.parseBoolean(enableExpandCredentialField);
        } else {
            enableExpandCredentialFields = false;
        }
    }

    /**
     * Returns 402 when TAM authorization is on, otherwise 401.
     */
    public static int getUnauthorizedStatus() {
        if (enableTamAuthorization) return 402;
        return 401;
    }

    public static boolean isExpandCredentialFieldsEnabled() {
        return enableExpandCredentialFields;
    }

    /**
     * 配置的动态证书属性字段，为空时取用户信息的全部属性
     */
    public static List<String> getExpandCredentialFields() {
        // Returns the stored list itself.
        return expandCredentialFields;
    }

    public static boolean isResourceAuthorizationEnabled() {
        return enableResourceAuthorization;
    }

    public static boolean isTamAuthorizationEnabled() {
        return enableTamAuthorization;
    }

    public static boolean isRouteAuthorizationEnabled() {
        return enableRouteAuthorization;
    }

    public static void setCredentialFields(String credentialFields) {
        // Each comma piece must match a CredentialField name exactly and is not trimmed, so "A, B"
        // tries " B", which fails and is silently skipped. Entries are only added, never removed.
        if (!StringUtils.isEmpty(credentialFields)) {
            for (String fieldStr : credentialFields.split(",")) {
                try {
                    credentialFieldSet.add(CredentialField.valueOf(fieldStr));
                } catch (Exception e) {
                }
            }
        }
    }

    public static Set<CredentialField> getCredentialFields() {
        return credentialFieldSet;
    }

    private static void setAuthorizationMode(String authorizationMode) {
        // An empty value selects ORGS.
        if (!StringUtils.isEmpty(authorizationMode)) {
            mode = AuthorizationMode.valueOf(authorizationMode);
        } else {
            mode = AuthorizationMode.ORGS;
        }
    }

    public static AuthorizationMode getAuthorizationMode() {
        return mode;
    }

    public static String getApiGateWayUrl() {
        return apigatewayUrl;
    }

    public static String getApiKey() {
        return apikey;
    }

    public static long getTokenVerificationEndurance() {
        return tokenVerificationEndurance;
    }

    private static void setTokenVerificationEndurance(String tokenVerificationEnduranceStr) {
        // "30" stores 30, "-5" stores 0, "abc" stores 0 through the caught NumberFormatException,
        // and an empty value stores 0.
        if (!StringUtils.isEmpty(tokenVerificationEnduranceStr)) {
            try {
                tokenVerificationEndurance = Long.parseLong(tokenVerificationEnduranceStr);
                if (tokenVerificationEndurance < 0) {
                    tokenVerificationEndurance = 0l;
                }
            } catch (NumberFormatException e) {
                tokenVerificationEndurance = 0l;
            }
        } else {
            tokenVerificationEndurance = 0l;
        }
    }

    public static String getRelatedClientId() {
        return relatedClientId;
    }

    private static void setRelatedClientId(String relatedClientId) {
        // Private, so only init and init4AS change the related client ID.
        CredentialConfiguration.relatedClientId = relatedClientId;
    }

    public static String getRouteToken() {
        return routeToken;
    }

    /**
     * Overwrites any token chosen by init4AS, including the generated one.
     */
    public static void setRouteToken(String routeToken) {
        CredentialConfiguration.routeToken = routeToken;
    }
}
