package purejavahidapi;

import com.dallavo.frigg.signapplet.maclinux.LibHidApi;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The HID devices of this system, through the hidapi library (LibHidApi): hidapi-hidraw on Linux,
 * hidapi elsewhere.
 */
public final class PureJavaHidApi {

	private static LibHidApi hidApi;

	private PureJavaHidApi() {
	}

	static synchronized LibHidApi hidApi() {
		if (hidApi == null) {
			hidApi = Native.load(Platform.isLinux() ? "hidapi-hidraw" : "hidapi", LibHidApi.class);
		}
		return hidApi;
	}

	/** Every HID device attached; an empty list when there is none. */
	public static List<HidDeviceInfo> enumerateDevices() {
		List<HidDeviceInfo> devices = new ArrayList<HidDeviceInfo>();
		com.dallavo.frigg.signapplet.maclinux.HidDeviceInfo first = hidApi().hid_enumerate(0, 0);
		for (com.dallavo.frigg.signapplet.maclinux.HidDeviceInfo d = first; d != null; d = d.next) {
			HidDeviceInfo info = new HidDeviceInfo();
			info.m_DeviceId = d.path;
			info.m_Path = d.path;
			info.m_VendorId = d.vendor_id;
			info.m_ProductId = d.product_id;
			info.m_ReleaseNumber = d.release_number;
			info.m_UsagePage = d.usage_page;
			info.m_SerialNumberString = d.serial_number == null ? null : d.serial_number.toString();
			info.m_ManufactureString = d.manufacturer_string == null ? null : d.manufacturer_string.toString();
			info.m_ProductString = d.product_string == null ? null : d.product_string.toString();
			info.m_InterfaceNumber = d.interface_number < 0 ? null : d.interface_number;
			devices.add(info);
		}
		if (first != null) {
			hidApi().hid_free_enumeration(first.getPointer());
		}
		return devices;
	}

	/** Opens the device at the path of info and starts reading its input reports. */
	public static HidDevice openDevice(HidDeviceInfo info) throws IOException {
		Pointer handle = hidApi().hid_open_path(info.getPath());
		if (handle == null) {
			throw new IOException("cannot open " + info.getPath());
		}
		return new HidApiDevice(handle, info);
	}
}
