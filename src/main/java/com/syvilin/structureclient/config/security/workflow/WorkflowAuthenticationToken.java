/*
 * Carries the raw workflow API token as the principal of an authentication request; it has no
 * authorities and no credentials, and stays unauthenticated until the provider calls
 * setAuthenticated(true).
 */
package com.syvilin.structureclient.config.security.workflow;

import org.springframework.security.authentication.AbstractAuthenticationToken;

public class WorkflowAuthenticationToken extends AbstractAuthenticationToken {

    private final String apiToken;

    public WorkflowAuthenticationToken(final String apiToken) {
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
