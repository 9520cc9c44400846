/*
 * Wraps an API token as the principal of a Spring Security authentication request, carrying no
 * authorities and no separate credentials.
 */
package com.syvilin.structureclient.config.security.unmanned;

import org.springframework.security.authentication.AbstractAuthenticationToken;

public class UnmannedAuthenticationToken extends AbstractAuthenticationToken {

    private final String apiToken;

    public UnmannedAuthenticationToken(String apiToken) {
        // Passing null gives an empty authority list, and the token starts out unauthenticated.
        super(null);
        this.apiToken = apiToken;
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return apiToken;
    }

    public String getApiToken() {
        return apiToken;
    }
}
