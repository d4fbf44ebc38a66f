/*
 * Stand-in for the installer program's part in a condition script: creates the script by its
 * class name and evaluates it, as the installer would, with the variables and the file given on
 * the command line; prints the result.
 *
 * Usage: ScriptRunner <script class> [name=value ...] [file]
 * A value true or false is a Boolean, any other a text. With a file, the script gets the context,
 * the action, the file and false; without, the context and the action.
 */
package com.install4j.runtime.installer.helper;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class ScriptRunner {

    private ScriptRunner() {}

    public static void main(String[] args) throws Exception {
        Map<String, Object> variables = new HashMap<>();
        File file = null;
        for (int k = 1; k < args.length; k++) {
            String[] nameValue = args[k].split("=", 2);
            if (nameValue.length < 2) {
                file = new File(args[k]);
            } else if (nameValue[1].equals("true") || nameValue[1].equals("false")) {
                variables.put(nameValue[0], Boolean.valueOf(nameValue[1]));
            } else {
                variables.put(nameValue[0], nameValue[1]);
            }
        }
        InstallerContext context = new InstallerContext(variables);
        InstallAction action = new InstallAction() {};
        Object[] arguments = file == null
                ? new Object[]{context, action}
                : new Object[]{context, action, file, Boolean.FALSE};
        Script script = (Script) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        System.out.println(script.evaluate(arguments));
    }
}
