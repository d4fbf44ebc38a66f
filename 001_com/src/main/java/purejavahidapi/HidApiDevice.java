package purejavahidapi;

import java.util.Arrays;

import com.sun.jna.Pointer;

/**
 * A HID device opened through hidapi. A reader thread hands each input report to the input
 * listener; when a read fails, the device is gone and the removal listener is told.
 */
class HidApiDevice extends HidDevice {

	private static final int REPORT_SIZE = 64;

	private final Pointer handle;

	private final Thread reader;

	private volatile boolean reading = true;

	HidApiDevice(Pointer handle, HidDeviceInfo info) {
		this.handle = handle;
		m_HidDeviceInfo = info;
		m_Open = true;
		reader = new Thread(this::read, "HID reader " + info.getPath());
		reader.setDaemon(true);
		reader.start();
	}

	private void read() {
		while (reading) {
			byte[] report = new byte[REPORT_SIZE];
			int length = PureJavaHidApi.hidApi().hid_read_timeout(handle, report, report.length, 100);
			if (!reading) {
				return;
			}
			if (length < 0) {
				DeviceRemovalListener removal = m_DeviceRemovalListener;
				if (removal != null) {
					removal.onDeviceRemoval(this);
				}
				return;
			}
			InputReportListener input = m_InputReportListener;
			if (length > 0 && input != null) {
				input.onInputReport(this, (byte) 0, report, length);
			}
		}
	}

	private void checkOpen() {
		if (!m_Open) throw new IllegalStateException("device not open");
	}

	private static byte[] withReportId(byte reportID, byte[] data, int length) {
		byte[] report = new byte[length + 1];
		report[0] = reportID;
		System.arraycopy(data, 0, report, 1, length);
		return report;
	}

	@Override
	public int setOutputReport(byte reportID, byte[] data, int length) {
		checkOpen();
		return PureJavaHidApi.hidApi().hid_write(handle, withReportId(reportID, data, length), length + 1);
	}

	@Override
	public int setFeatureReport(byte reportID, byte[] data, int length) {
		return setFeatureReport(withReportId(reportID, data, length), length + 1);
	}

	@Override
	public int setFeatureReport(byte[] data, int length) {
		checkOpen();
		return PureJavaHidApi.hidApi().hid_send_feature_report(handle, Arrays.copyOf(data, length), length);
	}

	@Override
	public int getFeatureReport(byte[] data, int length) {
		checkOpen();
		return PureJavaHidApi.hidApi().hid_get_feature_report(handle, data, length);
	}

	/**
	 * Ends the reader, then closes the handle. The reader is not awaited under the lock: its
	 * listeners may close the device themselves.
	 */
	@Override
	public void close() {
		synchronized (this) {
			if (!m_Open) {
				return;
			}
			m_Open = false;
			reading = false;
		}
		if (Thread.currentThread() != reader) {
			try {
				reader.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		PureJavaHidApi.hidApi().hid_close(handle);
	}
}
