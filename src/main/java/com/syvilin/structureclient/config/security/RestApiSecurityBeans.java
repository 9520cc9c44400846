/*
 * Builds the beans shared by the API security chains: one CORS source registered for every path,
 * and two handlers that turn failed authentication and refused access into bare HTTP errors
 * carrying the exception's message.
 */
package com.syvilin.structureclient.config.security;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * The beans the four API security chains share.
 */
@Configuration
public class RestApiSecurityBeans {

    @Bean
    public CorsConfigurationSource corsConfigurationSource() {
        CorsConfiguration configuration = new CorsConfiguration();
        // With the pattern * the response echoes the caller's Origin instead of a literal *, which
        // is what the health-check test asserts.
        configuration.setAllowedOriginPatterns(List.of("*"));
        configuration.setAllowedMethods(List.of("*"));
        configuration.setAllowedHeaders(List.of("*"));
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/**", configuration);
        return source;
    }

    @Bean
    public AuthenticationEntryPoint restApiAuthenticationEntryPoint() {
        // Answers 401 when authentication fails or is missing, using the exception's message as
        // the error text; the handler below does the same with 403 for refused access.
        return (request, response, exception) -> response.sendError(HttpServletResponse.SC_UNAUTHORIZED, exception.getMessage());
    }

    @Bean
    public AccessDeniedHandler restApiAccessDeniedHandler() {
        return (request, response, exception) -> response.sendError(HttpServletResponse.SC_FORBIDDEN, exception.getMessage());
    }
}
