package com.syvilin.structureclient.config.security.patient;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.web.cors.CorsConfigurationSource;

/**
 * Order 1 puts this chain ahead of the patient API chain (order 3), so these open paths are
 * matched before any authenticated chain sees them. Each requestMatchers() call adds its path to
 * the chain's matchers, so the chain covers all three paths.
 */
@Configuration
@RequiredArgsConstructor
@Order(1)
@Slf4j
public class OpenToPublicSecurityConfig extends WebSecurityConfigurerAdapter {
  private final CorsConfigurationSource corsConfigurationSource;

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    http.cors().configurationSource(corsConfigurationSource);

    http
      .requestMatchers().antMatchers("/pt-auth/**").and().cors().configurationSource(corsConfigurationSource).and()
      .authorizeRequests()
      .antMatchers("/pt-auth/**").permitAll().and()
      .csrf().disable()
    ;

    http
      .requestMatchers().antMatchers("/health-check/**").and().cors().configurationSource(corsConfigurationSource).and()
      .authorizeRequests()
      .antMatchers("/health-check/**").permitAll().and()
      .csrf().disable()
    ;

    http
      .requestMatchers().antMatchers("/utils/**").and().cors().configurationSource(corsConfigurationSource).and()
      .authorizeRequests()
      .antMatchers("/utils/**").permitAll().and()
      .csrf().disable()
    ;
  }
}
