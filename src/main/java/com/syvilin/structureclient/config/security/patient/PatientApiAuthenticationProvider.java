/*
 * Authenticates UserAuthenticationToken requests for the patient API by checking the X-Api-Key
 * value they carry against a configured token. authenticate casts a supported token, runs
 * validateApiToken, and marks that same token object authenticated. When require-token is off,
 * every supported token passes with no key check.
 */
package com.syvilin.structureclient.config.security.patient;

import com.syvilin.structureclient.config.security.NoTokenProvidedException;
import com.syvilin.structureclient.config.security.UserAuthenticationToken;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PatientApiAuthenticationProvider implements AuthenticationProvider {
  @Value("${structure.patient.api.token:NONE}")
  protected String userApiToken;

  @Value("${structure.patient.api.require-token:false}")
  protected boolean requireApiToken;

  @Override
  public Authentication authenticate(Authentication authentication) throws AuthenticationException {

    // A null or unsupported authentication yields null, which tells the provider manager that this
    // provider cannot decide it.
    return Optional.ofNullable(authentication)
      .filter(auth -> supports(auth.getClass()))
      .map(UserAuthenticationToken.class::cast)
      .map(auth -> {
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

    if (!requireApiToken) {
      return;
    }

    // A missing or blank key is refused apart from a wrong one, so callers get
    // NoTokenProvidedException rather than BadCredentialsException.
    if (StringUtils.isBlank(token)) {
      throw new NoTokenProvidedException("Token has expired");
    }

    if (!userApiToken.equals(token)) {
      throw new BadCredentialsException("Invalid token");
    }

  }

}
