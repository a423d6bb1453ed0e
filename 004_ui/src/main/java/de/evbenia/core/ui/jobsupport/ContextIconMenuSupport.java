/*
 * Attaches context menus to JavaFX nodes and tree-table columns, using context contributions
 * registered by key in the default CommandManager. A ContextHandler answers each context-menu
 * request in one of two ways: it shows a ContextIconMenu built from the contribution's entries,
 * or, when there are no entries but a command id, it runs that single command directly. Before the
 * menu shows, update passes the entries through updateEntryEnablement, which binds a JobContext to
 * each entry, drops disabled ones when asked and tidies separators. When the menu hides, the entry
 * contexts are cleared and the menu is dropped, so the next request creates a new menu.
 */
package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ContextContribution;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.ui.controls.table.CellJobContext;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.menu.view.ContextIconMenu;
import de.evbenia.core.utils.PropertyUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;

public class ContextIconMenuSupport {

	/**
	 * Handles menu requests for one contribution key. The menu cm is either created lazily here or
	 * set in advance by addContextMenu.
	 */
	public static class ContextHandler implements EventHandler<ContextMenuEvent> {

		private String key;
		public ContextContribution contribution;
		private Predicate<?> shallShow;
		public ContextIconMenu cm;

		private ContextHandler(String key, ContextContribution contribution,
				Predicate<?> shallShow) {
			this.key = key;
			this.contribution = contribution;
			this.shallShow = shallShow;
		}

		@Override
		public void handle(ContextMenuEvent e) {
			Node anchor = (Node) e.getSource();

			// A request while the menu is already open only moves the menu to the new click
			// position.
			if (cm != null && cm.isShowing()) {
				cm.show(anchor, e.getScreenX(), e.getScreenY());
				e.consume();
			} else if (!contribution.entries.isEmpty()) {
				if (cm == null) {
					cm = new ContextIconMenu();
				}

				if (update(anchor)) {
					for (MenuEntry entry : cm.entries) {
						JobContext ctx = entry.getContext();
						if (ctx != null) {
							ctx.setClickedAt(e.getScreenX(), e.getScreenY());
						}
					}

					// After the menu hides, closing clears the entry contexts and drops cm.
					cm.setOnHidden(b -> closing());
					cm.show(anchor, e.getScreenX(), e.getScreenY());
					if (cm.isShowing()) {
						e.consume();
					}
				} else {
					// update returned false because shallShow vetoed it or nothing is left to
					// show, so the event is consumed to keep any default menu from appearing.
					e.consume();
				}
			} else if (contribution.commandId != null) {
				MenuEntry entry = ContributionAdapter
						.getMenuEntry(contribution);
				if (entry != null) {
					entry.setContext(JobContextProvider
							.createContext(entry, anchor));
					JobContext ctx = entry.getContext();
					if (ctx != null) {
						ctx.setClickedAt(e.getScreenX(), e.getScreenY());
						ctx.button = MouseButton.SECONDARY;
					}

					entry.run();
					e.consume();
				}
			}
		}

		/**
		 * Prepares cm for display and returns whether there is anything to show. shallShow is
		 * tested with null as its argument. Entries are built from the contribution only while cm
		 * holds none; otherwise the existing entries are reused and checked again. Each entry is
		 * marked short-term and takes the contribution's element provider.
		 */
		public boolean update(Node anchor) {
			if (shallShow != null) {
				if (!shallShow.test(null)) {
					return false;
				}
			}

			List<MenuEntry> entries = null;
			if (cm.entries.isEmpty()) {
				entries = ContributionAdapter.getMenuEntries(contribution.entries);
			} else {
				entries = cm.entries;
			}

			for (MenuEntry entry : entries) {
				entry.isShortTerm = true;
				if (contribution.elementProvider != null) {
					entry.elementProvider = contribution.elementProvider;
				}
			}

			// The node for key is found from the clicked anchor. Contexts are resolved against
			// that node, while the anchor itself is passed on as the cell.
			Node node = PropertyUtil.getNode(key, anchor);
			entries = updateEntryEnablement(node, anchor, entries,
					contribution.hideIfDisabled);
			
			if (entries.isEmpty()) {
				cm.getItems().clear();
				return false;
			} else {
				// One empty placeholder item keeps the items list non-empty; the visible entries
				// are held in cm.entries.
				if (cm.getItems().isEmpty()) {
					MenuItem item = new MenuItem();
					item.setMnemonicParsing(false);
					cm.getItems().add(item);
				}
				
				cm.entries.setAll(entries);
				return true;
			}
		}

