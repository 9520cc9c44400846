package com.syvilin.structureclient.config.security;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Where user tokens come from: the outside sign-in service's issuer and JWK set.
 */
@Data
@Component
@ConfigurationProperties(prefix = "structure.security")
public class SecurityProperties {

    /**
     * Bound from structure.security.user-issuer-uri. The tests set both values from SignInStandIn
     * at startup.
     */
    private String userIssuerUri;

    private String userJwkSetUri;
}
