package com.syvilin.structureclient.config.security;

import java.util.stream.Collectors;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * A user signed in by JWT, with the optional API key sent beside it. Its authorities are the
 * user's roles, by their plain names.
 */
public class UserAuthenticationToken extends AbstractAuthenticationToken {

    private final String apiToken;

    private final User user;

    public UserAuthenticationToken(String apiToken, User user) {
        // Roles become authorities by their plain names, with no prefix added. Roles must not be
        // null; fromJwt ensures that.
        super(user.getRoles().stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList()));
        this.apiToken = apiToken;
        this.user = user;
    }

    @Override
    public Object getCredentials() {
        // No credential is exposed here; the API key sent beside the JWT is read through
        // getApiToken.
        return null;
    }

    @Override
    public Object getPrincipal() {
        return user;
    }

    public String getApiToken() {
        return apiToken;
    }
}
