package de.evbenia.core.license;

/**
 * Kinds of licence errors. The message of each is the key "LicenseErrors.&lt;NAME&gt;.Msg".
 */
public enum LicenseErrors {

	/** No licence manager is available. */
	NO_LICENSEMANAGER(false),
	/** A licence file could not be installed. */
	WRITE_LOCAL(true),
	/** The licence request file could not be written. */
	WRITE_REQUEST(true),
	/** No licence server address is set. */
	NO_SERVER(false),
	/** The licence server could not be reached. */
	NO_CONNECTION(true),
	/** The licence server refused the request. */
	REFUSED(false);

	/** True if the user may try the same action again. */
	public final boolean tryAgain;

	private LicenseErrors(boolean tryAgain) {
		this.tryAgain = tryAgain;
	}

}
