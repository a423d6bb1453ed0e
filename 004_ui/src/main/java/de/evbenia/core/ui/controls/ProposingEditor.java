/*
 * Text editor that shows a pop-up list of proposals while typing and commits either the chosen
 * proposal or the typed text. Key and mouse events on the input field call
 * ProposalManager.updateProposals, which runs on a background thread, fills or filters the menu's
 * entries from the sorted proposal entries and then asks for the menu to be shown. Choosing an
 * entry stores its proposal in selectedProposal and copies its label into the field. The text
 * captured on opening is restored when Escape cancels.
 */
package de.evbenia.core.ui.controls;

import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.menu.view.ContextListMenu;
import de.evbenia.core.utils.TwoParamFunction;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javafx.beans.binding.StringExpression;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

public class ProposingEditor<P extends Comparable<? super P>> extends FreeTextEditor {

	private ContextListMenu menu;

	private ProposalManager pm = new ProposalManager();
	private boolean doShowMenu;

	private Function<P, Object> formatter;
	private String initialText;

	private P selectedProposal;

	public ProposingEditor(Function<P, Object> formatter) {
		this.formatter = formatter;
	}

	public void setProposals(List<P> proposals) {
		pm.setAllProposals(proposals);
	}

	/**
	 * Builds a menu entry for a proposal; a null proposal gets a null text and so an empty label,
	 * otherwise the formatter output or toString is used.
	 */
	private Function<P, Proposal> factory = p -> {

		Object text = p != null ? formatter != null ? formatter.apply(p) : p.toString() : null;

		return new Proposal(p, text);
	};

	/**
	 * Matches an existing entry to a proposal by reference, not by equals.
	 */
	private TwoParamFunction<P, Proposal, Boolean> mapper = (p, e) -> e.proposal == p;

	private void showMenu() {
		// The check runs on the FX thread and is repeated on each call, because a delayed call may
		// arrive after the window closed or after the list became empty.
		FXRunner.runLater(() -> {
			Window window = getWindow();

			if (window != null && window.isShowing() && doShowMenu) {
				doShowMenu();
			}
		});
	}

	private void doShowMenu() {

		// long lists open to the side, short ones below the field
		Side side = menu.entries.size() > 15 ? Side.RIGHT : Side.BOTTOM;

		menu.show(ownerNode, side, 0, 0);
	}

	private void hideMenu() {
		FXRunner.runLater(() -> menu.hide());
	}

	@Override
	protected void initializeContent() {
		super.initializeContent();

		menu = new ContextListMenu();
		inputField.setOnMouseClicked(e -> pm.updateProposals());
		// A filter, so arrow, Enter and Escape keys are consumed before the field itself handles
		// them.
		inputField.addEventFilter(KeyEvent.KEY_PRESSED, t -> {
			if (t.getCode() == KeyCode.DOWN) {
				if (!menu.isShowing()) {
					doShowMenu();
				} else {
					menu.goDown();
				}
				t.consume();
			} else if (t.getCode() == KeyCode.UP) {
				if (!menu.isShowing()) {
					doShowMenu();
				} else {
					menu.goUp();
				}
				t.consume();
			} else if (t.getCode() == KeyCode.ENTER) {

				MenuEntry selected = menu.getSelected();
				if (menu.isShowing()) {
					if (selected != null) {
						selected.run();
					}
				} else {
					close();
				}
				t.consume();
			} else if (t.getCode() == KeyCode.ESCAPE) {
				if (menu.isShowing()) {
					menu.hide();
				} else {
					// Escape with the menu closed cancels: the selection is dropped and the text
					// from opening is restored before closing.
					selectedProposal = null;
					inputField.setText(initialText);
					close();
				}
				t.consume();
			}
		});

		inputField.setOnKeyReleased(t -> {
			if (t.getCode() != KeyCode.ENTER && t.getCode() != KeyCode.ESCAPE && t.getCode() != KeyCode.DOWN
					&& t.getCode() != KeyCode.UP) {
				// Proposals are not refreshed while text is selected.
				if (inputField.getSelectedText().isEmpty()) {
					pm.updateProposals();
				}
				t.consume();
			}
		});
	}

	@Override
	protected void opened() {
		super.opened();
		initialText = inputField.getText();
		pm.updateProposals();
	}

