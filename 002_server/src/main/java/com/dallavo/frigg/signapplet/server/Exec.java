/*
 * Starts the executable named by the first argument, using its parent directory as the working
 * directory, and keeps the Process in a static field.
 */
package com.dallavo.frigg.signapplet.server;

import java.nio.file.Paths;

public class Exec {

    static Process process = null;

    public static void main(String[] args) throws Throwable {
        var exe = Paths.get(args[0]);
        var dir = exe.getParent().toFile();

        process = Runtime.getRuntime().exec(new String[]{exe.toString()}, null, dir);
    }
}
