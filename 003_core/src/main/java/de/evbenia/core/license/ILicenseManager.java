package de.evbenia.core.license;

import java.io.File;
import java.io.IOException;

/**
 * Obtains licenses either online through requestRemoteLicense, or offline through a request file
 * and a license file that is returned.
 */
public interface ILicenseManager {

	/**
	 * Extensions are given without the leading dot.
	 */
	public static final String REQUEST_FILE_EXT = "xml";
	public static final String LICENSE_FILE_EXT = "license";

	public void start() throws RestartException;

	/**
	 * Request a license remotely. This may throw exceptions for Messaging.
	 * @param pass The password.
	 */
	public void requestRemoteLicense(String pass) throws LicenseException;

	/**
	 * Create an offline license request file to hand over using other ways than the internet.
	 * @param file The file to write to.
	 * @param pass The password.
	 * @throws IOException 
	 */
	public void writeLicenseRequestFile(File file, String pass) throws IOException;

	/**
	 * Give in a saved license.
	 * @param licenseFile The saved license.
	 * @throws LicenseException In case the license was not really for this.
	 */
	public void installOfflineLicense(File licenseFile) throws LicenseException;

}
