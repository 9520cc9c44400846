/*
 * Reads a bearer JWT and an optional X-Api-Key header from each request, but only when no
 * authentication is already present. It validates the JWT, builds a patient User from it, and
 * passes a UserAuthenticationToken carrying both to the authentication manager, then stores the
 * result in the security context. An authentication failure clears the context, hands the response
 * to the entry point and stops the chain. A request with no bearer token goes on unauthenticated
 * and is left to the later authorization check.
 */
package com.syvilin.structureclient.config.security.patient;

import com.syvilin.structureclient.config.security.User;
import com.syvilin.structureclient.config.security.UserAuthenticationToken;
import com.syvilin.structureclient.config.security.UserType;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.web.filter.OncePerRequestFilter;

@AllArgsConstructor
public class PatientAuthenticationFilter extends OncePerRequestFilter {
  private final AuthenticationManager authenticationManager;
  private final AuthenticationEntryPoint authenticationEntryPoint;
  private final PatientJwtTokenService patientJwtTokenService;

  @Override
  protected void doFilterInternal(
    HttpServletRequest request,
    HttpServletResponse response,
    FilterChain chain
  ) throws ServletException, IOException {

    var authResp = getAuthentication();
    // An authentication already in the context is kept as is, and no headers are read.
    if (authResp.isEmpty()) {
      try {
        var apiKey = extractApiKeyHeaderValue(request);
        var jwtToken = extractJwtToken(request);

        if (jwtToken.isPresent()) {
          // A token that cannot be parsed or verified, or has bad claims, throws
          // BadCredentialsException, handled below.
          var parsedJwt = patientJwtTokenService.validateToken(jwtToken.get());
          var user = User.fromJwt(parsedJwt, UserType.PATIENT);

          // An absent X-Api-Key becomes a null key; whether that is accepted is up to the
          // provider.
          var authentication = new UserAuthenticationToken(apiKey.orElse(null), user);
          var result = this.authenticationManager.authenticate(authentication);

          SecurityContextHolder.getContext()
                               .setAuthentication(result);
        }

      } catch (AuthenticationException failed) {
        SecurityContextHolder.clearContext();

        // Returning without calling the chain makes the entry point's response final for this
        // request.
        this.authenticationEntryPoint.commence(request, response, failed);
        return;
      }
    }

    chain.doFilter(request, response);
  }

  private Optional<String> extractApiKeyHeaderValue(HttpServletRequest request) {
    return Optional.ofNullable(request.getHeader("X-Api-Key"));
  }

  private Optional<String> extractJwtToken(HttpServletRequest request) {
    String authorizationHeader = request.getHeader("Authorization");
    // Only the exact, case-sensitive prefix "Bearer " counts: "Bearer abc.def" yields "abc.def",
    // while "bearer abc.def" or a blank header yields empty.
    if (!StringUtils.isBlank(authorizationHeader)
      && authorizationHeader.startsWith("Bearer ")) {
      return Optional.of(StringUtils.substringAfter(authorizationHeader, "Bearer "));
    }

    return Optional.empty();
  }

  private Optional<Authentication> getAuthentication() {
    return Optional.ofNullable(SecurityContextHolder.getContext())
                   .map(SecurityContext::getAuthentication);
  }

}
