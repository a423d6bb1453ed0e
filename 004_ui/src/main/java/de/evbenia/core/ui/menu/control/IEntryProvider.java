package de.evbenia.core.ui.menu.control;

import de.evbenia.core.bindings.TransactionalList;

import javafx.collections.ObservableList;

/**
 * Provides the sub entries of a menu entry dynamically. A job class offers it as
 * <code>public static final IEntryProvider entryProvider</code>.
 */
public interface IEntryProvider {

	/**
	 * @return the current entries; the provider is initialized on the first call.
	 */
	ObservableList<? extends MenuEntry> getEntries();

	/**
	 * Base of providers: {@link #initialize()} fills {@link #entries}, once.
	 */
	abstract class Stub<E extends MenuEntry> implements IEntryProvider {

		public final TransactionalList<E> entries = new TransactionalList<>();
		private boolean initialized;

		public abstract void initialize();

		@Override
		public synchronized ObservableList<E> getEntries() {
			if (!initialized) {
				initialized = true;
				initialize();
			}
			return entries;
		}
	}
}
