/*
 * Collects the outcome of scaffolding a state machine: definitions keyed by name, a set of
 * warnings, and step text keyed by step name, all rendered by toString. When a "reverse"
 * definition exists, step texts are stitched together in the order the definition names them;
 * otherwise every definition is printed, with warning banners if any warnings were recorded.
 */
package com.syvilin.structureclient.service.statemachine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ScaffoldStateMachineResult {
    private final Map<String, String> stateMachines = new HashMap<>();
    private final Set<String> warnings = new HashSet<>();
    private final Map<String, String> steps = new HashMap<>();

    private String name;

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();

        if (stateMachines.containsKey("reverse")) {
            final String definition = stateMachines.get("reverse");
            // Steps are taken from a copy, so a later call gives the same text again.
            final Map<String, String> steps = new HashMap<>(this.steps);
            // The Create step's text always leads the output.
            result.append(steps.remove("Create"));

            final String[] lines = definition.split("\n");
            int count = 0;
            for (final String line : lines) {
                // Scans by line layout: after a "States" line the next line names the first step,
                // and a "Next" or "Default" line is two lines above the following step, e.g.
                // "Next": "B", then }, then "B": { gives step B.
                if (line.trim().startsWith("\"States\"")) {
                    final String step = lines[count + 1];
                    appendStep(result, step, steps);
                } else if (line.trim().startsWith("\"Next\"") || line.trim().startsWith("\"Default\"")) {
                    final String step = lines[count + 2];
                    appendStep(result, step, steps);
                }
                count++;
            }

            // More than one step left over means those steps were never named by the scan, so the
            // built text is discarded and only their names are listed; with zero or one left, any
            // remaining text is appended.
            if (steps.size() > 1) {
                result.setLength(0);
                result.append("change input to have next on steps -->\n\n");
                steps.keySet().forEach(k -> {
                    result.append(k).append("\n");
                });
            } else {
                steps.keySet().forEach(k -> {
                    result.append(steps.get(k)).append("\n");
                });
            }

        } else {
            // Each definition is prefixed with a warning banner when any warnings exist, then the
            // full warning list follows.
            stateMachines.forEach((key, value) -> {
                if (!warnings.isEmpty()) {
                    result.append("State Machine Definition HAS WARNINGS!!!!!!!!!!! ").append(key);
                }
                result.append(value);
                result.append("\n\n");
            });

            if (!warnings.isEmpty()) {
                result.append("\n*****************************************************\n");
                result.append("\nWARNINGS WARNINGS WARNINGS WARNINGS WARNINGS WARNINGS\n");
                warnings.forEach(warning -> {
                    result.append(warning);
                    result.append("\n");
                });
                result.append("\n*****************************************************\n\n");
            }
        }


        return result.toString();
    }

    // takes the step name before the ':' and appends (and removes) its definition
    private void appendStep(StringBuilder result, String step, Map<String, String> steps) {
        // For example "B": { becomes B: { after trimming and stripping quotes, then B; lines
        // without a colon append nothing.
        step = step.trim().replaceAll("\"", "");
        if (step.contains(":")) {
            step = step.substring(0, step.indexOf(":"));
            result.append(steps.remove(step));
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getStateMachines() {
        return stateMachines;
    }

    public Set<String> getWarnings() {
        return warnings;
    }

    public Map<String, String> getSteps() {
        return steps;
    }

    public String getName() {
        return name;
    }
}
