/*
 * Registers an English text for NO_LICENSEMANAGER and checks two things: LicenseException's
 * message is that text prefixed with "LicenseError: ", and this error does not ask to try again.
 */
package de.evbenia.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.evbenia.core.logging.I18NMessages;

import org.junit.jupiter.api.Test;

class LicenseExceptionTest {

	@Test
	void messageComesFromTheErrorsKey() {
		I18NMessages.messages_en.setProperty("LicenseErrors.NO_LICENSEMANAGER.Msg", "No licence manager available.");
		I18NMessages.setLanguage("en");
		LicenseException e = new LicenseException(LicenseErrors.NO_LICENSEMANAGER);
		assertEquals("LicenseError: No licence manager available.", e.getMessage());
		assertFalse(e.shallTryAgain());
	}

}
