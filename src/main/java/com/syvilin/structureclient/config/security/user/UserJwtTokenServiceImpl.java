/*
 * Validates user JWTs against the keys at a JWK set URI and an expected issuer, both from
 * SecurityProperties. It returns them as Nimbus JWT objects for UserAuthenticationFilter. The
 * decoder is built once in the constructor and reused for every call.
 */
package com.syvilin.structureclient.config.security.user;

import com.syvilin.structureclient.config.security.SecurityProperties;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.stereotype.Component;

@Component
public class UserJwtTokenServiceImpl implements UserJwtTokenService {
    private static final Logger log = LoggerFactory.getLogger(UserJwtTokenServiceImpl.class);

    private final JwtDecoder decoder;

    public UserJwtTokenServiceImpl(SecurityProperties securityProperties) {
        this.decoder = decoder(securityProperties);
    }

    @Override
    public JWT validateToken(String token) {
        try {
            // The decoder checks the signature and runs the validators, and its decoded Jwt is
            // discarded. The token is then parsed a second time to return the Nimbus type that
            // User.fromJwt expects.
            decoder.decode(token);
            return JWTParser.parse(token);
        } catch (Exception e) {
            log.error("Could not validate JWT token", e);
            throw new BadCredentialsException("Invalid JWT", e);
        }
    }

    private JwtDecoder decoder(SecurityProperties securityProperties) {
        // The default validators check the timestamps, expiry and not-before with allowed clock
        // skew, and also require the iss claim to equal the configured issuer.
        OAuth2TokenValidator<Jwt> jwtValidator = JwtValidators.createDefaultWithIssuer(securityProperties.getUserIssuerUri());

        // Signing keys are fetched from the JWK set URI rather than configured locally.
        NimbusJwtDecoder jwtDecoder = NimbusJwtDecoder.withJwkSetUri(securityProperties.getUserJwkSetUri()).build();
        jwtDecoder.setJwtValidator(jwtValidator);

        return jwtDecoder;
    }
}
