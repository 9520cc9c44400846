/*
 * Unchecked exception that carries the WorkflowExecutionResult of a failed workflow run beside its
 * message, so a handler can read the result back through getResult.
 */
package com.syvilin.structureclient.controller;

import com.syvilin.cloud.workflow.WorkflowExecutionResult;

/**
 * Signals a failed workflow execution, carrying its result.
 */
public class WorkflowFailedException extends RuntimeException {

    private final WorkflowExecutionResult result;

    public WorkflowFailedException(String message, WorkflowExecutionResult result) {
        super(message);
        this.result = result;
    }

    public WorkflowExecutionResult getResult() {
        return result;
    }

}
