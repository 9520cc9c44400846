package com.syvilin.structureclient.config.security;

/**
 * Which sign-in a user came through.
 */
public enum UserType {
    /**
     * Chosen by whoever calls User.fromJwt, not read from the token.
     */
    USER,
    PATIENT
}
