package com.syvilin.structureclient.config.security;

import org.springframework.security.core.AuthenticationException;

/**
 * A required API key was not sent.
 */
public class NoTokenProvidedException extends AuthenticationException {

    /**
     * When raised inside the API key filters, their entry point answers 401 with this message.
     */
    public NoTokenProvidedException(String message) {
        super(message);
    }
}
