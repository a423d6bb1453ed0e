/*
 * Checked exception carrying a LicenseErrors value, whose user text is resolved through
 * I18NMessages under the key LicenseErrors.<name>.Msg. The retry hint comes from the error value,
 * except when a cause is wrapped.
 */
package de.evbenia.core.license;

import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;

public class LicenseException extends Exception {
	
	private final LicenseErrors error;
	private final boolean tryAgain;

	public LicenseException(LicenseErrors error) {
		this.error = error;
		this.tryAgain = error.tryAgain;
	}
	
	public LicenseException(LicenseErrors error, Exception e) {
		super(e);
		this.error = error;
		// A wrapped cause always disables the retry hint, whatever the error value says.
		this.tryAgain = false;
	}

	public II18nMsg getI18nMessage() {
		return new I18NContributedKey("LicenseErrors."+error.name()+".Msg");
	}

	@Override
	public String getMessage() {
		// Resolved in the current language at each call; when no pattern exists, the text is the
		// key itself.
		return "LicenseError: " + I18NMessages.getMessage(getI18nMessage());
	}
	
	public boolean shallTryAgain() {
		return this.tryAgain;
	}
	
	public boolean isError(LicenseErrors error) {
		return this.error.equals(error);
	}

	@Override
	public String toString() {
		return getMessage();
	}
	
}
