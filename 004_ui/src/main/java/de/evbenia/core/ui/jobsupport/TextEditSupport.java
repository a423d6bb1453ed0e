package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.core.ui.controls.FreeTextEditor;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Editors for controls that show a value: the control shows it, and a click opens an editor over
 * the control whose result goes to a consumer (not to the value itself).
 */
public class TextEditSupport {

	private TextEditSupport() {
	}

	/**
	 * A connection of a control with its editor.
	 */
	public interface IEditorBinding {
		/** Leaves the control showing its last text, without editor. */
		void unconnect();
	}

	/**
	 * Opens a {@link FreeTextEditor} over the control on click.
	 * 
	 * @param text shown in the control and offered for editing
	 * @param onCommit receives the edited text
	 * @param openNow opens the editor at once
	 */
	public static IEditorBinding freeTextEditor(Control node, ObservableValue<String> text, Consumer<String> onCommit,
			boolean openNow) {
		EditorBinding binding = new EditorBinding(node, text, null) {
			@Override
			void open(Point2D click) {
				FreeTextEditor editor = new FreeTextEditor();
				editor.setOnCommit(value -> onCommit.accept((String) value));
				editor.show(node, text.getValue(), click);
			}
		};
		if (openNow) {
			binding.open(null);
		}
		return binding;
	}

	/**
	 * Opens a {@link FixValueEditor} over the control on click.
	 * 
	 * @param shown the value shown in the control and preselected in the editor
	 * @param values gives the values to choose from for the shown value
	 * @param onCommit receives the chosen value
	 */
	public static <T> FixValuesEditorBinding<T> fixValuesEditor(Control node, ObservableValue<?> shown,
			Function<Object, List<T>> values, Consumer<T> onCommit) {
		return fixValuesEditor(node, shown, values, onCommit, null);
	}

	/**
	 * @param label shown while the value is null
	 */
	public static <T> FixValuesEditorBinding<T> fixValuesEditor(Control node, ObservableValue<?> shown,
			Function<Object, List<T>> values, Consumer<T> onCommit, II18nMsg label) {
		return new FixValuesEditorBinding<>(node, shown, values, onCommit, label);
	}

	/**
	 * Shows the value in the control and opens the editor on a primary click.
	 */
	private abstract static class EditorBinding implements IEditorBinding {

		final Control node;
		private final StringProperty text;
		private final EventHandler<MouseEvent> clickHandler = e -> {
			if (e.getButton() == MouseButton.PRIMARY) {
				open(new Point2D(e.getScreenX(), e.getScreenY()));
				e.consume();
			}
		};

		EditorBinding(Control node, ObservableValue<?> shown, II18nMsg label) {
			this.node = node;
			text = node instanceof Labeled ? ((Labeled) node).textProperty()
					: node instanceof TextInputControl ? ((TextInputControl) node).textProperty() : null;
			if (text != null) {
				Observable[] deps = label != null ? new Observable[] { shown, label.text() } : new Observable[] { shown };
				text.bind(Bindings.createStringBinding(() -> shown.getValue() != null ? shown.getValue().toString()
						: label != null ? label.getText() : "", deps));
			}
			node.addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
		}

		/**
		 * @param click screen position of the click, or null
		 */
		abstract void open(Point2D click);

		@Override
		public void unconnect() {
			node.removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
			if (text != null) {
				text.unbind();
			}
		}
	}

	/**
	 * The connection of a control with a {@link FixValueEditor}.
	 */
	public static class FixValuesEditorBinding<T> extends EditorBinding {

		private final ObservableValue<?> shown;
		private final FixValueEditor<Object, T> editor;

		private FixValuesEditorBinding(Control node, ObservableValue<?> shown, Function<Object, List<T>> values,
				Consumer<T> onCommit, II18nMsg label) {
			super(node, shown, label);
			this.shown = shown;
			editor = new FixValueEditor<>(values, null);
			editor.onCommit = onCommit;
		}

		@Override
		@SuppressWarnings("unchecked")
		void open(Point2D click) {
			if (!editor.isShowing()) {
				editor.show(node, shown.getValue(), (T) shown.getValue());
			}
		}
	}
}
