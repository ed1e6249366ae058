/*
 * Supplies the gateway address and API key for outgoing requests.
 */
package com.meltano.asp.comp.sys.oauth2.common.spi;

public interface ApiGatewaySpi {
	/**
	 * 返回请求的apigateway访问地址
	 *
	 */
	public String getApiGatewayUrl();
	/**
	 * 返回apiKey
	 */
	public String getApiKey();
}
