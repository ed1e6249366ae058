/*
 * Joins the authentication and authorization callbacks into one interface.
 */
package com.meltano.asp.comp.sys.oauth2.common.spi;

public interface OAuth2SSOSpi extends OAuth2AuthenticateSpi,OAuth2AuthrizationSpi {
}
