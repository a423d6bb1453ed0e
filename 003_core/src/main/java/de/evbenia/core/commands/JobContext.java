package de.evbenia.core.commands;

import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;

/**
 * Everything a job needs to know about where and on what it runs: the elements (the first is the
 * primary one), the anchor node, params, properties and the enablement and toggle state.
 */
public class JobContext {

	public Node anchor;
	public String params;
	public Object data;
	public II18nMsg msg;
	public Point2D clickedAt;
	public MouseButton button;
	public boolean isToggleable;
	/** Asks for synchronous execution, e.g. inside an outer transaction. */
	public boolean queue;
	public IElementManager elementManager;
	/** The node named by the menu entry's element provider id, if any. */
	public Node elementProvider;
	public final Map<Object, Object> properties = new HashMap<>();
	public final BooleanProperty toggled = new SimpleBooleanProperty();
	/**
	 * When not empty, the context is enabled while all of these are true; otherwise the own flag set
	 * by {@link #setEnabled(boolean)} decides.
	 */
	public final ObservableList<ObservableValue<Boolean>> enabled = FXCollections.observableArrayList();
	/** Strong references that keep weak listeners alive as long as the context. */
	public final List<Object> listeners = new ArrayList<>();

	private final List<Object> elements = new ArrayList<>();
	/** The own flag set by {@link #setEnabled(boolean)}, observable for the menu entries. */
	public final BooleanProperty enabledSelf = new SimpleBooleanProperty(true);

	/**
	 * @param element null, one element or a List of elements
	 */
	public JobContext(Object element) {
		if (element instanceof List)
			elements.addAll((List<?>) element);
		else if (element != null)
			elements.add(element);
	}

	public Object getPrimaryElement() {
		List<Object> all = getElements();
		return all.isEmpty() ? null : all.get(0);
	}

	public List<Object> getElements() {
		return elements;
	}

	public void add(Object element) {
		elements.add(element);
	}

	/**
	 * The text offered by the element provider node (e.g. an input field of a dialog), or null.
	 */
	public Object getElementFromEntryProvider() {
		return (elementProvider instanceof TextInputControl) ? ((TextInputControl) elementProvider).getText() : null;
	}

	public Node getAnchor() {
		return anchor;
	}

	public IElementManager getElementManager() {
		if (elementManager != null)
			return elementManager;
		Object mgr = properties.get(IElementManager.class);
		if (mgr == null && anchor != null)
			mgr = PropertyUtil.findPropertyValue(anchor, IElementManager.class);
		return (IElementManager) mgr;
	}

	public boolean isEnabled() {
		if (enabled.isEmpty())
			return enabledSelf.get();
		for (ObservableValue<Boolean> e : enabled)
			if (!Boolean.TRUE.equals(e.getValue()))
				return false;
		return true;
	}

	public void setEnabled(boolean enabled) {
		enabledSelf.set(enabled);
	}

	public boolean isToggled() {
		return toggled.get();
	}

	public void setToggled(boolean t) {
		toggled.set(t);
	}

	public void setClickedAt(double x, double y) {
		clickedAt = new Point2D(x, y);
	}

}
