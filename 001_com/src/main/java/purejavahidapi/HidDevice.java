package purejavahidapi;

 /** 	general hardware access class to any HID device connected to the system
 */
 
public abstract class HidDevice {
	    /**	true if the device opened resource handle is valid */
		protected boolean  	m_Open;

	 
	    /** Listeners for various Events */
		protected volatile InputReportListener   m_InputReportListener;
		/**
		 * Unlike the volatile input listener, changes to this field carry no cross-thread
		 * visibility guarantee.
		 */
		protected DeviceRemovalListener m_DeviceRemovalListener;

		protected HidDeviceInfo m_HidDeviceInfo;


	/**	control of device's input  
	 *  	the device must be open
	 */
	public void setInputReportListener(InputReportListener aListener) {            	 
		// Only the open state is checked, so null is accepted and clears the listener.
		if (!m_Open) throw new IllegalStateException("device not open"); 
		m_InputReportListener = aListener;
	}

	public InputReportListener getInputReportListener(){
		return m_InputReportListener;
	}

	/**	Sends an Output report to the device.
 	 */
	public abstract int setOutputReport(byte reportID,byte[] data, int length);	 

	/**	Sends a Feature report to the device.
	*
	* @param reportID report ID
	* @param data report data
	* @param length Length of data array
	*/
	public abstract int setFeatureReport(byte reportID,byte[] data, int length);

	/**	Sends a Feature report to the device.
	*
	* @param data report data, first byte is the report ID
	* @param length Length of data array
	*/
	@Deprecated
	public abstract int setFeatureReport(byte[] data, int length);	
	 
	/**	Reads a Feature report from the device.
	* @param data buffer receiving the report
	* @param length Length of data array
	*/ 	  
	public abstract int getFeatureReport(byte[] data, int length);


	/**	control of device's remove event 
	 *  	the device must be open
	 */
	public void setDeviceRemovalListener(DeviceRemovalListener aListener) {            	 
			// Subclasses must set m_Open before listeners can be registered.
			if (!m_Open) throw new IllegalStateException("device not open"); 
			m_DeviceRemovalListener = aListener;
	}
	public DeviceRemovalListener getDeviceRemovalListener(){
		return m_DeviceRemovalListener;
	}	


	/**
	 * Closes the device.
	 */	
	public abstract void close();

	/**
	 * Null until a subclass assigns it.
	 */
	public HidDeviceInfo getHidDeviceInfo(){  
	   	return m_HidDeviceInfo;
	}
}