		/**
		 * Runs after the menu hides. Clearing cm makes the next request create a new menu instead
		 * of showing this one again.
		 */
		public void closing() {
			for (MenuEntry entry : cm.entries) {
				entry.setContext(null);
			}

			cm = null;
		}

	}

	private ContextIconMenuSupport() {
	}

	public static void addContextMenuHandler(Node anchor, String key) {
		addContextMenuHandler(anchor, key, null);
	}

	/**
	 * Does nothing when no contribution is registered under key. Setting the handler replaces any
	 * earlier context-menu-request handler on anchor.
	 */
	public static void addContextMenuHandler(Node anchor, String key,
			Predicate<?> shallShow) {
		ContextContribution contrib = CommandManager.getDefault().contexts
				.get(key);

		if (contrib != null) {
			ContextHandler handler = new ContextHandler(key, contrib,
					shallShow);
			anchor.setOnContextMenuRequested(handler);
		}
	}

	/**
	 * Unlike the node variant, this creates the menu up front and sets it as the column's context
	 * menu, and the column id becomes key. Returns null when key is unknown.
	 */
	public static ContextIconMenu addContextMenu(TreeTableColumn<?, ?> column,
			String key,
			Predicate<?> shallShow) {
		Map<String, ContextContribution> contexts = CommandManager.getDefault().contexts;

		ContextIconMenu menu = null;
		if (contexts.containsKey(key)) {
			ContextHandler handler = new ContextHandler(key, contexts.get(key),
					shallShow);
			menu = handler.cm = new ContextIconMenu();
			menu.handler = handler;
			column.setId(key);
			column.setContextMenu(menu);
		}

		return menu;
	}

	/**
	 * Works in three passes. First it binds a context to every entry and keeps the enabled ones,
	 * or all of them when hideIfDisabled is false. Next it drops misplaced separators. Last it
	 * starts a background sub-entry refresh for dynamic providers. The input list is left
	 * unchanged and a new list is returned.
	 */
	public static List<MenuEntry> updateEntryEnablement(Node node,
			Node anchor, List<MenuEntry> entries, boolean hideIfDisabled) {
		List<MenuEntry> valids = new LinkedList<>();
		Iterator<MenuEntry> it = entries.iterator();
		while (it.hasNext()) {
			MenuEntry entry = it.next();

			JobContext ctx;
			// Entries with an element provider take their context from a sub-node of node, and
			// that context records node as its anchor.
			if (entry.elementProvider != null) { // step into part
				Node eNode = PropertyUtil.getNode(entry.elementProvider, node);
				ctx = JobContextProvider.getContext(eNode);
				if (ctx != null) {
					ctx.anchor = node;
				}
			} else {
				ctx = JobContextProvider.getContext(node);
			}

			if (ctx instanceof CellJobContext) {
				((CellJobContext) ctx).cell = anchor;
			}

			entry.setContext(ctx);
			boolean allowed = ctx.isEnabled();

			if (!allowed && hideIfDisabled) {
				entry.setContext(null);
			} else {
				valids.add(entry);
			}
		}

		// i counts the entries kept so far, so valids.get(i - 1) is the previous surviving entry.
		// Example: [A, sep, sep] keeps A and the first sep, then removes the last sep because it
		// has no successor, leaving [A, sep].
		int i = 0;
		it = valids.iterator();
		while (it.hasNext()) {
			MenuEntry entry = it.next();

			// Remove separator if it is leading, trailing, or doubled to
			// another separator
			if (entry.separator
					&& (i == 0 || !it.hasNext() || valids.get(i - 1).separator)) {
				it.remove();
			} else {
				i++;
			}
		}
		// The pass above can leave a separator at the end, as in [A, sep]; this loop trims it to
		// [A].
		while (!valids.isEmpty() && valids.get(valids.size() - 1).separator) {
			valids.remove(valids.size() - 1);
		}

		for (MenuEntry entry : valids) {
			if (entry.isDynamicSubEntryProvider()) {
				// Sub-entries are updated off the calling thread, so showing the menu does not
				// wait for them.
				ExecutionEngine.runInNewThread(() -> {
					entry.updateSubEntries();
				});
			}
		}

		return valids;
	}

}
