package com.syvilin.structureclient.config.security.patient;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter;
import org.springframework.web.cors.CorsConfigurationSource;

@Configuration
@Order(3)
@RequiredArgsConstructor
@Slf4j
public class PatientApiSecurityConfig extends WebSecurityConfigurerAdapter {
  private final CorsConfigurationSource corsConfigurationSource;
  private final AuthenticationEntryPoint restApiAuthenticationEntryPoint;
  private final AccessDeniedHandler restApiAccessDeniedHandler;
  private final AuthenticationProvider patientApiAuthenticationProvider;
  private final PatientJwtTokenService patientJwtTokenService;

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    http.cors().configurationSource(corsConfigurationSource);

    http
      .antMatcher("/pt-api/**").cors().configurationSource(corsConfigurationSource).and()
      .authorizeRequests()
      .antMatchers("/pt-api/**").authenticated()
      .anyRequest().denyAll().and()
      .addFilterAfter(patientAuthenticationFilter(), RememberMeAuthenticationFilter.class)
      .exceptionHandling()
      .authenticationEntryPoint(restApiAuthenticationEntryPoint)
      .accessDeniedHandler(restApiAccessDeniedHandler).and()
      .sessionManagement()
      .sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
      .csrf().disable();
  }

  @Override
  protected void configure(AuthenticationManagerBuilder auth) {
    auth.authenticationProvider(patientApiAuthenticationProvider);
  }

  /**
   * Called while HttpSecurity is being configured, so authenticationManager() here returns the
   * manager set up by the method above.
   */
  private PatientAuthenticationFilter patientAuthenticationFilter() throws Exception {
    return new PatientAuthenticationFilter(
      authenticationManager(),
      restApiAuthenticationEntryPoint,
      patientJwtTokenService
    );
  }
}
