/*
 * Servlet filter that authenticates a request by its X-Api-Key header. It acts only when the
 * security context holds no authentication yet: it wraps the key in an
 * UnmannedAuthenticationToken, passes it to the injected AuthenticationManager and stores the
 * returned authentication in the context. A rejected key clears the context and goes to the entry
 * point instead of the rest of the chain.
 */
package com.syvilin.structureclient.config.security.unmanned;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Sets the security context from the X-Api-Key header; it does nothing when authentication is
 * already present.
 */
@RequiredArgsConstructor
public class UnmannedAuthenticationFilter extends OncePerRequestFilter {
    private final AuthenticationManager authenticationManager;
    private final AuthenticationEntryPoint authenticationEntryPoint;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        // Skipping when an earlier filter already authenticated the request keeps that result, so
        // this filter never replaces it.
        if (getAuthentication().isEmpty()) {
            try {
                Optional<String> apiKey = Optional.ofNullable(request.getHeader("X-Api-Key"));

                // With no key the chain carries on without authentication, and the access rules
                // decide later.
                if (apiKey.isPresent()) {
                    Authentication result = authenticationManager.authenticate(new UnmannedAuthenticationToken(apiKey.get()));
                    SecurityContextHolder.getContext().setAuthentication(result);
                }
            } catch (AuthenticationException failed) {
                // Clearing drops any partial state, and returning after commence stops the chain,
                // so a rejected request never reaches the handlers behind it.
                SecurityContextHolder.clearContext();
                authenticationEntryPoint.commence(request, response, failed);
                return;
            }
        }
        chain.doFilter(request, response);
    }

    /**
     * Wrapped in Optional so a missing context and a null authentication both read as empty.
     */
    private Optional<Authentication> getAuthentication() {
        return Optional.ofNullable(SecurityContextHolder.getContext()).map(SecurityContext::getAuthentication);
    }
}
