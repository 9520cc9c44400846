package com.syvilin.cloud.workflow;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the workflow service's execution result: its id, status (SUCCEEDED, FAILED,
 * RUNNING or PENDING), output and error.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WorkflowExecutionResult {

    private String executionId;

    private String status;

    private Object output;

    private Object error;

}
