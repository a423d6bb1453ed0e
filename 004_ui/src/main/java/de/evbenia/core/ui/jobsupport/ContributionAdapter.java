/*
 * Walks a JavaFX node tree from a root node and connects each node to registered contributions.
 * Texts that begin with the I18N prefix are replaced by bound, localised keys. The optimal-width
 * and optimal-height style classes install size fitters. Node ids and style classes are looked up
 * in ContributionManager and CommandManager to wire labels, drag and drop, shortcut keys, prompt
 * texts, icon bars, menu bars, context menus and click commands. Marker values in each node's
 * properties keep a node from being connected twice, and controls without a skin are deferred
 * until their skin is set. Callers construct the adapter, may call addRootContributions, then call
 * adaptContributions to start the walk.
 */
package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.contributions.ContextContribution;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.DndContribution;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.contributions.KeyContribution;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.reflection.ReflectionHelper;
import de.evbenia.core.ui.controls.table.ListViewSupport;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.controls.table.TreeTableViewSupport;
import de.evbenia.core.ui.controls.table.TreeViewSupport;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.core.utils.StringUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SubScene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

/**
 * Adaption of contributions for UI elements. Adapt the node's elements,
 * style names, {@link DndContribution} and
 * {@link EntryContribution} (including {@link MenuEntry} binding on labels or
 * indirectly on buttons).
 *
 */
public class ContributionAdapter {

	/**
	 * Texts starting with this prefix are treated as I18N keys: the remainder is the key,
	 * optionally followed by parameter names in parentheses; I18NAdapterBundle produces strings in
	 * this form.
	 */
	private static final String PREFIX = "I18N_"; // NOI18N
	/**
	 * Style identifier to automatically set the optimal width when available.
	 *
	 */
	public static final String OPTIMAL_WIDTH = "optimal-width"; // NOI18N
	/**
	 * Only list, tree, table and tree-table views react to this class; text fields only use
	 * OPTIMAL_WIDTH.
	 */
	private static final String OPTIMAL_HEIGHT = "optimal-height"; // NOI18N

	/**
	 * Marker values stored under the REGISTERED property key and compared by identity: REGISTERED
	 * means the control was seen without a skin and is waiting for one, PROCESSED means its
	 * contributions are already connected.
	 */
	private static final Object REGISTERED = new Object();
	private static final Object PROCESSED = new Object();

	/** Root node for all processing. */
	public final Node root;
	/**
	 * Maps node ids to weak references so the map does not keep removed nodes alive; it is
	 * published in the root's properties under "siblingNodes" by adaptContributions.
	 */
	private Map<String, WeakReference<Node>> nodesWithId = new HashMap<>();

	/**
	 * Prepare the adaption for the given root node.
	 * 
	 * @param root top most UI element (e.g. the root node of a loaded FXMLLoader).
	 */
	public ContributionAdapter(Node root) {
		// Only stores the root; nothing in the tree is touched until adaptContributions or
		// addRootContributions is called.
		this.root = root;
	}

	/**
	 * Only for internal use: Connect own default control keys. All other
	 * contributions can be accessed and connected by
	 * {@linkplain #adaptContributions() adaption}.
	 */
	public void addRootContributions() {
		// Uses the fixed id "root" for the key-mapping lookup, so shortcut contributions
		// registered under that id attach to the root node whatever its actual id is.
		connectControlKeys(root, "root"); // NOI18N
	}

	/**
	 * Find all registered contributions below the node and connect them within the UI.
	 */
	public void adaptContributions() {
		// The adapter and the id map are stored in the root's properties before the walk starts,
		// so they are already present while nodes are being connected.
		root.getProperties().put(ContributionAdapter.class, this);
		root.getProperties().put("siblingNodes", nodesWithId); // NOI18N
		walkThroughTheTree(root);
	}

