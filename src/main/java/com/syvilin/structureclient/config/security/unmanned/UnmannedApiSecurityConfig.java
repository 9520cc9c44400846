package com.syvilin.structureclient.config.security.unmanned;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
@Order(4)
@RequiredArgsConstructor
public class UnmannedApiSecurityConfig extends WebSecurityConfigurerAdapter {
    private static final Logger log = LoggerFactory.getLogger(UnmannedApiSecurityConfig.class);

    private final CorsConfigurationSource corsConfigurationSource;
    private final AuthenticationEntryPoint restApiAuthenticationEntryPoint;
    private final AccessDeniedHandler restApiAccessDeniedHandler;
    /**
     * Spring resolves this AuthenticationProvider dependency by the field name matching the
     * UnmannedApiAuthenticationProvider bean.
     */
    private final AuthenticationProvider unmannedApiAuthenticationProvider;

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http
                .cors().configurationSource(corsConfigurationSource);

        // The outer antMatcher limits which requests this chain handles at all. Inside it, every
        // such request falls under authenticated(), and denyAll() only covers anything left
        // unmatched.
        http.antMatcher("/unmanned-api/**")
                .cors().configurationSource(corsConfigurationSource)
                .and()
                .authorizeRequests().antMatchers("/unmanned-api/**").authenticated()
                .anyRequest().denyAll()
                .and()
                .addFilterAfter(unmannedAuthenticationFilter(), RememberMeAuthenticationFilter.class)
                .exceptionHandling()
                .authenticationEntryPoint(restApiAuthenticationEntryPoint)
                .accessDeniedHandler(restApiAccessDeniedHandler)
                .and()
                .sessionManagement()
                .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and()
                .csrf().disable();
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) {
        // authenticationManager() is built from this builder, so tokens from the unmanned filter
        // reach this provider.
        auth.authenticationProvider(unmannedApiAuthenticationProvider);
    }

    private UnmannedAuthenticationFilter unmannedAuthenticationFilter() throws Exception {
        // authenticationManager() declares Exception, which is why this helper and configure
        // propagate it.
        return new UnmannedAuthenticationFilter(authenticationManager(), restApiAuthenticationEntryPoint);
    }
}
