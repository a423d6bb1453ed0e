/*
 * Stand-in for the form designer kit: only what de.evbenia.forms.ui (005_config) calls.
 */
package de.evbenia.forms.ui.config.sb.editor.panel.inspector.editors;

import de.evbenia.forms.ui.config.sb.metadata.property.ValuePropertyMetadata;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

/**
 * An editor of one property in the inspector. The inspector listens to {@link #valueProperty()}
 * and writes the values the user enters to the selected objects.
 */
public abstract class PropertyEditor {

	/**
	 * The property this editor edits.
	 */
	protected final ValuePropertyMetadata propMeta;
	/**
	 * The value shown when the editor was set up.
	 */
	protected Object defaultValue;

	private final ObjectProperty<Object> value = new SimpleObjectProperty<>();

	public PropertyEditor(final ValuePropertyMetadata propMeta) {
		this.propMeta = propMeta;
	}

	public ObjectProperty<Object> valueProperty() {
		return value;
	}

	/**
	 * Passes a value the user entered on to the inspector.
	 * @param newValue - the value
	 */
	public void userUpdateValueProperty(final Object newValue) {
		value.set(newValue);
	}

	public abstract Object getValue();

	public abstract void setValue(Object value);

	/**
	 * Called when the selected objects hold different values.
	 */
	protected abstract void valueIsIndeterminate();

	public abstract void requestFocus();

	public abstract Node getValueEditor();
}
