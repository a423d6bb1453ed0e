package de.evbenia.core.ui.controls;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.binding.StringExpression;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Region;

/**
 * A context menu that shows only elements from a list. The value type matches the elements type. The menu will
 * automatically adapt its width to the width of the row renderer to the left.
 * 
 * <p>
 * The element type needs to adhere to these rules:
 * <ul>
 * <li>It cannot be <code>null</code>.</li>
 * <li>It should implement a proper <code>equals</code> and <code>hashcode</code> method.</li>
 * </ul>
 * 
 *
 * @param <E> context-column type
 * @param <P> property type
 */
public class FixValueEditor<E, P> extends ContextMenu {
	/**
	 * Items keyed by element value, or by index or Boolean when built from labels only. Entries
	 * are reused across show() calls, so the elements' equals and hashCode decide reuse.
	 */
	private Map<Object, MenuItem> cache = new HashMap<>();
	/**
	 * Index of the current value in the last built list; it sets the upward shift of the popup.
	 */
	private int currentIndex;

	/**
	 * Called if a new item was selected.
	 */
	public Consumer<P> onCommit;

	/**
	 * Called on hiding.
	 */
	public Consumer<?> onHide;

	private List<P> elements;

	/**
	 * Function that generates the text representation for a particular value.
	 */
	private Function<P, Object> formatter;
	private Function<E, List<P>> elementSupplier;
	private List<P> values;
	private II18nMsg[] labels;

	/**
	 * Creates an editor with a result based on a desired row and supplier function.
	 * 
	 * @param elementSupplier
	 *        function to obtain the item list based on the row
	 * @param values
	 *        fixed list of items
	 * @param formatter
	 *        function to convert an item into a string expression
	 */
	public FixValueEditor(Function<E, List<P>> elementSupplier, List<P> values, Function<P, Object> formatter) {
		this(elementSupplier, values);
		this.formatter = formatter;
	}

	public FixValueEditor(Function<E, List<P>> elementSupplier, List<P> values, II18nMsg[] labels) {
		this(elementSupplier, values);
		this.labels = labels;
	}

	public FixValueEditor(Function<E, List<P>> elementSupplier, List<P> values) {
		this.elementSupplier = elementSupplier;
		this.values = values;

		getStyleClass().add("proposals-popup");
	}

	/**
	 * Shows the menu at the owner node.
	 * 
	 * @param ownerNode
	 *        node that renders the value
	 * @param reference
	 *        row used to obtain the items from the element supplier
	 * @param current
	 *        may be used to select an initial value (may be <code>null</code>)
	 * @return <code>false</code> if there are no items to show, otherwise <code>true</code>
	 */
	public boolean show(Region ownerNode, E reference, P current) {
		// The cache is filled only on the first show. Fixed values without a supplier become the
		// element list.
		if (cache.isEmpty()) {
			if (labels != null) {
				createMenuItemsCache(current);
			} else if (values != null && elementSupplier == null) {
				elements = values;
			}
		}
		List<Object> elements = null;
		if (elementSupplier != null) {
			// A supplier takes precedence over fixed values and is asked again with the row on
			// every show.
			elements = (List<Object>) elementSupplier.apply(reference);
		} else if (this.elements != null) {
			elements = (List<Object>) this.elements;
		} else if (current instanceof java.lang.Number) {
			elements = new ArrayList<>(labels.length);
			for (int i = 0; i < labels.length; i++) {
				elements.add(i);
			}
		}
		else if (current instanceof java.lang.Boolean) {
			// A Boolean value gets false and true, matching the keys cached for labels 0 and 1.
			elements = new ArrayList<>();
			elements.add(false);
			elements.add(true);
		}

		// The element list may change while items are built. The whole build repeats until one
		// pass finishes without a ConcurrentModificationException.
		while (true) {
			try {
				getItems().setAll(getMenuItems(elements, current));
				break;
			} catch (ConcurrentModificationException e) {
				// retry
			}
		}
		// With no elements (including a null list) nothing is shown and the caller gets false.
		if (getItems().isEmpty()) {
			return false;
		}

		// show the popup vertically aligned with the renderer's text
		minWidthProperty().bind(ownerNode.widthProperty());
		// Commits the chosen item's user data, which is the element, index or Boolean. onCommit
		// must be set before an item is chosen.
		setOnAction(e -> onCommit.accept((P) ((MenuItem) e.getTarget()).getUserData()));
		setOnHidden(e -> {
			if (onHide != null) {
				onHide.accept(null);
			}
		});

		// try to find the row's text node?
		Node textNode = ownerNode.lookup(".text");
		if (textNode != null) {
			// we need to:
			// - get the menu item whose height is the y-offset
			// - get its text element and align with it
			show(ownerNode, 0, 0);// we need to show() to create the menu's skin

			// The first show created the skin. The popup is then moved so the first item's text
			// lines up with the renderer's text, and shifted up by currentIndex item heights so
			// the current value sits over the renderer. For example, item height 24 and
			// currentIndex 3 shift it up 72 px.
			Node menuItem = getSkin().getNode().lookup(".menu-item");
			Node menuText = menuItem.lookup(".text");

			Bounds refBnds = textNode.localToScreen(textNode.getBoundsInLocal());
			Bounds ourBnds = menuText.localToScreen(menuText.getBoundsInLocal());
			setX(getX() - ourBnds.getMinX() + refBnds.getMinX());
			// max() because if the first item is too high, the X is on a different screen
			setY(Math.max(0, getY() - ourBnds.getMinY() + refBnds.getMinY() - menuItem.getBoundsInLocal().getHeight() * currentIndex));
		} else {
			Bounds p = ownerNode.localToScreen(ownerNode.getBoundsInLocal());
			// Without a text node the menu opens at the owner's top-left corner on screen.
			show(ownerNode, p.getMinX(), p.getMinY());
		}

		return true;
	}

