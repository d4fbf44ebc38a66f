/*
 * Checks whether a file's name ends in ".dll". The file arrives as the third of four positional
 * arguments, and the boolean result goes back through PrimitiveWrapper.wrap.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_100 extends Script {
   private static final long serialVersionUID = 1L;

   private boolean eval(InstallerContext context, InstallAction action, File file, boolean optional) throws Exception {
      // The match is case-sensitive, so "LIB.DLL" gives false; the context, action and optional
      // flag are not read.
      return file.getName().endsWith(".dll");
   }

   protected Object evaluate(Object[] arguments) throws Exception {
      return PrimitiveWrapper.wrap(this.eval(
         (InstallerContext)arguments[0], (InstallAction)arguments[1], (File)arguments[2], (Boolean)arguments[3]
      ));
   }
}
