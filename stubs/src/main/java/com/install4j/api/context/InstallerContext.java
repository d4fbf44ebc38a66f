/*
 * Stand-in for the installer program's context, which no registry serves: it holds the named
 * installer variables that the condition scripts read.
 */
package com.install4j.api.context;

import java.util.Map;

public class InstallerContext {

    private final Map<String, Object> variables;

    public InstallerContext(Map<String, Object> variables) {
        this.variables = variables;
    }

    /** Null when the variable is not set. */
    public Object getVariable(String name) {
        return variables.get(name);
    }

    /** True for a Boolean true or the text "true", in any case. */
    public boolean getBooleanVariable(String name) {
        return Boolean.parseBoolean(String.valueOf(variables.get(name)));
    }
}
