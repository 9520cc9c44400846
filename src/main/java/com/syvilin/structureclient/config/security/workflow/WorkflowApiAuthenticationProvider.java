/*
 * Authenticates requests that carry a WorkflowAuthenticationToken by comparing its API token with
 * one configured value. authenticate accepts only that token type, checks it through
 * validateApiToken, and marks that same token instance authenticated. Any other input yields null,
 * so a provider manager can try its other providers.
 */
package com.syvilin.structureclient.config.security.workflow;

import com.syvilin.structureclient.config.security.NoTokenProvidedException;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component
public class WorkflowApiAuthenticationProvider implements AuthenticationProvider {

    private static final Logger log = LoggerFactory.getLogger(WorkflowApiAuthenticationProvider.class);

    /**
     * Injected from the structure.workflow.api.token property; every request's token must equal
     * this string exactly.
     */
    @Value("${structure.workflow.api.token}")
    protected String workflowApiToken;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Null input and unsupported token classes both fall through to orElse(null). A failed
        // check throws out of the lambda, so setAuthenticated is reached only for a matching
        // token.
        return Optional.ofNullable(authentication)
                .filter(auth -> supports(auth.getClass()))
                .map(auth -> (WorkflowAuthenticationToken) auth)
                .map(auth -> {
                    validateApiToken(auth.getApiToken());
                    auth.setAuthenticated(true);
                    return auth;
                })
                .orElse(null);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return WorkflowAuthenticationToken.class.isAssignableFrom(authentication);
    }

    private void validateApiToken(String token) {
        // Null, empty and whitespace-only tokens all count as blank and raise
        // NoTokenProvidedException before any comparison.
        if (StringUtils.isBlank(token)) {
            throw new NoTokenProvidedException("Token has expired");
        }
        if (!workflowApiToken.equals(token)) {
            throw new BadCredentialsException("Invalid token");
        }
    }

}
