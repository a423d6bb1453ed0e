/*
 * Tests how I18NMessage and I18NMessages fill placeholders from the properties of the current
 * language. A section in braces, such as "{ in {2}}", is kept only when its placeholder has a
 * value. Parameters may be keys, which are translated as well, or observable values. The text
 * property follows changes to both them and the language.
 */
package de.evbenia.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.jobs.FXRunner;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs a display (xvfb-run -a).
 */
class I18NMessageTest {

	@BeforeAll
	static void startToolkit() {
		try {
			// Platform.startup throws IllegalStateException when the toolkit already runs, so a
			// second start is caught.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// another test class started the toolkit
		}
		// Marks FXRunner started so that calls made through it are not held back during these
		// tests.
		FXRunner.setStarted(true);
		I18NMessages.messages_en.setProperty("Test.files", "{0} has {1} files{ in {2}}");
		I18NMessages.messages_de.setProperty("Test.files", "{0} hat {1} Dateien{ in {2}}");
		I18NMessages.messages_en.setProperty("Test.home", "home");
		I18NMessages.messages_de.setProperty("Test.home", "Heimat");
		I18NMessages.messages_en.setProperty("Test.moved", "{to {0} }from {1}");
	}

	@Test
	void rendersParametersAndFollowsLanguage() {
		I18NMessages.setLanguage("en");
		I18NMessage msg = new I18NMessage(new I18NContributedKey("Test.files"), "Ann", 3, new I18NContributedKey("Test.home"));
		StringProperty text = msg.text();
		assertEquals("Ann has 3 files in home", text.get());
		I18NMessages.setLanguage("de");
		// Switching the language re-renders the same property, and the key parameter "Test.home"
		// is translated too.
		assertEquals("Ann hat 3 Dateien in Heimat", text.get());
	}

	@Test
	void followsObservableParameterAndDropsMissingSection() {
		I18NMessages.setLanguage("en");
		StringProperty name = new SimpleStringProperty("Ann");
		I18NMessage msg = new I18NMessage(new I18NContributedKey("Test.files"), name, 2);
		assertEquals("Ann has 2 files", msg.text().get());
		name.set("Bob");
		// The text follows the observable parameter; the braced section is dropped because no
		// third parameter was given.
		assertEquals("Bob has 2 files", msg.text().get());
	}

	@Test
	void dropsLeadingSectionBeforeAnotherPlaceholder() {
		I18NMessages.setLanguage("en");
		// The leading section holds {0}, and with null passed for it "to ... " is dropped, leaving
		// only "from B".
		assertEquals("from B", I18NMessages.getMessage(new I18NContributedKey("Test.moved"), null, "B"));
	}

}
