package com.dallavo.frigg.signapplet.maclinux;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

import java.util.Arrays;
import java.util.List;

public class HidDevice extends Structure {

	public static class ByReference extends HidDevice implements com.sun.jna.Structure.ByReference {};
 
	public static class ByValue extends HidDevice implements com.sun.jna.Structure.ByValue {};
	
	/** Handle to the actual device. */
	public WinNT.HANDLE device_handle = WinBase.INVALID_HANDLE_VALUE;

	public boolean blocking = true;

	public short output_report_length = 0;

	public NativeLong input_report_length = new NativeLong(0);
	
	/** Pointer to string contains the last error, 
		if any (wide version) */
	public Pointer last_error_str = null;
	
	public WinDef.DWORD last_error_num = new WinDef.DWORD(0);

	/** READ related buffers and events - 
		for overlapped operations 
		( NULL for read-in-thread method) */
	public boolean read_pending = false;
	
	public String read_buf = null;

	/** overlapped IO structure for read */
	public WinBase.OVERLAPPED ol;
	
	public HidDevice() {
		super();
		// Initialize a local Async device structure:
		this.ol = new WinBase.OVERLAPPED();
		// Create events for Read operations on read overlapped structure.
		// TODO add error checking here
		Kernel32 kernel32 = Native.loadLibrary("kernel32", Kernel32.class, W32APIOptions.ASCII_OPTIONS);
		this.ol.hEvent = kernel32.CreateEvent(null, false, false, null);
	}

	protected List getFieldOrder() {
		return Arrays.asList(new String[]{"device_handle", "blocking", "output_report_length", "input_report_length",
				"last_error_str", "last_error_num", "read_pending", "read_buf", "ol"});
	}

}