	@Override
	protected void setCaret(Point2D lastClick) {
		super.setCaret(lastClick);
		if (lastClick != null) {
			pm.updateProposals();
		}
	}

	class ProposalManager {

		private final static long INITIAL_DELAY = 500;

		public final TransactionalList<MenuEntry> entries = new TransactionalList<>();
		private ListBinding<MenuEntry, MenuEntry> binding;
		private String filterText = "";
		private boolean running;
		private boolean again;

		private long delay = INITIAL_DELAY;

		public void setAllProposals(List<P> proposals) {
			// Sorts the caller's list in place, so it must be mutable and its elements mutually
			// comparable.
			Collections.sort(proposals);
			ListBinding.fill(proposals, entries, factory, mapper, null);
		}

		/**
		 * Starts another pass only if a request arrived meanwhile; otherwise it clears running, so
		 * the next updateProposals starts a new thread.
		 */
		private synchronized boolean nextRound() {
			running = again;
			again = false;
			return running;
		}

		public void updateProposals() {

			// Coalesces requests: while a pass runs, a new call only sets again, and the running
			// loop picks it up.
			synchronized (this) {
				if (running || again) {
					again = true;
					return;
				}
				running = true;
				again = true;
			}

			ExecutionEngine.runInNewThread(() -> {

				String text = inputField.getText();

				// With 25 or more entries, the menu keeps only entries whose label starts with the
				// text before the caret, ignoring case; e.g. text "Berlin" with the caret at 3
				// gives the filter "ber".
				if (entries.size() >= 25) {

					if (binding == null) {
						binding = ListBinding.bind(entries, menu.entries, e -> e.getLabel().toLowerCase().startsWith(filterText));
					}

					while (nextRound()) {
						String fullText = inputField.getText();
						filterText = fullText.substring(0, inputField.getCaretPosition()).toLowerCase();
						selectedProposal = null;
						binding.synchronize();
						// A single match becomes the selected proposal without being chosen from
						// the menu.
						if (menu.entries.size() == 1) {
							selectedProposal = ((Proposal) menu.entries.get(0)).proposal;
						}
					}

					// Preselecting the entry equal to the current text happens only on the first
					// update, while delay still holds its initial value.
					if (delay == INITIAL_DELAY) {

						ExecutionEngine.runInNewThread(() -> {
							for (int i = 0; i < menu.entries.size(); i++) {
								MenuEntry entry = menu.entries.get(i);
								if (entry.getLabel().equals(text)) {
									int index = i;
									menu.select(index);
									break;
								}
							}
						});
					}

				} else {
					if (delay == INITIAL_DELAY) {
						menu.entries.setAll(entries);

						for (int i = 0; i < menu.entries.size(); i++) {
							MenuEntry entry = menu.entries.get(i);
							if (entry.getLabel().equals(text)) {
								menu.select(i);
							}
						}
					}
					selectedProposal = null;
					synchronized (ProposalManager.this) {
						again = false;
						running = false;
					}
				}

				doShowMenu = !menu.entries.isEmpty();

				if (doShowMenu) {
					showMenu();
					// The menu is shown now and once more after delay, which is 500 on the first
					// update and 50 on every later one.
					ExecutionEngine.runInNewThread(delay, () -> showMenu());
					delay = 50;
				} else {
					hideMenu();
				}
			});
		}
	}

	@Override
	protected Object getValueToCommit() {
		return selectedProposal != null ? selectedProposal : inputField.getText();
	}

	private class Proposal extends MenuEntry {

		public P proposal;

		public Proposal(P proposal, Object text) {
			super(null);
			this.proposal = proposal;

			// Bindable texts keep the label live; any other value is fixed once as its string.
			if (text instanceof StringExpression) {
				label().bind((StringExpression) text);
			} else if (text instanceof II18nMsg) {
				label().bind(((II18nMsg) text).text());
			} else {
				label().set(text != null ? text.toString() : "");
			}
		}

		@Override
		protected void execute() {
			selectedProposal = proposal;
			inputField.setText(getLabel());
			inputField.end();
			hideMenu();
		}

		@Override
		public String toString() {
			return new StringBuilder("Proposal(").append(getLabel()).append(")").toString();
		}
	}
}
