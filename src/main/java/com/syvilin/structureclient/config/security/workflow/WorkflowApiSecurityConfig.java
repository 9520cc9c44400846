/*
 * Sets up a separate Spring Security filter chain for paths under /workflow-api. A
 * WorkflowAuthenticationFilter is placed after the remember-me filter and built with this
 * adapter's authentication manager. That manager is fed only the workflow API provider, in
 * configure(AuthenticationManagerBuilder). Sessions are stateless, so the token must come with
 * every request, and failures go to the shared REST entry point and access-denied handler.
 */
package com.syvilin.structureclient.config.security.workflow;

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

/**
 * Among the adapters, lower order values are matched first, so a chain ordered before 2 whose
 * matcher covers the same paths would take those requests instead.
 */
@Configuration
@Order(2)
public class WorkflowApiSecurityConfig
        extends WebSecurityConfigurerAdapter {

    private static final Logger log = LoggerFactory.getLogger(WorkflowApiSecurityConfig.class);

    private final CorsConfigurationSource corsConfigurationSource;
    private final AuthenticationEntryPoint restApiAuthenticationEntryPoint;
    private final AccessDeniedHandler restApiAccessDeniedHandler;
    private final AuthenticationProvider workflowApiAuthenticationProvider;

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http
                .cors().configurationSource(corsConfigurationSource)
                .and()
                .antMatcher("/workflow-api/**")
                .cors().configurationSource(corsConfigurationSource)
                .and()
                .authorizeRequests()
                .antMatchers("/workflow-api/**").authenticated()
                .anyRequest().denyAll()
                .and()
                .addFilterAfter(workflowAuthenticationFilter(), RememberMeAuthenticationFilter.class)
                .exceptionHandling()
                .authenticationEntryPoint(restApiAuthenticationEntryPoint)
                .accessDeniedHandler(restApiAccessDeniedHandler)
                .and()
                .sessionManagement()
                .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and().csrf().disable();
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) {
        // Registering only this provider means authenticationManager() hands every workflow token
        // to WorkflowApiAuthenticationProvider.
        auth.authenticationProvider(workflowApiAuthenticationProvider);
    }

    /**
     * A new filter is built on each call; authenticationManager() is assembled from the provider
     * registered in configure(AuthenticationManagerBuilder).
     */
    private WorkflowAuthenticationFilter workflowAuthenticationFilter() throws Exception {
        return new WorkflowAuthenticationFilter(authenticationManager(), restApiAuthenticationEntryPoint);
    }

    /**
     * This is the sole constructor, so Spring supplies all four collaborators by constructor
     * injection.
     */
    public WorkflowApiSecurityConfig(final CorsConfigurationSource corsConfigurationSource,
                                     final AuthenticationEntryPoint restApiAuthenticationEntryPoint,
                                     final AccessDeniedHandler restApiAccessDeniedHandler, final AuthenticationProvider workflowApiAuthenticationProvider) {

        this.corsConfigurationSource = corsConfigurationSource;
        this.restApiAuthenticationEntryPoint = restApiAuthenticationEntryPoint;
        this.restApiAccessDeniedHandler = restApiAccessDeniedHandler;
        this.workflowApiAuthenticationProvider = workflowApiAuthenticationProvider;
    }

}
