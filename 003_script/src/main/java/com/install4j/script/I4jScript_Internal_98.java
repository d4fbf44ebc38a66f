/*
 * Yields true when the installer context has no "sys.responseFile" variable, reading the context
 * and action from the first two positional arguments and wrapping the boolean with
 * PrimitiveWrapper.wrap.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_98 extends Script {
   private static final long serialVersionUID = 1L;

   private boolean eval(InstallerContext context, InstallAction action) throws Exception {
      // Only a null lookup counts as absent, so any non-null value gives false.
      return context.getVariable("sys.responseFile") == null;
   }

   protected Object evaluate(Object[] arguments) throws Exception {
      return PrimitiveWrapper.wrap(this.eval(
         (InstallerContext)arguments[0], (InstallAction)arguments[1]
      ));
   }
}
