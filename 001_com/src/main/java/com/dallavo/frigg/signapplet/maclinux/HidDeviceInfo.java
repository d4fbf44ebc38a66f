package com.dallavo.frigg.signapplet.maclinux;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;

import java.util.Arrays;
import java.util.List;

public class HidDeviceInfo extends Structure {
	
	public static class ByReference extends HidDeviceInfo implements com.sun.jna.Structure.ByReference {};
 
	public static class ByValue extends HidDeviceInfo implements com.sun.jna.Structure.ByValue {};
	
	/** Platform-specific device path */
	public String path;

	/** Device Vendor ID */
	public short vendor_id;
	
	/** Device Product ID */
	public short product_id;
	
	/** Serial Number */
	public WString serial_number;
	
	/** Device Release Number in binary-coded decimal, also known as Device Version Number */
	public short release_number;
	
	/** Manufacturer String */
	public WString manufacturer_string;

	/** Product string */
	public WString product_string;
	
	/** Usage Page for this Device/Interface */
	public short usage_page;
	
	/** Usage for this Device/Interface */
	public short usage;
	
	/** The USB interface which this logical device represents */
	public int interface_number;
	
	/** Points to the next element in the linked list or null */
	public HidDeviceInfo.ByReference next;
	
	public HidDeviceInfo() {
		super();
	}

	public HidDeviceInfo(Pointer p) {
		super(p);
	}

	protected List getFieldOrder() {
		return Arrays.asList(new String[]{"path", "vendor_id", "product_id", "serial_number", "release_number",
				"manufacturer_string", "product_string", "usage_page", "usage", "interface_number", "next"});
	}

}
