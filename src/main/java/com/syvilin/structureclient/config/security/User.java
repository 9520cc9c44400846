package com.syvilin.structureclient.config.security;

import com.nimbusds.jwt.JWT;

import java.text.ParseException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.security.authentication.BadCredentialsException;

/**
 * The signed-in user taken from a validated JWT: its subject as username and its roles claim.
 * It becomes the principal, and workflows read it as query.authorization.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class User {

    private String username;

    private List<String> roles;

    private UserType type;

    public static User fromJwt(JWT jwt, UserType type) {
        try {
            // A token with no roles claim gives an empty list, so building authorities from roles
            // never meets null.
            List<String> roles = jwt.getJWTClaimsSet().getStringListClaim("roles");
            return new User(jwt.getJWTClaimsSet().getSubject(), roles == null ? List.of() : roles, type);
        } catch (ParseException e) {
            // Unreadable claims count as bad credentials: an authentication failure, not a server
            // error.
            throw new BadCredentialsException("Invalid JWT claims", e);
        }
    }
}
