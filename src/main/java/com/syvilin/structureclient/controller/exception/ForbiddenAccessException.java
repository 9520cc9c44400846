/*
 * Unchecked forbidden-access exception; both constructors just delegate to RuntimeException, so
 * callers need not declare it.
 */
package com.syvilin.structureclient.controller.exception;

public class ForbiddenAccessException extends RuntimeException{

    public ForbiddenAccessException() {

        super();
    }

    public ForbiddenAccessException(String message) {

        super(message);
    }


}
