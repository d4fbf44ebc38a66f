package purejavahidapi;

 /** Struct containing the device information.
  */


public class HidDeviceInfo {
	/** Device identifier */
	protected	String 	 m_DeviceId;

	protected String    m_Path;		

	/** Vendor ID assigned by usb.org */
	protected short 	 m_VendorId;
         
	/** hardware Product ID.  */
	protected short 	 m_ProductId;

	/**   Device Release Number in binary-coded decimal. */
	protected short 	 m_ReleaseNumber;
         
	/** Usage Page for this Usage.	*/
	protected short 	 m_UsagePage;
	          
	/** Device serial number string reported by a device descriptor. */
	protected String 	 m_SerialNumberString;
         
	/** The Manufacturer, if available. */
	protected String 	 m_ManufactureString;
         
	/** The Product String, if available. */
	protected String 	 m_ProductString;

	/** The Interface Number of a composite HID device or null	 */
	protected Integer 	m_InterfaceNumber;


	public String getPath() {
		return m_Path;
	}

	public short getVendorId() {
		return m_VendorId;
	}

	/**
	 * USB vendor and product IDs are unsigned 16-bit values. Held in a short, anything above
	 * 0x7FFF reads negative, so mask with 0xFFFF before comparing or printing.
	 */
	public short getProductId() {
		return m_ProductId;
	}

	public short getReleaseNumber() {
		return m_ReleaseNumber;
	}

	public short getUsagePage() {
		return m_UsagePage;
	}

	public String getManufacturerString() {
		return m_ManufactureString;
	}

	public String getProductString() {
		return m_ProductString;
	}
	
	public String getSerialNumberString() {
		return m_SerialNumberString;
	}
	
	public String getDeviceId() {
		return m_DeviceId;
	}
	
	/**
	 * Null when the device reports no interface number.
	 */
	public Integer getInterfaceNumber() {
		return m_InterfaceNumber;
	}

	@Override
	public String toString(){
		// A missing manufacturer or product string prints as "null".
		return getManufacturerString() + " " + getProductString();
	}
}
