package purejavahidapi;

/** Learns that an open HID device is gone: reading from it failed. */
public interface DeviceRemovalListener {

	void onDeviceRemoval(HidDevice source);
}
