/*
 * Base for sign tasks that hand work to an AbstractSignApplet. Subclasses use canHandle to say
 * which data they accept.
 */
package com.dallavo.frigg.signapplet;

import com.dallavo.opensignatureapi.signer.task.AbstractSignTask;

public abstract class AppletSignService extends AbstractSignTask {

	/**
	 * Stays null until init is called.
	 */
	protected AbstractSignApplet applet;
	
	public abstract boolean canHandle(Object data);

	public void init(AbstractSignApplet applet) {
		this.applet = applet;
	}

	public abstract void destroy(boolean disconnect);
	
	public abstract void stop(boolean disconnect);
	
	
}
