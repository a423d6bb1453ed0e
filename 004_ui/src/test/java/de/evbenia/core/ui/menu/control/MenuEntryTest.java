/*
 * Checks that a MenuEntry's enablement follows the condition of its command type while a context
 * is set. Also checks that a job class with a static entryProvider makes the entry a dynamic sub
 * entry provider whose entries appear only after updateSubEntries.
 */
package de.evbenia.core.ui.menu.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.ConditionalCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.I18NWrapper;

import javafx.beans.property.SimpleBooleanProperty;

import org.junit.jupiter.api.Test;

class MenuEntryTest {

	public static class ProvidingJob extends Job {
		/**
		 * Counts initialize calls to show that the provider is initialized once over two updates.
		 */
		static int initialized;

		/**
		 * Reached through the job class of the entry's command; each initialize adds one "recent"
		 * entry.
		 */
		public static final IEntryProvider entryProvider = new IEntryProvider.Stub<MenuEntry>() {
			@Override
			public void initialize() {
				initialized++;
				entries.add(new EnabledMenuEntry(new I18NWrapper("recent")));
			}
		};
	}

	@Test
	void enablementFollowsTheCommandOfTheContext() {
		SimpleBooleanProperty condition = new SimpleBooleanProperty(true);
		MenuEntry entry = new MenuEntry(new I18NWrapper("run"),
				new CommandWithParams(new ConditionalCommandType(Job.class, condition), null));
		entry.setContext(new JobContext(null));
		assertTrue(entry.enabled.get());
		condition.set(false);
		assertFalse(entry.enabled.get());
		entry.setContext(null);
		// Without a context, the entry reports enabled although the condition is still false.
		assertTrue(entry.enabled.get());
	}

	@Test
	void subEntriesOfADynamicProviderAreTakenOnUpdate() {
		MenuEntry entry = new MenuEntry(new I18NWrapper("recent"),
				new CommandWithParams(new CommandType(ProvidingJob.class), null));
		assertTrue(entry.isDynamicSubEntryProvider());
		assertFalse(entry.hasSubEntries.get());
		entry.updateSubEntries();
		// The second update must not initialize again: one sub entry and an initialize count of 1.
		entry.updateSubEntries();
		assertTrue(entry.hasSubEntries.get());
		assertEquals(1, entry.getSubEntries().size());
		assertEquals(1, ProvidingJob.initialized);
	}
}
