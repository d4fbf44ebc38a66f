/*
 * Stand-in for the installer program's base class of the scripts it compiles, which no registry
 * serves. ScriptRunner, beside it, does the installer's part of evaluating one.
 */
package com.install4j.runtime.installer.helper;

import java.io.Serializable;

public abstract class Script implements Serializable {

    private static final long serialVersionUID = 1L;

    protected abstract Object evaluate(Object[] arguments) throws Exception;
}
