/*
 * Authenticates user API requests from two headers. It runs only when the security context has no
 * authentication yet. A bearer JWT from the Authorization header is validated and turned into a
 * User. That User and the optional X-Api-Key value are then passed through the authentication
 * manager, and the result is stored in the context. Without a bearer header, the request continues
 * unauthenticated, and the later authorization step decides whether to deny it.
 */
package com.syvilin.structureclient.config.security.user;

import com.syvilin.structureclient.config.security.User;
import com.syvilin.structureclient.config.security.UserAuthenticationToken;
import com.syvilin.structureclient.config.security.UserType;
import com.nimbusds.jwt.JWT;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.web.filter.OncePerRequestFilter;

@RequiredArgsConstructor
public class UserAuthenticationFilter extends OncePerRequestFilter {
    private final AuthenticationManager authenticationManager;
    private final AuthenticationEntryPoint authenticationEntryPoint;
    private final UserJwtTokenService userJwtTokenService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        // If an earlier filter has already authenticated the request, it is left untouched and
        // passed on.
        if (getAuthentication().isEmpty()) {
            try {
                Optional<String> apiKey = extractApiKeyHeaderValue(request);
                Optional<String> jwtToken = extractJwtToken(request);

                // Without a JWT, nothing is authenticated here, and the API key header alone is
                // ignored.
                if (jwtToken.isPresent()) {
                    // An invalid JWT throws BadCredentialsException, which the catch below turns
                    // into an entry-point response.
                    JWT parsedJwt = userJwtTokenService.validateToken(jwtToken.get());
                    User user = User.fromJwt(parsedJwt, UserType.USER);

                    // A missing X-Api-Key header becomes null, and the provider accepts that only
                    // when it does not require a key.
                    UserAuthenticationToken authentication = new UserAuthenticationToken(apiKey.orElse(null), user);

                    Authentication result = authenticationManager.authenticate(authentication);

                    SecurityContextHolder.getContext().setAuthentication(result);
                }
            } catch (AuthenticationException failed) {
                // The context is cleared and the chain is not continued, so a failed request never
                // reaches the controller.
                SecurityContextHolder.clearContext();
                authenticationEntryPoint.commence(request, response, failed);
                return;
            }
        }
        // Reached both after success and when no JWT was sent.
        chain.doFilter(request, response);
    }

    private Optional<String> extractApiKeyHeaderValue(HttpServletRequest request) {
        return Optional.ofNullable(request.getHeader("X-Api-Key"));
    }

    private Optional<String> extractJwtToken(HttpServletRequest request) {
        String authorizationHeader = request.getHeader("Authorization");

        if (!StringUtils.isBlank(authorizationHeader)) {
            // The prefix check is case-sensitive, so "bearer abc" yields no token.
            if (authorizationHeader.startsWith("Bearer ")) {
                // For example, "Bearer abc.def" yields "abc.def", and a bare "Bearer " yields an
                // empty string, which then fails validation.
                return Optional.of(StringUtils.substringAfter(authorizationHeader, "Bearer "));
            }
        }

        return Optional.empty();
    }

    private Optional<Authentication> getAuthentication() {
        return Optional.ofNullable(SecurityContextHolder.getContext()).map(SecurityContext::getAuthentication);
    }
}
