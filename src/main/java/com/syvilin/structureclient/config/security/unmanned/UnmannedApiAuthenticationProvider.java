/*
 * Registered with the unmanned API chain in UnmannedApiSecurityConfig. authenticate checks the key
 * and then marks the incoming token itself as authenticated, so the returned object is the same
 * instance that was passed in. A failed check throws before the flag is set.
 */
package com.syvilin.structureclient.config.security.unmanned;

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

/**
 * Accepts only UnmannedAuthenticationToken instances and checks the API key they carry against the
 * configured unmanned token; any other type returns null so the manager can try other providers.
 */
@Component
public class UnmannedApiAuthenticationProvider implements AuthenticationProvider {
    private static final Logger log = LoggerFactory.getLogger(UnmannedApiAuthenticationProvider.class);

    /**
     * No default is given, unlike the user API token property.
     */
    @Value("${structure.unmanned.api.token}")
    protected String unmannedApiToken;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // A null authentication becomes an empty Optional, so the method returns null rather than
        // throwing.
        return Optional.ofNullable(authentication)
                .filter(auth -> this.supports(auth.getClass()))
                .map(auth -> (UnmannedAuthenticationToken) auth)
                .map(auth -> {
                    validateApiToken(auth.getApiToken());
                    auth.setAuthenticated(true);
                    return auth;
                })
                .orElse(null);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UnmannedAuthenticationToken.class.isAssignableFrom(authentication);
    }

    private void validateApiToken(String token) {
        // A null, empty or whitespace-only key is rejected before the comparison, so the
        // configured value is never compared against null.
        if (StringUtils.isBlank(token))
            throw new NoTokenProvidedException("Token has expired");

        // The key must match exactly, including case; for example, a configured value "abc"
        // rejects "ABC".
        if (!unmannedApiToken.equals(token)) {
            throw new BadCredentialsException("Invalid token");
        }
    }
}
