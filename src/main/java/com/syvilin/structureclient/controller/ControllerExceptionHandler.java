/*
 * Maps exceptions thrown by controllers to HTTP responses through
 * ResponseEntityExceptionHandler.handleExceptionInternal. Spring picks the handler for the closest
 * matching exception type, so IllegalArgumentException reaches its own 400 handler. The
 * RuntimeException handler catches only what no more specific handler covers. Every handler but
 * the state machine one logs the exception, and the body is either the exception, its message or a
 * small map.
 */
package com.syvilin.structureclient.controller;

import com.syvilin.cloud.workflow.awsonprem.exception.StateMachineFailedException;
import com.syvilin.common.exception.ItemNotFoundException;
import com.syvilin.structureclient.controller.exception.ForbiddenAccessException;

import java.util.HashMap;

import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class ControllerExceptionHandler extends ResponseEntityExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ControllerExceptionHandler.class);

    /**
     * A data integrity violation, such as a constraint breach on write, answers 422 with the
     * exception as the body.
     */
    @ExceptionHandler(value = {DataIntegrityViolationException.class})
    protected ResponseEntity<Object> handleConflict(RuntimeException ex, WebRequest request) {
        log.error(ex.getMessage(), ex);
        return handleExceptionInternal(ex, ex, new HttpHeaders(),
                HttpStatus.UNPROCESSABLE_ENTITY, request);
    }

    /**
     * A delete or lookup that expected a row and found none answers 404.
     */
    @ExceptionHandler(value = {EmptyResultDataAccessException.class})
    protected ResponseEntity<Object> handleDelete(RuntimeException ex, WebRequest request) {
        log.error(ex.getMessage(), ex);
        return handleExceptionInternal(ex, ex, new HttpHeaders(),
                HttpStatus.NOT_FOUND, request);
    }

    @ExceptionHandler(value = {EntityNotFoundException.class})
    protected ResponseEntity<Object> handleMissingEntity(RuntimeException ex, WebRequest request) {
        log.error(ex.getMessage(), ex);
        return handleExceptionInternal(ex, ex, new HttpHeaders(),
                HttpStatus.NOT_FOUND, request);
    }

    /**
     * Used by the query helpers for not-found and failIfFound results; the body is only the
     * message text.
     */
    @ExceptionHandler(value = {ItemNotFoundException.class})
    protected ResponseEntity<Object> handleItemNotFoundException(ItemNotFoundException ex, WebRequest request) {
        log.error(ex.getMessage(), ex);
        return handleExceptionInternal(ex, ex.getMessage(), new HttpHeaders(),
                HttpStatus.NOT_FOUND, request);
    }

    /**
     * Answers 403 with only the message as the body.
     */
    @ExceptionHandler(value = {ForbiddenAccessException.class})
    protected ResponseEntity<Object> handleForbiddenAccessException(ForbiddenAccessException ex, WebRequest request) {
        log.error(ex.getMessage(), ex);
        return handleExceptionInternal(ex, ex.getMessage(), new HttpHeaders(),
                HttpStatus.FORBIDDEN, request);
    }


    /**
     * Answers 500 with a body of just Status FAILED and writes no log entry; the anonymous HashMap
     * subclass fills the map in its initializer.
     */
    @ExceptionHandler(value = {StateMachineFailedException.class})
    protected ResponseEntity<Object> handleStateMachineFailedException(StateMachineFailedException ex, WebRequest request) {
        return handleExceptionInternal(ex, new HashMap<Object,Object>(){{
            put("Status", "FAILED");
        }}, new HttpHeaders(),
                HttpStatus.INTERNAL_SERVER_ERROR, request);
    }

    /**
     * Fallback for unchecked exceptions with no more specific handler: answers 500 with the
     * exception itself as the body.
     */
    @ExceptionHandler(value = {RuntimeException.class})
    protected ResponseEntity<Object> handleRuntimeEntity(RuntimeException ex, WebRequest request) {
        log.error(ex.getMessage(), ex);
        return handleExceptionInternal(ex, ex, new HttpHeaders(),
                HttpStatus.INTERNAL_SERVER_ERROR, request);
    }

    /**
     * Covers, among others, malformed ids rejected by UUID.fromString; answers 400 with the
     * message.
     */
    @ExceptionHandler(value = {IllegalArgumentException.class})
    protected ResponseEntity<Object> handleIllegalArgumentException(IllegalArgumentException ex, WebRequest request) {
        log.error(ex.getMessage(), ex);
        return handleExceptionInternal(ex, ex.getMessage(), new HttpHeaders(),
                HttpStatus.BAD_REQUEST, request);
    }

    /**
     * Answers 500 with a body holding both the failure message and the workflow result carried by
     * the exception, so the caller receives the result along with the message.
     */
    @ExceptionHandler(value = {WorkflowFailedException.class})
    protected ResponseEntity<Object> handleWorkflowFailedException(WorkflowFailedException ex, WebRequest request) {
        log.error(ex.getMessage(), ex);
        return handleExceptionInternal(ex, new HashMap<Object,Object>(){{
            put("message", ex.getMessage());
            put("result", ex.getResult());
        }}, new HttpHeaders(),
                HttpStatus.INTERNAL_SERVER_ERROR, request);
    }

}
