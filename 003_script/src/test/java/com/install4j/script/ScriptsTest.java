/*
 * Evaluates installer condition scripts, each given an argument array that begins with an
 * installer context and an action. Single-variable contexts are built by a helper, and each test
 * checks which variable values make a script true.
 */
package com.install4j.script;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Each condition script, evaluated with the arguments the installer gives it. */
class ScriptsTest {

    /**
     * One empty action is shared by every evaluation.
     */
    static final InstallAction action = new InstallAction() {};

    /**
     * The context holds just the one variable, so any other variable a script reads is absent.
     */
    static Object[] arguments(String name, Object value) {
        Map<String, Object> variables = new HashMap<>();
        variables.put(name, value);
        return new Object[]{new InstallerContext(variables), action};
    }

    @Test
    void updateConfirmed() throws Exception {
        // True only when the variable is true, and false when it is missing.
        I4jScript_Internal_96 script = new I4jScript_Internal_96();
        assertEquals(true, script.evaluate(arguments("sys.confirmedUpdateInstallation", true)));
        assertEquals(false, script.evaluate(arguments("sys.confirmedUpdateInstallation", false)));
        assertEquals(false, script.evaluate(arguments("other", true)));
    }

    @Test
    void noResponseFile() throws Exception {
        // True while sys.responseFile is unset, and false once it names a file.
        I4jScript_Internal_98 script = new I4jScript_Internal_98();
        assertEquals(true, script.evaluate(arguments("other", "x")));
        assertEquals(false, script.evaluate(arguments("sys.responseFile", "/tmp/response.varfile")));
    }

    @Test
    void fileIsADll() throws Exception {
        // The third argument is the file: lower-case .dll gives true, while upper-case .DLL gives
        // false.
        I4jScript_Internal_100 script = new I4jScript_Internal_100();
        InstallerContext context = new InstallerContext(Map.of());
        assertEquals(true, script.evaluate(new Object[]{context, action, new File("bin/pad.dll"), false}));
        assertEquals(false, script.evaluate(new Object[]{context, action, new File("bin/pad.DLL"), false}));
    }
}
