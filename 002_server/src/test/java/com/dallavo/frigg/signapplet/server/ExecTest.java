/*
 * Checks that Exec.main starts a program with the program's own folder as its working directory,
 * here a folder whose name has a space.
 */
package com.dallavo.frigg.signapplet.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExecTest {

    @Test
    void runsTheExecutableInItsOwnFolder(@TempDir Path temp) throws Throwable {
        // a folder name with a space, as program folders have
        Path dir = Files.createDirectory(temp.resolve("Program Files"));
        Path script = dir.resolve("where.sh");
        // pwd writes to a relative path, so where.txt lands in the working directory.
        Files.writeString(script, "#!/bin/sh\npwd > where.txt\n");
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
        Exec.main(new String[]{script.toString()});
        assertEquals(0, Exec.process.waitFor());
        // Compared with the folder's real path, since the printed folder may be the resolved one.
        assertEquals(dir.toRealPath().toString(), Files.readString(dir.resolve("where.txt")).trim());
    }
}
