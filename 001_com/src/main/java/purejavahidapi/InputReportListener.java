package purejavahidapi;

/** Receives the input reports that an open HID device sends. */
public interface InputReportListener {

	/**
	 * @param source the device that sent the report
	 * @param reportID the report ID, 0 for a device without numbered reports
	 * @param reportData the report, reportLength bytes of it read
	 */
	void onInputReport(HidDevice source, byte reportID, byte[] reportData, int reportLength);
}
