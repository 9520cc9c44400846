package com.syvilin.cloud.workflow.awsonprem.exception;

/**
 * Stand-in for the workflow service's error: a state machine that cannot be run.
 */
public class StateMachineFailedException extends RuntimeException {

    public StateMachineFailedException(String message) {
        super(message);
    }

    public StateMachineFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
