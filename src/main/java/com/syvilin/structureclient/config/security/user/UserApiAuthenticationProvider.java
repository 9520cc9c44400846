/*
 * Authenticates tokens built by UserAuthenticationFilter, which already carry a user taken from a
 * validated JWT. This provider only adds an optional API key check. With require-token false,
 * which is the default, every supported token is marked authenticated. With require-token true,
 * the X-Api-Key value must be non-blank and equal the configured token.
 */
package com.syvilin.structureclient.config.security.user;

import com.syvilin.structureclient.config.security.NoTokenProvidedException;
import com.syvilin.structureclient.config.security.UserAuthenticationToken;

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
public class UserApiAuthenticationProvider implements AuthenticationProvider {
    private static final Logger log = LoggerFactory.getLogger(UserApiAuthenticationProvider.class);

    /**
     * The NONE default applies only when the property is absent, and it is read only when
     * require-token is true.
     */
    @Value("${structure.user.api.token:NONE}")
    protected String userApiToken;

    @Value("${structure.user.api.require-token:false}")
    protected boolean requireApiToken;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        return Optional.ofNullable(authentication)
                .filter(auth -> this.supports(auth.getClass()))
                .map(auth -> (UserAuthenticationToken) auth)
                .map(auth -> {
                    // If validation throws, setAuthenticated is never reached and the exception
                    // propagates to the filter.
                    validateApiToken(auth.getApiToken());
                    auth.setAuthenticated(true);
                    return auth;
                })
                .orElse(null);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UserAuthenticationToken.class.isAssignableFrom(authentication);
    }

    private void validateApiToken(String token) {
        // For example, with require-token=false a request carrying a valid JWT but no X-Api-Key
        // header is authenticated.
        if (!requireApiToken)
            return;

        if (StringUtils.isBlank(token))
            throw new NoTokenProvidedException("Token has expired");

        // The comparison is exact and case-sensitive, as in the unmanned provider.
        if (!userApiToken.equals(token)) {
            throw new BadCredentialsException("Invalid token");
        }
    }
}