	/**
	 * Walk through all the children of the node and perform the adaption. Controls
	 * without a skin are processed once their skin has been assigned.
	 * @param node the node to start with
	 */
	public void walkThroughTheTree(Node node) {
		// A skinless control not seen before is only recorded here; its children do not exist yet,
		// so processing waits for the skin. A control that already has a skin, or that is already
		// marked, goes through the normal path below.
		if (node instanceof javafx.scene.control.Control && ((javafx.scene.control.Control) node).getSkin() == null
				&& node.getProperties().get(REGISTERED) == null) {

			node.getProperties().put(REGISTERED, REGISTERED);
			String id = node.getId();
			if (id != null) {
				nodesWithId.put(id, new WeakReference<>(node));
			}
			Node control = node;
			((javafx.scene.control.Control) control).skinProperty().addListener(new InvalidationListener() {
				@Override
				public void invalidated(Observable o) {
					((javafx.scene.control.Control) control).skinProperty().removeListener(this);
					Object state = control.getProperties().get(REGISTERED);
					Node skinNode = ((javafx.scene.control.Control) control).getSkin().getNode();
					// If the control was connected in the meantime (marker PROCESSED) the walk is
					// skipped; for SkinBase skins the skin node is the control itself, so the walk
					// re-enters with the skin now present.
					if (state == null || state == REGISTERED) {
						walkThroughTheTree(skinNode);
					}
				}
			});
			// Children are not walked here; they are reached once the skin arrives.
			return;
		}
		checkForContributions(node);
		// The SubScene itself was checked above, but its content is only reachable through its
		// root, not through a child list.
		if (node instanceof SubScene) {
			node = ((SubScene) node).getRoot();
		}
		// Descent stops at Labeled controls, so their graphic and skin-internal Text children are
		// not adapted separately.
		if (!(node instanceof Parent) || node instanceof Labeled) {
			return;
		}

		// If the child list changes during iteration, the whole loop restarts; children seen
		// before pass through checkForContributions again, where the PROCESSED marker stops a
		// second connect.
		while (true) {
			try {
				for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
					walkThroughTheTree(child);
				}
				return;
			} catch (ConcurrentModificationException | NoSuchElementException e) {
				// children changed while iterating: start again
			}
		}
	}

	/**
	 * I18N texts and style fitters are applied to every node. Contributions are connected only
	 * when the node has a non-empty id or at least one style class, and only if it is not already
	 * marked PROCESSED.
	 */
	private void checkForContributions(Node node) {
		adaptI18N(node);
		adaptStyles(node);

		String id = node.getId();
		if (((id == null || id.isEmpty()) && node.getStyleClass().isEmpty())
				|| (node.getProperties().get(REGISTERED) != null && node.getProperties().get(REGISTERED) != REGISTERED)) {
			return;
		}
		connectContributions(node);
	}

	/**
	 * Tooltips are checked for any control. For tables and tree tables only the top-level column
	 * headers are adapted, not the table node itself.
	 */
	private void adaptI18N(Node node) {
		if (node instanceof javafx.scene.control.Control) {
			javafx.scene.control.Control control = (javafx.scene.control.Control) node;

			Tooltip tt = control.getTooltip();
			if (tt != null) {
				connectLabel(tt, null);
			}
		}
		if (node instanceof TableView) {
			for (TableColumn<?, ?> col : ((TableView<?>) node).getColumns()) {
				connectLabel(col);
			}
		} else if (node instanceof TreeTableView) {
			for (TreeTableColumn<?, ?> col : ((TreeTableView<?>) node).getColumns()) {
				connectLabel(col);
			}
		} else {
			connectLabel(node);
		}
	}

	/**
	 * Only values that begin with the prefix are replaced. Text and Labeled texts and
	 * TextInputControl prompts follow later changes of the key text, while a ComboBox prompt is
	 * set once from the current text.
	 */
	private void connectLabel(Node node) {
		if (node instanceof Text) {
			Text text = (Text) node;
			String value = text.getText();
			if (value != null && value.startsWith(PREFIX)) {
				bindI18NKey(text.textProperty(), getKey(value, node));
			}
		} else if (node instanceof TextInputControl) {
			TextInputControl text = (TextInputControl) node;
			String value = text.getPromptText();
			if (value != null && value.startsWith(PREFIX)) {
				bindI18NKey(text.promptTextProperty(), getKey(value, node));
			}
		} else if (node instanceof ComboBox) {
			ComboBox<?> text = (ComboBox<?>) node;
			String value = text.getPromptText();
			if (value != null && value.startsWith(PREFIX)) {
				text.setPromptText(getKey(value, node).getText());
			}
		} else if (node instanceof Labeled) {
			Labeled text = (Labeled) node;
			String value = text.getText();
			if (value != null && value.startsWith(PREFIX)) {
				bindI18NKey(text.textProperty(), getKey(value, node));
			}
		}
	}

	private void connectLabel(TableColumnBase<?, ?> col) {
		String value = col.getText();
		if (value != null && value.startsWith(PREFIX)) {
			bindI18NKey(col.textProperty(), getKey(value, col));
		}
	}

	/**
	 * A non-null key forces the binding even when the tooltip text lacks the prefix; getKey then
	 * uses the whole key string as it stands.
	 */
	private void connectLabel(Tooltip tt, String key) {
		String value = key != null ? key : tt.getText();
		if ((value != null && value.startsWith(PREFIX)) || key != null) {
			bindI18NKey(tt.textProperty(), getKey(value, tt));
		}
	}

	/**
	 * Determine the internalization-key from the given string. If the text starts with
	 * {@value PREFIX} the key is derived from the wrapped part. Otherwise the
	 * original string is used as key. In addition extend the default behaviour to
	 * connect internalization key parameters to a properties value within the given owner's
	 * {@link IPresenter} presenter. E.g.<br>
	 * "I18N_a(b,c)" => "a" while parameters 'b' and 'c' are searched for within the
	 * owner's presenter.
	 * 
	 * @param text  text string to be checked.
	 * @param owner {@link #anker(II18nMsg, Object) properties owner} for I18N
	 *              keys
	 * @return the matching key
	 * @see I18NMessage
	 */
	public static II18nMsg getKey(String text, Object owner) {
		// The text must not be null. Trace for "I18N_title(name)": prefix removed gives
		// "title(name)", pos0=5, pos1=10, params "name", key "title". If no presenter is found, or
		// the parentheses are empty as in "I18N_x()", the key keeps the parentheses
		// ("title(name)", "x()").
		if (text.startsWith(PREFIX)) {
			text = text.substring(PREFIX.length());
			int pos0 = text.indexOf("("); // NOI18N
			int pos1 = text.lastIndexOf(")"); // NOI18N
			if (pos0 >= 0 && pos1 > pos0) {
				String params = text.substring(pos0 + 1, pos1);
				if (!params.isEmpty()) {
					text = text.substring(0, pos0);
					IPresenter presenter = null;
					if (owner instanceof Node) {
						presenter = (IPresenter) PropertyUtil.findPropertyValue((Node) owner, IPresenter.class);
					}
					if (presenter != null) {
						// Spaces around commas are dropped, so "a , b" gives ["a", "b"]; spaces
						// before the first or after the last name are kept.
						String[] parts = params.split(" *, *"); // NOI18N
						Object[] values = new Object[parts.length];
						for (int i = 0; i < parts.length; i++) {
							Object obj = ReflectionHelper.getValue(parts[i], presenter);
							// Properties that resolve to null are passed to the message as empty
							// strings.
							if (obj == null) {
								obj = "";
							}
							values[i] = obj;
						}
						// Parameter values are read once here; later changes in the presenter do
						// not update the message.
						return anker(new I18NMessage(new I18NContributedKey(text), values), owner);
					}
				}
			}
		}
		return anker(new I18NContributedKey(text), owner);
	}

	/**
	 * Anker the given internalization-key within the owner's properties which will
	 * enable features like checks for current displayed I18n keys.
	 * 
	 * @param key   determined I18N key (e.g. with parameters or for 'ShortCut').
	 * @param owner owning for element (e.g. a node of a displayed screen)
	 * @return the element identified as key.
	 * @see I18NContributedKey
	 * @see #getKey(String, Object)
	 */
	private static II18nMsg anker(II18nMsg key, Object owner) {
		// The key is stored under "I18N" and replaces any earlier one on the same node. Columns
		// and tooltips are not Nodes, so for them nothing is stored.
		if (owner instanceof Node) {
			((Node) owner).getProperties().put("I18N", key);
		}
		return key;
	}

	/**
	 * The listener runs once at once and again on each change of the key text. It skips a property
	 * that is bound, for example a label bound to a menu entry in connectContributions, because
	 * setting a bound JavaFX property throws.
	 */
	private void bindI18NKey(StringProperty text, II18nMsg key) {
		BindUtils.addAndRunListener(key.text(), (observable, was, txt) -> {
			if (!text.isBound()) {
				text.setValue(txt);
			}
		});
	}

	/**
	 * The listener is kept in the field's properties under OPTIMAL_WIDTH, so each text field gets
	 * at most one resizer even if the tree is walked again.
	 */
	private void adaptStyles(Node node) { // NOSONAR
		if (node instanceof TextInputControl) {
			TextInputControl text = (TextInputControl) node;
			if (text.getStyleClass().contains(OPTIMAL_WIDTH)) {
				InvalidationListener listener = (InvalidationListener) text.getProperties().get(OPTIMAL_WIDTH);
				if (null == listener) {
					// One-element array so the flag can be changed from inside the listener and
					// the timer task.
					boolean[] anotherCall = new boolean[1];
					text.getProperties().put(OPTIMAL_WIDTH, listener = new InvalidationListener() {
						TimerTask task;

						@Override
						public void invalidated(Observable observable) {
							// Coalesces text changes. The first change sets the flag and starts a
							// daemon timer with 500 ms delay and period. Each tick that finds the
							// flag set clears it and resizes; a tick without a new change cancels
							// the task and clears it, so the next change starts a new timer.
							// Example: typing at 0 ms resizes at about 500 ms; with no change by
							// 1000 ms the task ends.
							if (anotherCall[0]) {
								return;
							}
							anotherCall[0] = true;
							if (task == null) {
								task = new TimerTask() {
									@Override
									public void run() {
										if (anotherCall[0]) {
											anotherCall[0] = false;
											// The text field is a live node, so it is measured and resized
											// on the FX thread.
											FXRunner.runLater(() -> {
												String currText = text.getText();
												// For a wrapping TextArea, the measured string gets
												// a line break plus one letter, so the measurement
												// includes one more line than the current text.
												if (text instanceof TextArea && ((TextArea) text).isWrapText()) {
													if (!currText.endsWith(StringUtil.CRLF)) {
														currText += StringUtil.CRLF;
													}
													currText += "W"; // extra letter
												}
												Text textNode = new Text(currText);
												textNode.setFont(text.getFont());
												// A positive minimum width becomes the wrapping
												// width, so the measurement wraps where the field
												// would.
												double minWidth = text.getMinWidth();
												if (minWidth > 0) {
													textNode.setWrappingWidth(minWidth);
												}
												double pref = textNode.prefWidth(-1);
												if (pref > 0) {
													// Preferred width is the text width plus left and
													// right insets plus 5 pixels; for example 120 + 4 +
													// 4 + 5 = 133.
													double offset = text.getInsets().getLeft() + text.getInsets().getRight();
													text.setPrefWidth(pref + offset + 5);
												}
												AbstractPresenter.fitToPreferredSize(text, true);
											});
										} else {
											task = null;
											cancel();
										}
									}
								};
								new Timer(true).scheduleAtFixedRate(task, 500, 500);
							}
						}
					});
					// Running the listener at once sizes the field for its initial text as well.
					BindUtils.addAndRunListener(text.textProperty(), listener);
				}
			}
		}
		if (node instanceof ListView) {
			boolean doWidth = node.getStyleClass().contains(OPTIMAL_WIDTH);
			boolean doHeight = node.getStyleClass().contains(OPTIMAL_HEIGHT);
			if (doHeight || doWidth) {
				ListViewSupport.addSizeFitter((ListView<?>) node, doWidth, doHeight, true);
			}
		} else if (node instanceof TreeView) {
			boolean doWidth = node.getStyleClass().contains(OPTIMAL_WIDTH);
			boolean doHeight = node.getStyleClass().contains(OPTIMAL_HEIGHT);
			if (doHeight || doWidth) {
				TreeViewSupport.addSizeFitter((TreeView<?>) node, doWidth, doHeight);
			}
		} else if (node instanceof TableView) {
			// Width fitting needs at least one column carrying the class; a table with only
			// optimal-width on itself and no such column gets no fitter unless it also has
			// optimal-height.
			boolean doWidth = node.getStyleClass().contains(OPTIMAL_WIDTH);
			boolean doHeight = node.getStyleClass().contains(OPTIMAL_HEIGHT);
			List<TableColumn> optColumns = new LinkedList<>();
			for (TableColumn<?, ?> col : ((TableView<?>) node).getColumns()) {
				if (col.getStyleClass().contains(OPTIMAL_WIDTH)) {
					optColumns.add(col);
				}
			}
			if (doHeight || !optColumns.isEmpty()) {
				TableViewSupport.addSizeFitter((TableView<?>) node, optColumns, doWidth, doHeight);
			}
		} else if (node instanceof TreeTableView) {
			boolean doWidth = node.getStyleClass().contains(OPTIMAL_WIDTH);
			boolean doHeight = node.getStyleClass().contains(OPTIMAL_HEIGHT);
			List<TreeTableColumn> optColumns = new LinkedList<>();
			for (TreeTableColumn<?, ?> col : ((TreeTableView<?>) node).getColumns()) {
				if (col.getStyleClass().contains(OPTIMAL_WIDTH)) {
					optColumns.add(col);
				}
			}
			if (doHeight || !optColumns.isEmpty()) {
				TreeTableViewSupport.addSizeFitter((TreeTableView<?>) node, optColumns, doWidth, doHeight);
			}
		}
	}

	/**
	 * The node is marked PROCESSED before wiring begins, so walks that reach it again skip it.
	 * Labels, shortcut keys, icon bars and menu bars are looked up by id only; drag and drop,
	 * prompt texts and context menus by id and then by each style class. With no id, the lookups
	 * use a null key.
	 */
	private void connectContributions(Node node) {
		String id = node.getId();
		if (id != null && !nodesWithId.containsKey(id)) {
			nodesWithId.put(id, new WeakReference<>(node));
		}

		node.getProperties().put(REGISTERED, PROCESSED);
		EntryContribution contrib;
		MenuEntry entry = null;
		// A label contribution with a non-empty key becomes a MenuEntry. Text and Labeled nodes
		// get their text bound to its label, any other node gets a tooltip with it. The entry is
		// passed on to setupCommand so that its command can serve clicks.
		if ((contrib = ContributionManager.getDefault().labels.get(id)) != null && contrib.key != null
				&& !contrib.key.isEmpty()) {
			entry = menuEntryFactory.apply(contrib);
			if (node instanceof Text) {
				((Text) node).textProperty().bind(entry.label());
			} else if (node instanceof Labeled) {
				((Labeled) node).textProperty().bind(entry.label());
			} else {
				javafx.scene.control.Tooltip.install(node, EditSupport.createTooltip(entry.label()));
			}
		}
		// Each matching name installs its own drag and drop handlers, so an id and a style class
		// that both match give two sets.
		connectDND(node, id);
		for (String clazz : node.getStyleClass()) {
			connectDND(node, clazz);
		}
		connectControlKeys(node, id);
		connectPromptTextKey(node, id);
		for (String clazz : node.getStyleClass()) {
			connectPromptTextKey(node, clazz);
		}
		if ((contrib = ContributionManager.getDefault().iconBars.get(id)) != null && node instanceof Pane) {
			bindIconBars((Pane) node, contrib);
		}
		if ((contrib = ContributionManager.getDefault().menuBars.get(id)) != null && node instanceof MenuBar) {
			MenuEntryBarSupport bar = new MenuEntryBarSupport();
			bar.bindMenuBar((MenuBar) node, getMenuEntries(contrib.menubars));
		}
		ContextIconMenuSupport.addContextMenuHandler(node, id);
		for (String clazz : node.getStyleClass()) {
			ContextIconMenuSupport.addContextMenuHandler(node, clazz);
		}
		setupCommand(node, entry);
	}

	private void connectDND(Node node, String id) {
		DndContribution contrib;
		// Item-based views are skipped here. The contribution's types array must have at least two
		// entries: index 0 is the drag type, index 1 the drop type.
		if ((contrib = ContributionManager.getDefault().dnds.get(id)) != null && !(node instanceof ListView)
				&& !(node instanceof TableView<?>) && !(node instanceof TreeView<?>)
				&& !(node instanceof TreeTableView<?>)) {
			String[] types = contrib.getTypes();
			DNDSupport.addDragSupport(node, types[0], (ref, df) -> new DropContext(node), node);
			DNDSupport.addDropSupport(node, node, types[1], getDropConsumer(node, contrib.getCommand()));
		}
	}

	/**
	 * Only presses with the shortcut modifier are considered, matched by key name. The first
	 * matching contribution consumes the event even if it has no command, and the loop stops
	 * there, so one press runs at most one command in a fresh context anchored at the node.
	 */
	private void connectControlKeys(Node node, String id) {
		List<KeyContribution> contribs = ContributionManager.getDefault().keyMapping.get(id);
		if (contribs != null) {
			node.addEventHandler(KeyEvent.KEY_PRESSED, (KeyEvent event) ->
			{
				for (KeyContribution contrib : contribs) {
					if (event.isShortcutDown() && event.getCode().getName().equals(contrib.key)) {
						CommandWithParams command = contrib.getCommand();
						if (command != null) {
							JobContext ctx = new JobContext(null);
							ctx.anchor = node;
							command.execute(ctx);
						}
						event.consume();
						break;
					}
				}
			});
		}
	}

	/**
	 * Through reflection the node's public promptTextProperty is bound first. If the node has
	 * none, the presenter stored under IPresenter.class is tried; any failure there, including no
	 * presenter at all, is silently ignored.
	 */
	private void connectPromptTextKey(Node node, String id) {
		String key = ContributionManager.getDefault().placeholderKeys.get(id);
		if (key != null) {
			Method m = null;
			try {
				m = node.getClass().getMethod("promptTextProperty"); // NOI18N
				StringProperty prop = (StringProperty) m.invoke(node);
				bindI18NKey(prop, new I18NContributedKey(key));
			} catch (Exception e) {
				try {
					Object presenter = node.getProperties().get(IPresenter.class);
					m = presenter.getClass().getMethod("promptTextProperty"); // NOI18N
					StringProperty prop = (StringProperty) m.invoke(presenter);
					bindI18NKey(prop, new I18NContributedKey(key));
				} catch (Exception e1) {
					// ignored
				}
			}
		}
	}

	/**
	 * The pane's content follows the transactional entry list built from the contribution's
	 * iconbars.
	 */
	private void bindIconBars(Pane pane, EntryContribution contrib) {
		TransactionalList<MenuEntry> entries = getMenuEntries(contrib.iconbars);
		MenuEntryBarSupport support = new MenuEntryBarSupport();
		support.bindIconBars(pane, entries);
	}

	/**
	 * A label entry that already has a command is used as it is. Otherwise the id and then each
	 * style class in order are tried as keys: single-click lookups stop at the first hit, while
	 * the first double-click hit is kept. Trace: id "x", classes ["a","b"], click contribution
	 * under "b": rounds use "x", "a", "b", and the loop stops at "b". If the label entry exists
	 * without a command, only the id is checked.
	 */
	private void setupCommand(Node node, MenuEntry entry) { // NOSONAR
		String id = node.getId();
		EntryContribution contrib = null;
		boolean onClick = true;
		MenuEntry entry2 = null;
		if (entry == null || !entry.hasCommand()) {
			for (int i = 0; true;) {
				contrib = CommandManager.getDefault().nodeClicks.get(id);
				if (contrib != null && entry == null) {
					entry = menuEntryFactory.apply(contrib);
					entry.id = id;
				}
				EntryContribution dblContrib = CommandManager.getDefault().nodeDblClicks.get(id);
				if (dblContrib != null && entry2 == null) {
					entry2 = menuEntryFactory.apply(dblContrib);
					entry2.id = id;
				}
				if (entry != null) {
					break;
				}
				ObservableList<String> styleClasses = node.getStyleClass();
				if (i < styleClasses.size()) {
					id = styleClasses.get(i++);
				} else {
					id = null;
				}
				if (id == null) {
					break;
				}
			}
		}
		// If only a double-click entry was found, it becomes the main entry and is triggered by
		// double click instead of single click.
		if (entry == null && entry2 != null) {
			entry = entry2;
			entry2 = null;
			onClick = false;
		}
		if (entry != null) {
			// The element provider of the click contribution replaces the one the entry had from
			// its label contribution.
			if (contrib != null) {
				entry.elementProvider = contrib.elementProvider;
			}
			if (entry.hasCommand()) {
				connectCommand(node, entry, entry2, onClick);
			}
		}
	}

	/**
	 * Buttons are connected through IconSupport, and a CheckBox's selection follows the entry's
	 * toggled state both ways. Other nodes keep the entry in their properties and are triggered in
	 * one of three ways: single and double click together, single click only, or double click
	 * only.
	 */
	private static void connectCommand(Node node, MenuEntry entry, MenuEntry entry2, boolean onClick) { // NOSONAR
		if (node instanceof ButtonBase) {
			new IconSupport((ButtonBase) node, entry, true).connect();

			if (node instanceof CheckBox) {
				((CheckBox) node).selectedProperty().bindBidirectional(entry.getContext().toggled);
			}
		} else if (entry == null || !entry.hasCommand()) {
			// nothing to do
		} else {
			node.getProperties().put(MenuEntry.class, entry);
			entry.setContext(JobContextProvider.createContext(entry, node));
			if (node instanceof ColorPicker) {
				node.disableProperty().bind(entry.enabled.not());
			}
			if (entry2 != null && entry2.hasCommand()) {
				entry2.setContext(JobContextProvider.createContext(entry2, node));
				// Both a single and a double command exist. A first primary press arms
				// DOUBLECLICK_PERIOD, and a second press within it runs the double command. After
				// that period an EDIT_PERIOD window opens, and a press inside it runs the single
				// command. So a lone click runs nothing: press at 0 and again before
				// DOUBLECLICK_PERIOD runs entry2, while a second press after it but inside the
				// edit window runs entry.
				SlowClickSupport sc = new SlowClickSupport();
				node.addEventHandler(MouseEvent.MOUSE_PRESSED, e ->
				{
					if (e.getButton() != MouseButton.PRIMARY) {
						return;
					}
					if (sc.isAlreadyOneClick) {
						if (e.isStillSincePress()) {
							run(entry2, e);
						}
						e.consume();
						sc.isAlreadyOneClick = false;
					} else {
						if (sc.isEditPeriod) {
							sc.isEditPeriod = false;
							if (e.isStillSincePress()) {
								run(entry, e);
							}
							e.consume();
						} else {
							sc.isAlreadyOneClick = true;
							Timer t = new Timer("doubleclickTimer", false);
							t.schedule(new TimerTask() {
								@Override
								public void run() {
									sc.isAlreadyOneClick = false;
									t.cancel();
									sc.isEditPeriod = true;
									Timer t = new Timer("editTimer", false);
									t.schedule(new TimerTask() {
										@Override
										public void run() {
											sc.isEditPeriod = false;
											t.cancel();
										}
									}, EditSupport.EDIT_PERIOD);
								}
							}, EditSupport.DOUBLECLICK_PERIOD);
						}
					}
				});
			} else if (onClick) {
				// The press filter captures a context before any press handler runs. On release,
				// if that context's elements still contain the release context's primary element,
				// the press-time context is used instead. Only a still, primary, single click runs
				// the command, but any still release is consumed.
				final JobContext[] tempContext = new JobContext[1];

				node.addEventFilter(MouseEvent.MOUSE_PRESSED,
						(MouseEvent e) -> tempContext[0] = JobContextProvider.createContext(entry, node));
				node.setOnMouseReleased(e -> {
					if (e.isStillSincePress()) {
						if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 1) {
							JobContext ctx = JobContextProvider.createContext(entry, node);
							if (tempContext[0] != null && tempContext[0].getElements().contains(ctx.getPrimaryElement())) {
								ctx = tempContext[0];
							}
							entry.setContext(ctx);
							run(entry, e);
							tempContext[0] = null;
						}
						e.consume();
					}
				});
			} else {
				// Runs on a still primary release with a click count above one; such releases are
				// consumed even if the mouse moved.
				node.setOnMouseReleased(e -> {
					if (e.getClickCount() > 1 && e.getButton() == MouseButton.PRIMARY) {
						if (e.isStillSincePress()) {
							run(entry, e);
						}
						e.consume();
					}
				});
			}
		}
	}

	/**
	 * The click position and button are written into the context before the command runs, so
	 * commands can place follow-up UI at the click.
	 */
	private static void run(MenuEntry entry, MouseEvent e) {
		JobContext ctx = entry.getContext();
		if (ctx != null) {
			ctx.setClickedAt(e.getScreenX(), e.getScreenY());
			ctx.button = e.getButton();
		}
		entry.run();
	}

	/**
	 * A style containing "separator" yields an entry with no label or command. Otherwise the
	 * contribution's fields are copied; commandId is kept only when no command object was
	 * resolved, and sub entries are filled recursively through mapContent.
	 */
	private final static Function<EntryContribution, MenuEntry> menuEntryFactory = (contrib) ->
	{
		if (contrib.style != null && contrib.style.contains("separator")) { // NOI18N
			MenuEntry sep = new MenuEntry(null);
			sep.setStyle(contrib.style);
			return sep;
		}
		MenuEntry entry = new MenuEntry(new I18NContributedKey(contrib.key), contrib.getCommand());
		entry.id = contrib.id;
		entry.hideIfDisabled = contrib.hideIfDisabled;
		entry.elementProvider = contrib.elementProvider;
		entry.setStyle(contrib.style);
		entry.iconFxml = contrib.iconFxml;
		if (contrib.toggledKey != null) {
			entry.setToggledKey(new I18NContributedKey(contrib.toggledKey));
		}
		if (!entry.hasCommand()) {
			entry.commandId = contrib.commandId;
		}
		mapContent(contrib, entry);
		return entry;
	};

	/**
	 * Create an observable list for the given contributions which return just list of menu entries.
	 * @param contribs a list of contributions.
	 * @return an observable and transactional list backing up the contributions.
	 * @see ListBinding
	 */
	public static TransactionalList<MenuEntry> getMenuEntries(List<EntryContribution> contribs) {
		TransactionalList<MenuEntry> entries = new TransactionalList<>();
		ListBinding.fill(contribs, entries, menuEntryFactory);
		return entries;
	}

	/**
	 * Entries with a dynamic sub-entry provider are skipped, so they supply their own children
	 * instead of the contributed ones.
	 */
	private static void mapContent(EntryContribution contrib, MenuEntry entry) {
		if (!entry.isDynamicSubEntryProvider() && !contrib.entries.isEmpty()) {
			ListBinding.fill(contrib.entries, entry.getSubEntries(), menuEntryFactory);
		}
	}

	/**
	 * Shared label wrapper given to every entry built from a context contribution.
	 */
	private static final I18NWrapper DUMMY = new I18NWrapper("not used"); // NOI18N

	/**
	 * Copies fewer fields than menuEntryFactory: no style, icon, toggle key, element provider or
	 * sub entries.
	 */
	private final static Function<ContextContribution, MenuEntry> ctxMenuEntryFactory = (contrib) ->
	{
		MenuEntry entry = new MenuEntry(DUMMY, contrib.getCommand());
		entry.id = contrib.id;
		entry.hideIfDisabled = contrib.hideIfDisabled;
		if (!entry.hasCommand()) {
			entry.commandId = contrib.commandId;
		}
		return entry;
	};

	/**
	 * Convert a ContextContribution to a MenuEntry for further use within the UI.
	 * 
	 * @param contrib a contribution
	 * @return a fully prepared MenuEntry.
	 */
	public static MenuEntry getMenuEntry(ContextContribution contrib) {
		return ctxMenuEntryFactory.apply(contrib);
	}

	/**
	 * Drops with no source elements are ignored. Otherwise the drop node becomes the target, and
	 * the command, if present, runs with sameTable set to false.
	 */
	@SuppressWarnings("unchecked")
	private static <R> DNDSupport.DropConsumer getDropConsumer(Node node, CommandWithParams command) {
		return (ref, ctx) ->
		{
			List<Object> sourceElements = ctx.getSourceElements();
			if (sourceElements.isEmpty()) {
				return; // nothing dragged
			}
			ctx.setTargetNode(node, null);
			if (command != null) {
				ctx.sameTable = false;
				command.execute(ctx);
			}
		};
	}

	/**
	 * One instance per node, shared by its press handler and the two timers, which change the
	 * flags from their own threads.
	 */
	static class SlowClickSupport {
		boolean isAlreadyOneClick;
		boolean isEditPeriod;

		private SlowClickSupport() {
		}
	}

	/**
	 * Every key is reported present and resolves to the prefix followed by the key, for example
	 * "save" gives "I18N_save", so texts resolved through this bundle are later recognised by
	 * connectLabel and bound to live keys.
	 */
	public static class I18NAdapterBundle extends ResourceBundle {

		@Override
		public boolean containsKey(String key) {
			return true;
		}

		@Override
		protected Object handleGetObject(String key) {
			return new StringBuilder(PREFIX).append(key).toString();
		}

		@Override
		public Enumeration<String> getKeys() {
			return null;
		}
	}
}