	/**
	 * Creates the menu items for all elements in the list. If the current value appears in the list its index is
	 * stored in {@link #currentIndex}.
	 * 
	 * @param elements
	 *        list of items
	 * @param current
	 *        value that shall be selected
	 * @return the menu items
	 */
	private List<MenuItem> getMenuItems(List<Object> elements, P current) {
		List<MenuItem> items = new ArrayList<>();
		currentIndex = 0;

		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				Object element = elements.get(i);

				MenuItem item = getMenuItem(element);
				if (item != null) {
					items.add(item);
				}
				// The last matching position wins. If current is absent, currentIndex stays 0.
				if (Objects.equals(element, current)) {
					currentIndex = i;
				}
			}
		} else {
			return items;
		}

		return items;
	}

	/**
	 * Returns the menu item element that references to the item. Creates the item with a text representation if it
	 * doesn't exist.
	 * 
	 * @param element
	 *        list item
	 * @return the according menu item
	 */
	public MenuItem getMenuItem(Object element) {
		// A null element also works as a key, since HashMap accepts a null key.
		MenuItem item = cache.get(element);
		if (item == null) {
			item = createMenuItem(element);
			cache.put(element, item);
		}

		return item;
	}

	/**
	 * With labels and no values, keys are indexes for a Number value, or false and true for a
	 * Boolean value; other value types cache nothing. With values, each value's item is created
	 * through getMenuItem.
	 */
	public void createMenuItemsCache(P current) {
		if (labels != null) {
			if (values == null) {
				for (int i = 0; i < labels.length; i++) {
					II18nMsg label = labels[i];
					MenuItem item = cache.get(i);
					if (item == null) {
						item = new MenuItem();
						item.setMnemonicParsing(false);
						item.textProperty().bind(label.text());
						if (current instanceof Number) {
							item.setUserData(i);
							cache.put(i, item);
						} else if (current instanceof Boolean) {
							// A Boolean has only two items, so labels past index 1 are ignored.
							if (i > 1) return;
							item.setUserData(i == 1);
							cache.put(i == 1, item);
						}
					}
				}
			} else {
				if (elementSupplier == null) {
					elements = values;
				}

				int i = 0;
				for (P element : values) {

					// createMenuItem takes the label at the value's position in values.
					MenuItem item = getMenuItem(element);
					if (item == null) {
						item = new MenuItem();
						item.setMnemonicParsing(false);
						if (i < labels.length) {
							item.textProperty().bind(labels[i++].text());
						} else {
							item.setText("");
						}
						item.setUserData(element);
						cache.put(element, item);
					}
				}
			}
		}
	}

	/**
	 * Creates a menu item based on the item element. It uses either the provided text representation from
	 * {@link #formatter} or a generic string conversion.
	 * 
	 * @param element
	 *        list item
	 * @return the new menu item
	 */
	private MenuItem createMenuItem(Object element) {
		MenuItem item = new MenuItem();
		item.setMnemonicParsing(false);

		// A StringExpression or II18nMsg result is bound, so the item text follows later changes;
		// any other result uses toString().
		Object text = this.formatter != null && element != null ? formatter.apply((P) element) : null;
		if (text instanceof StringExpression) {
			item.textProperty().bind((StringExpression) text);
		} else if (text instanceof II18nMsg) {
			item.textProperty().bind(((II18nMsg) text).text());
		} else {
			String txt = null;

			if (text != null) {
				txt = text.toString();
			}

			// Without a formatter, the label at the element's position in values is used, else
			// element.toString(). A null element gets an empty text.
			if (this.formatter == null && element != null) {
				if (labels != null && values != null) {
					int pos = values.indexOf(element);
					if (pos >= 0 && pos < labels.length) {
						txt = I18NMessages.getMessage(labels[pos]);
					}
				}
				if (txt == null)
					txt = element.toString();
			}
			if (txt == null) {
				txt = "";
			}
			item.setText(txt);
		}

		// onCommit receives exactly this object.
		item.setUserData(element);

		return item;
	}
}
