package com.dallavo.frigg.signapplet.maclinux;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

public interface LibHidApi extends Library {
	
	/** 
		Initialize the HIDAPI library. */
	public int hid_init();
	
	/** 
		Open a HID device using a Path. */
	public Pointer hid_open_path(String path);
	
	/**
		Used to open devices for use.
		@ingroup API
		@param vendor_id The Vendor ID (VID) of the device to open.
		@param product_id The Product ID (PID) of the device to open.	
		@param serial_number The Serial Number of the device to open
            (Optionally NULL).
		@returns
			This function returns a pointer to a #hid_device object on
	        success or NULL on failure.
	*/
	public Pointer hid_open(short vendor_id, short product_id, WString serial_number);
	
	/**
	@brief Enumerate the HID Devices.

		Return a linked list of all HID devices attached to the system which
		match vendor_id and product_id.
		If @p vendor_id is set to 0 then any vendor matches.
		If @p product_id is set to 0 then any product matches.
		If @p vendor_id and @p product_id are both set to 0, then all HID devices
		will be returned.
		@ingroup API
		@param vendor_id The Vendor ID (VID) of the types of device
			to open.
		@param product_id The Product ID (PID) of the types of device
			to open.
		@returns
			This function returns a pointer to a linked list of type
			struct #hid_device_info, containing information about the HID devices
			attached to the system, or NULL in the case of failure. Free
			this linked list by calling hid_free_enumeration().
	*/
	public HidDeviceInfo hid_enumerate(int vendor_id, int product_id);

	/**
		Free an enumeration Linked List
		@ingroup API
		@param devs Pointer to a list of struct_device returned from
              hid_enumerate().
	*/
	public void hid_free_enumeration(Pointer devs);
	
	/**
		Send a Feature report to the device.
		Feature reports are sent over the Control endpoint as a
		Set_Report transfer.
		@ingroup API
		@param device A device handle returned from hid_open().
		@param data The data to send, including the report number as
		the first byte.
		@param length The length in bytes of the data buffer.
		@returns
			This function returns the actual number of bytes written and
			-1 on error.
	*/
	public int hid_send_feature_report(Pointer device, byte[] data, int length);
	
	/**
		Write an Output report to a HID device.
		The first byte of @p data[] must contain the Report ID. For
		devices which only support a single report, this must be set
		to 0x0. The remaining bytes contain the report data. Since
		the Report ID is mandatory, calls to hid_write() will always
		contain one more byte than the report contains. For example,
		if a hid report is 16 bytes long, 17 bytes must be passed to
		hid_write(), the Report ID (or 0x0, for devices with a
		single report), followed by the report data (16 bytes). In
		this example, the length passed in would be 17.
		hid_write() will send the data on the first OUT endpoint, if
		one exists. If it does not, it will send the data through
		the Control Endpoint (Endpoint 0).
		@ingroup API
		@param device A device handle returned from hid_open().
		@param data The data to send, including the report number as
			the first byte.
		@param length The length in bytes of the data buffer.
		@returns
			This function returns the actual number of bytes written and
			-1 on error.
	*/
	public int hid_write(Pointer device, byte[] data, int length);

    /**
		Read an Input report from a HID device with timeout.
		Input reports are returned
		to the host through the INTERRUPT IN endpoint. The first byte will
		contain the Report number if the device uses numbered reports.
		@ingroup API
		@param device A device handle returned from hid_open().
		@param data A buffer to put the read data into.
		@param length The number of bytes to read. For devices with
			multiple reports, make sure to read an extra byte for
			the report number.
		@param milliseconds timeout in milliseconds or -1 for blocking wait.
		@returns
			This function returns the actual number of bytes read and
			-1 on error. If no packet was available to be read within
			the timeout period, this function returns 0.
	*/	
	public int hid_read_timeout(Pointer device, byte[] data, int length, int milliseconds);
	
	/**
		Read an Input report from a HID device.
		Input reports are returned
		to the host through the INTERRUPT IN endpoint. The first byte will
		contain the Report number if the device uses numbered reports.
		@ingroup API
		@param device A device handle returned from hid_open().
		@param data A buffer to put the read data into.
		@param length The number of bytes to read. For devices with
			multiple reports, make sure to read an extra byte for
			the report number.
		@returns
			This function returns the actual number of bytes read and
			-1 on error. If no packet was available to be read and
			the handle is in non-blocking mode, this function returns 0.
	*/	
	public int hid_read(Pointer device, byte[] data, int length);
	
	/**
		Get a feature report from a HID device.
		Set the first byte of @p data[] to the Report ID of the
		report to be read.
		Make sure to allow space for this extra byte in @p data[].
		@ingroup API
		@param device A device handle returned from hid_open().
		@param data A buffer to put the read data into, including
			the Report ID. Set the first byte of @p data[] to the
			Report ID of the report to be read, or set it to zero
			if your device does not use numbered reports.
		@param length The number of bytes to read, including an
			extra byte for the report ID. The buffer can be longer
			than the actual report.
		@returns
			This function returns the number of bytes read plus
			one for the report ID (which is still in the first
			byte), or -1 on error.
	*/
	public int hid_get_feature_report(Pointer device, byte[] data, int length);
	
	/**
		Finalize the HIDAPI library.
		This function frees all of the static data associated with
		HIDAPI. It should be called at the end of execution to avoid
		memory leaks.
		@ingroup API
		@returns
			This function returns 0 on success and -1 on error.
	*/
	public int hid_exit();
	
	/**
		Close a HID device.
		@ingroup API
		@param device A device handle returned from hid_open().
	*/
	public void hid_close(Pointer device);
	
	/**
		Set the device handle to be non-blocking.
		In non-blocking mode calls to hid_read() will return
		immediately with a value of 0 if there is no data to be
		read. In blocking mode, hid_read() will wait (block) until
		there is data to read before returning.
		Nonblocking can be turned on and off at any time.
		@ingroup API
		@param device A device handle returned from hid_open().
		@param nonblock enable or not the nonblocking reads
			- 1 to enable nonblocking
			- 0 to disable nonblocking.
		@returns
			This function returns 0 on success and -1 on error.
	*/
	public int hid_set_nonblocking(Pointer device, int nonblock);
	
	/**
	   Get a string describing the last error which occurred.
	   This function is intended for logging/debugging purposes.
	    * 
		@ingroup API
	    @param device A device handle returned from hid_open().
	    @returns
			This function returns a string containing the last error
			which occurred or NULL if none has occurred.
	*/
	public WString hid_error(Pointer device);

}
