/*
 * Turns a raw bearer string into a validated, parsed JWT.
 */
package com.syvilin.structureclient.config.security.user;

import com.nimbusds.jwt.JWT;

public interface UserJwtTokenService {
    JWT validateToken(String token);
}
