/*
 * Stand-in for the installer program's action type, which no registry serves: the scripts only
 * receive it.
 */
package com.install4j.api.actions;

public interface InstallAction {
}
