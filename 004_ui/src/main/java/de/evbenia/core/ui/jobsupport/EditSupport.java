/*
 * Wires JavaFX input controls to model properties in both directions. Each binding class attaches
 * a refresher to its property that pushes model changes into the control through
 * FXRunner.runLater. It also listens to one control event (focus loss, popup closing, selection or
 * value change) and commits by filling a SetValueJob.SetValueContext and executing
 * SetValueJob.COMMAND. The static connect methods build a binding, call its package-private
 * connect() and return it so the caller can later call unconnect(). Helpers at the end build menu
 * items and tooltips, and make background clicks move focus to a node, which fires the focus-loss
 * commits of the text bindings.
 */
package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FixValueConverter;
import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.StringUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.StringConverter;

/**
 * Collects utility method to setup editable controls, e.g. {@link TextField} or {@link ChoiceBox}.
 */
public class EditSupport
{
	public static int EDIT_PERIOD = 1000;

	public static int DOUBLECLICK_PERIOD = 500;

	private EditSupport () {}

	/**
	 * <p>Sets up a {@link TextField} to allow text editing.</p>
	 * Changes are committed when the field loses the focus, e.g. by hitting the 'TAB' or 'ENTER' key.
	 *
	 * @param control	Widget providing the user interface.
	 * @param prop		Provides the data model.
	 * @param element	Element the modification belongs to.
	 * @param msg		Text will be used within the modification annotation.
	 * @return 			A connection object to be used for disconnecting the widget (e.g. on dispose).
	 */
	public static TextFieldBinding connect(TextField control, StringProperty prop, IManaged element, II18nMsg msg)
	{
		// Delegates with a null enablement, so connect() skips the protector and leaves the
		// field's mouse and focus behaviour untouched.
		return connect(control, prop, element, msg, null);
	}

	/**
	 * <p>Sets up a {@link TextField} to allow text editing.</p>
	 * Changes are committed when the field loses the focus, e.g. by hitting the 'TAB' or 'ENTER' key.
	 *
	 * @param control	Widget providing the user interface.
	 * @param prop		Provides the data model.
	 * @param element	Element the modification belongs to.
	 * @param msg		Text will be used within the modification annotation.
	 * @return 			A connection object to be used for disconnecting the widget (e.g. on dispose).
	 */
	public static TextFieldBinding connect(TextField control, StringProperty prop, IManaged element, II18nMsg msg,
	                                       BooleanExpression enablement)
	{
		return new TextFieldBinding(control, prop, element, enablement, msg).connect();
	}

	public static TextFieldBinding connectReadOnly(TextField control, StringProperty prop)
	{
		// Read-only is expressed as a constant false enablement: the protector then makes the
		// field mouse-transparent and drops it from focus traversal. Element and msg are passed as
		// null.
		return new TextFieldBinding(control, prop, null, new SimpleBooleanProperty(false), null).connect();
	}

	public static <E, P> TextFieldBindingForFixValues<E, P> connect (TextField control, E element,
	                                                                 Property<P> prop,
	                                                                 Function<E, List<P>> filteredValues,
	                                                                 List<P> values,
	                                                                 Function<P, Object> formatter)
	{
		// Delegates with msg null; sendValue still passes the formatted value as the annotation
		// argument.
		return new TextFieldBindingForFixValues<>(control, element, prop, filteredValues, values, formatter, null).connect();
	}

	public static <E, P> TextFieldBindingForFixValues<E, P> connect (TextField control, E element,
	                                                                 Property<P> prop,
	                                                                 Function<E, List<P>> filteredValues,
	                                                                 List<P> values,
	                                                                 Function<P, Object> formatter,
	                                                                 II18nMsg msg)
	{
		return new TextFieldBindingForFixValues<>(control, element, prop, filteredValues, values, formatter, msg).connect();
	}

	/**
	 * Commits the field text to a string property when the field loses focus, and turns ENTER into
	 * TAB so that ENTER also moves focus and thereby commits.
	 */
	public static class TextFieldBinding
	{
		private TextField control;
		private StringProperty prop;
		private IManaged element;
		private BooleanExpression enablement;
		private II18nMsg msg;

		public TextFieldBinding (TextField control, StringProperty prop, IManaged element, BooleanExpression enablement, II18nMsg msg)
		{
			this.control = control;
			this.prop = prop;
			this.element = element;
			this.enablement = enablement;
			this.msg = msg;
		}

		/**
		 * Copies the current property value into the field; the cast holds because this listener
		 * is only registered on prop. The update is handed to FXRunner.runLater rather than set
		 * inside the listener call.
		 */
		InvalidationListener refresher = o -> FXRunner.runLater(() ->
			control.setText( ((StringProperty) o).get()));

		EventHandler<? super KeyEvent> traverser = event -> {
			if (event.getCode() == KeyCode.ENTER)
			{
				// A synthetic TAB press without modifiers is fired at the original target so
				// normal focus traversal moves on; the ENTER event is then consumed so no other
				// handler sees it.
				KeyEvent newEvent = new KeyEvent(null,null,
						KeyEvent.KEY_PRESSED, "", "\t",
								KeyCode.TAB, false, false, false, false);

				Event.fireEvent(event.getTarget(), newEvent);
				event.consume();
			}
		};

		/**
		 * On focus gain, an empty field with a non-empty prompt gets the prompt as real text:
		 * prompt "0" with empty text yields text "0", which the next focus loss commits. On focus
		 * loss it commits via sendValue, even when the text did not change.
		 */
		ChangeListener<? super Boolean> action = (o, w, focus) -> {
			if (focus)
			{
				String promptText = control.getPromptText();
				String txt = control.getText();
				if ( (txt == null || txt.isEmpty()) && promptText != null && !promptText.isEmpty())
					control.setText(promptText);
			}
			else
			{
				sendValue();
			}
		};

		/**
		 * Driven by enablement: true keeps the field clickable and reachable by TAB, false makes
		 * it ignore the mouse and be skipped by traversal. The control itself is not disabled
		 * here.
		 */
		private ChangeListener<Boolean> protector = (o, w, editable) -> {
			control.setMouseTransparent(!editable);
			control.setFocusTraversable(editable);
		};

		/**
		 * Attaches refresher, key handler and focus listener; the protector is only attached when
		 * an enablement was given. The key handler replaces any onKeyPressed handler already set
		 * on the field.
		 */
		TextFieldBinding connect()
		{
			BindUtils.addAndRunListener(prop, refresher);
			control.setOnKeyPressed(traverser);
			control.focusedProperty().addListener(action);

			if(enablement != null)
				BindUtils.addAndRunListener(enablement, protector);
			return this;
		}

		/**
		 * After this, focus loss no longer commits, ENTER no longer traverses, and model changes
		 * no longer reach the field.
		 */
		public void unconnect()
		{
			prop.removeListener(refresher);
			control.setOnKeyPressed(null);
			control.focusedProperty().removeListener(action);
		}

		public void sendValue()
		{
			// A null text is sent as an empty string, so this binding never writes null into the
			// property.
			String txt = control.getText();
			if (txt == null)
				txt = "";

			// Runs on the calling thread, unlike the text area, choice and combo bindings, which
			// wrap this in ExecutionEngine.runInNewThread. The sent text is the argument of the
			// annotation message, and the field is the anchor.
			SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<>(element);
			ctx.prop = prop;
			ctx.value = txt;
			ctx.msg = new I18NMessage(msg, txt);
			ctx.anchor = control;
			SetValueJob.COMMAND.execute(ctx);
		}
	}


	/**
	 * Shows a value from a fixed candidate list in a non-editable text field and edits it through
	 * a FixValueEditor popup opened by mouse click. Both the shown text and the committed value go
	 * through a FixValueConverter over prop.
	 */
	public static class TextFieldBindingForFixValues<E, P>
	{
		private TextField control;
		private E element;

		private Property<P> prop;
		private Function<E, List<P>> filteredValues;
		private List<P> values;
		private Function<P, Object> formatter;
		private II18nMsg msg;

		/**
		 * Assigned lazily by the first refresher run and reused afterwards. The click handler and
		 * sendValue both read it, so they depend on that first run having happened.
		 */
		FixValueConverter<P> converter;
		/**
		 * Created on the first click and kept for later clicks.
		 */
		private FixValueEditor<E, P> editor;
		/**
		 * Kept so unconnect can remove exactly this listener from disabledProperty.
		 */
		private ChangeListener<Boolean> enabler;


		private TextFieldBindingForFixValues (TextField control, E element,
		                                      Property<P> property, Function<E, List<P>> filteredValues,
		                                      List<P> values,
		                                      Function<P, Object> formatter,
		                                      II18nMsg msg)
		{
			this.control = control;
			this.element = element;
			this.prop = property;
			this.filteredValues = filteredValues;
			this.values = values;
			this.formatter = formatter;
			this.msg = msg;
		}

		/**
		 * On its first run it resolves the candidate list: a given values list wins; otherwise
		 * filteredValues is applied to element once and the result is stored in values, so later
		 * clicks reuse the same list. The field then shows the converter's text for the current
		 * property value.
		 */
		private InvalidationListener refresher = o -> FXRunner.runLater(() -> {
			if (converter == null)
			{
				if (values==null) values = filteredValues.apply(element);
				converter = new FixValueConverter<>(prop, values, formatter);
			}
			control.setText(converter.get());
		});

		TextFieldBindingForFixValues<E, P> connect()
		{
			BindUtils.addAndRunListener(prop, refresher);
			// Typing is blocked, so the popup editor is the only way to change the value.
			control.setEditable(false);

			// A one-element array lets the click handler and the editor's onHide callback share a
			// mutable flag, which a captured local variable could not provide.
			final boolean[] showing = new boolean[1];

			// A click while closed opens the editor on the converter's current element and
			// consumes the click. A click while showing hides it, and onHide clears the flag. If
			// show returns false, the flag is reset at once so the next click tries again.
			EventHandler<? super MouseEvent> mouseClickHandler = event ->
			{
				if (!showing[0])
				{
					if (editor==null) editor = new FixValueEditor<>(filteredValues, values, formatter);
					// Callbacks are reassigned on each opening; a commit is routed to sendValue,
					// and hiding clears the flag.
					editor.onCommit = value -> sendValue(value);
					editor.onHide = x -> showing[0] = false;

					showing[0] = true;
					if (!editor.show(control, element, converter.getElement()))
						showing[0] = false;

					event.consume();
				}
				else {
					editor.hide();
				}
			};

			// While the field is disabled the click handler is removed, so the popup cannot be
			// opened; re-enabling installs the same handler again.
			enabler = (o, was, disabled) -> {
				control.setOnMouseClicked(disabled ? null : mouseClickHandler);
			};
			BindUtils.addAndRunListener(control.disabledProperty(), enabler);

			return this;
		}

		/**
		 * Also clears the click handler directly, since the enabler no longer toggles it after
		 * removal.
		 */
		public void unconnect ()
		{
			prop.removeListener(refresher);
			control.disabledProperty().removeListener(enabler);
			control.setOnMouseClicked(null);
		}

		public void sendValue (P value)
		{
			SetValueJob.SetValueContext<P> ctx = new SetValueJob.SetValueContext<>(element);
			// The converter, not prop, is the job's target, so the value is written through the
			// converter built over prop.
			ctx.prop = converter;
			ctx.value = value;
			// The annotation argument is the formatted value when a formatter exists, else the raw
			// value; a formatter mapping 3 to "three" gives "three".
			ctx.msg = new I18NMessage(msg, formatter!=null? formatter.apply(value) : value);
			ctx.anchor = control;
			SetValueJob.COMMAND.execute(ctx);
		}
	}



	/**
	 * <p>Sets up a {@link TextArea} to allow text editing.</p>
	 * Line breaks of the text are normalized before the value is set.
	 * Changes are committed when the text area is left.
	 *
	 * @param control	Widget providing the user interface.
	 * @param prop		Provides the data model.
	 * @param element	Element the modification belongs to.
	 * @param msg		Text will be used within the modification annotation.
	 * @return 			A connection object to be used for disconnecting the widget (e.g. on dispose).
	 */
	public static TextAreaBinding connect(TextArea control, StringProperty prop, IManaged element, II18nMsg msg)
	{
		return new TextAreaBinding(control, prop, element, false, msg).connect();

	}

	public static TextAreaBinding connectReadOnly(TextArea control, StringProperty prop)
	{
		return new TextAreaBinding(control, prop, null, true, null).connect();
	}

	/**
	 * Like the text field binding, but it commits from a background task with normalized line
	 * breaks. Read-only mode disables the control instead of using an enablement.
	 */
	public static class TextAreaBinding
	{
		TextArea control;
		private StringProperty prop;
		private IManaged element;
		private boolean readOnly;
		private II18nMsg msg;

		InvalidationListener refresher = o -> FXRunner.runLater(() -> {
			control.setText( ((StringProperty) o).get());
		});

		/**
		 * ENTER also fires a TAB press at the target with the same modifiers, so Shift+ENTER
		 * becomes Shift+TAB, which JavaFX traversal treats as moving backwards. The ENTER event
		 * itself is not consumed here.
		 */
		EventHandler<? super KeyEvent> traverser = new EventHandler<KeyEvent>() {
			@Override
			public void handle (KeyEvent event)
			{
				if (event.getCode() == KeyCode.ENTER)
				{
					KeyEvent newEvent = new KeyEvent(null,null,
							KeyEvent.KEY_PRESSED, "", "\t",
							KeyCode.TAB, event.isShiftDown(), event.isControlDown(), event.isAltDown(), event.isMetaDown());

					Event.fireEvent(event.getTarget(), newEvent);
				}
			}
		};

		/**
		 * Only focus loss matters; there is no prompt-text handling as in the text field binding.
		 */
		ChangeListener<? super Boolean> action = (o, w, focus) -> {
			if (!focus)
			{
				sendValue();
			}
		};

		public TextAreaBinding(TextArea control, StringProperty prop, IManaged element, boolean readOnly, II18nMsg msg)
		{
			this.control = control;
			this.element = element;
			this.prop = prop;
			this.readOnly = readOnly;
			this.msg = msg;
		}

		TextAreaBinding connect()
		{
			BindUtils.addAndRunListener(prop, refresher);
			// In read-only mode no key handler or focus listener is attached, so nothing is
			// committed, and the area is disabled.
			if (!readOnly)
			{
				control.setOnKeyPressed(traverser);
				control.focusedProperty().addListener(action);
			}
			else
			{
				control.setDisable(true);
			}
			return this;
		}


		/**
		 * In read-only mode the key handler and focus listener were never installed; removing an
		 * absent listener has no effect.
		 */
		public void unconnect()
		{
			prop.removeListener(refresher);
			control.setOnKeyPressed(null);
			control.focusedProperty().removeListener(action);
		}

		public void sendValue()
		{
			// The text is read inside the task, so it is whatever the area holds when the task
			// runs, not at the moment focus was lost.
			ExecutionEngine.runInNewThread(() -> {
				String txt = control.getText();
				if (txt == null)
					txt = "";

				SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<>(element);
				ctx.prop = prop;
				// Only the stored value has its line breaks normalized; the annotation gets the
				// text as typed.
				ctx.value = StringUtil.normalizeLineBreaks(txt);
				ctx.msg = new I18NMessage(msg, txt);
				ctx.anchor = control;
				SetValueJob.COMMAND.execute(ctx);
			});
		}
	}

	public static <T> ChoiceBoxBinding<T> connect(ChoiceBox<T> control, Property<T> prop, List<T> candidates,
	                                              Function<T, String> formatter, IManaged element, II18nMsg msg)
	{
		// Delegates with a null enablement, leaving mouse and focus behaviour unchanged.
		return connect(control, prop, candidates, formatter, element, msg, null);

	}

	public static <T> ChoiceBoxBinding<T> connect(ChoiceBox<T> control, Property<T> prop, List<T> candidates,
	                                              Function<T, String> formatter, IManaged element, II18nMsg msg,
	                                              BooleanExpression enablement)
	{
		return new ChoiceBoxBinding<>(control, prop, candidates, formatter, element, msg, enablement).connect();
	}


	/**
	 * Commits the selected item whenever the choice popup closes, and selects the model value in
	 * the control when the property changes.
	 */
	public static class ChoiceBoxBinding<T>
	{
		private ChoiceBox<T> control;
		private Property<T> prop;
		private List<T> candidates;
		private Function<T, String> formatter;
		private IManaged element;
		private II18nMsg msg;

		/**
		 * Mirrors the property value into the selection; the cast holds because the listener is
		 * only added to prop.
		 */
		InvalidationListener refresher = o -> FXRunner.runLater(() -> {
			control.getSelectionModel().select(((Property<T>) o).getValue());
		});

		/**
		 * Fires on every close of the popup, also when the already selected item was picked again,
		 * so each close executes a job.
		 */
		ChangeListener<? super Boolean> action = (o, w, showing) -> {
			if (!showing)
				sendValue();
		};

		private BooleanExpression enablement;

		public ChoiceBoxBinding(ChoiceBox<T> control, Property<T> prop, List<T> candidates, Function<T, String> formatter,
		                        IManaged element, II18nMsg msg, BooleanExpression enablement)
		{
			this.control = control;
			this.prop = prop;
			this.candidates = candidates;
			this.formatter = formatter;
			this.element = element;
			this.msg = msg;
			this.enablement = enablement;
		}

		ChoiceBoxBinding<T> connect()
		{
			BindUtils.addAndRunListener(prop, refresher);
			// An observable candidate list becomes the control's own item list, so later edits of
			// that list show up directly. Any other list is copied with setAll, and null leaves
			// the current items untouched.
			if (candidates instanceof ObservableList)
			{
				control.setItems( (ObservableList<T>) candidates);
			}
			else if (candidates != null)
			{
				control.getItems().setAll(candidates);
			}

			control.showingProperty().addListener(action);
			if (formatter != null)
			{
				// Only toString is meaningful here; fromString returns null for any input.
				control.setConverter(new StringConverter<T>() {
					@Override
					public String toString (T t)
					{
						return formatter.apply(t);
					}

					@Override
					public T fromString (String s)
					{
						return null;
					}
				});
			}

			if(enablement != null)
				BindUtils.addAndRunListener(enablement, protector);
			return this;
		}

		/**
		 * After this, closing the popup no longer commits and model changes no longer reach the
		 * selection.
		 */
		public void unconnect()
		{
			prop.removeListener(refresher);
			control.setOnKeyPressed(null);
			control.showingProperty().removeListener(action);
		}

		public void sendValue()
		{
			ExecutionEngine.runInNewThread(() -> {
				// The selection is read inside the background task, so it reflects the state when
				// the task runs; the item itself is the annotation argument.
				T item = control.getSelectionModel().getSelectedItem();
				SetValueJob.SetValueContext<T> ctx = new SetValueJob.SetValueContext<>(element);
				ctx.prop = prop;
				ctx.value = item;
				ctx.msg = new I18NMessage(msg, item);
				ctx.anchor = control;
				SetValueJob.COMMAND.execute(ctx);
			});
		}

		/**
		 * Same effect as in the text field binding: a false enablement only blocks mouse and
		 * traversal and does not disable the control.
		 */
		private ChangeListener<Boolean> protector = (o, w, editable) -> {
			control.setMouseTransparent(!editable);
			control.setFocusTraversable(editable);
		};
	}

	public static <T> ComboBoxBinding<T> connect(ComboBox<T> control, Property<T> prop, List<T> candidates,
	                                             Function<T, String> formatter, IManaged element, II18nMsg msg)
	{
		// No enablement variant exists for combo boxes.
		return new ComboBoxBinding<T>(control, prop, candidates, formatter, element, msg).connect();

	}


	/**
	 * Like the choice box binding, plus ENTER-to-TAB traversal and a converter that can map typed
	 * text back to a candidate.
	 */
	public static class ComboBoxBinding<T>
	{
		private ComboBox<T> control;
		private Property<T> prop;
		private List<T> candidates;
		private Function<T, String> formatter;
		private IManaged element;
		private II18nMsg msg;

		InvalidationListener refresher = o -> FXRunner.runLater(() -> {
			control.getSelectionModel().select(((Property<T>) o).getValue());
		});

		/**
		 * Here the ENTER event is consumed before the TAB press is fired, and the modifiers are
		 * carried over.
		 */
		EventHandler<? super KeyEvent> traverser = event -> {
			if (event.getCode() == KeyCode.ENTER)
			{
				event.consume();
				KeyEvent newEvent = new KeyEvent(null,null,
						KeyEvent.KEY_PRESSED, "", "\t",
						KeyCode.TAB, event.isShiftDown(), event.isControlDown(), event.isAltDown(), event.isMetaDown());

				Event.fireEvent(event.getTarget(), newEvent);
			}
		};

		ChangeListener<? super Boolean> action = (o, w, showing) -> {
			if (!showing)
				sendValue();
		};

		public ComboBoxBinding(ComboBox<T> control, Property<T> prop, List<T> candidates, Function<T, String> formatter,
		                       IManaged element, II18nMsg msg)
		{
			this.control = control;
			this.prop = prop;
			this.candidates = candidates;
			this.formatter = formatter;
			this.element = element;
			this.msg = msg;
		}

		ComboBoxBinding<T> connect()
		{
			BindUtils.addAndRunListener(prop, refresher);
			// Candidates must not be null here: the list is either shared as the observable item
			// list or copied with setAll.
			if (candidates instanceof ObservableList)
				control.setItems( (ObservableList<T>) candidates);
			else
				control.getItems().setAll(candidates);

			control.setOnKeyPressed(traverser);
			control.showingProperty().addListener(action);

			// Without a formatter the control keeps its default converter.
			if (formatter != null)
				control.setConverter(new Converter());

			return this;
		}

		public void unconnect()
		{
			prop.removeListener(refresher);
			control.setOnKeyPressed(null);
			control.showingProperty().removeListener(action);
		}

		public void sendValue()
		{
			ExecutionEngine.runInNewThread(() -> {
				T txt = control.getSelectionModel().getSelectedItem();
				SetValueJob.SetValueContext<T> ctx = new SetValueJob.SetValueContext<>(element);
				ctx.prop = prop;
				ctx.value = txt;
				ctx.msg = new I18NMessage(msg, txt);
				ctx.anchor = control;
				SetValueJob.COMMAND.execute(ctx);
			});
		}

		/**
		 * Maps items to labels with formatter, and labels back to items by a linear search over
		 * candidates.
		 */
		private class Converter extends StringConverter<T>
		{
			@Override
			public String toString(T t)
			{
				return formatter.apply(t);
			}

			@Override
			public T fromString(String text)
			{
				System.out.println("from String "+text);
				// Candidates A and B labelled "a" and "b" give B for "b". An unknown label or null
				// text gives null, and with duplicate labels the first candidate in list order
				// wins.
				if(text !=null)
				{
					for(T t : candidates)
					{
						if(text.equals(formatter.apply(t)))
							return t;
					}
				}
				return null;
			}
		}
	}

	public static CheckBoxBinding connect(CheckBox control, BooleanProperty prop, IManaged element, II18nMsg msg)
	{
		return connect(control, prop, element, msg, null);
	}

	public static CheckBoxBinding connect(CheckBox control, BooleanProperty prop, IManaged element, II18nMsg msg,
										  BooleanExpression enablement)
	{
		return new CheckBoxBinding(control, prop, element, msg, enablement).connect();
	}

	/**
	 * Commits every change of the check box selection at once on the calling thread; the context
	 * gets msg without an argument.
	 */
	public static class CheckBoxBinding
	{
		private CheckBox control;
		private IManaged element;
		private Property<Boolean> prop;

		private II18nMsg msg;
		private BooleanExpression enablement;

		private CheckBoxBinding(CheckBox control, BooleanProperty prop, IManaged element, II18nMsg msg,
								BooleanExpression enablement)
		{
			this.control = control;
			this.prop = prop;
			this.element = element;
			this.msg = msg;
			this.enablement = enablement;
		}

		InvalidationListener refresher = o -> FXRunner.runLater(() -> {
			control.setSelected( ((BooleanProperty) o).get());
		});

		/**
		 * An invalidation listener on selectedProperty, so each toggle triggers sendValue directly
		 * rather than waiting for focus loss.
		 */
		InvalidationListener action = o -> {
			sendValue();
		};

		CheckBoxBinding connect ()
		{
			BindUtils.addAndRunListener(prop, refresher);
			if (enablement != null)
				BindUtils.addAndRunListener(enablement, protector);
			control.selectedProperty().addListener(action);

			return this;
		}

		public void unconnect()
		{
			prop.removeListener(refresher);
			control.selectedProperty().removeListener(action);
		}

		/**
		 * ctx.msg is msg itself, not an I18NMessage wrapping the value as in the other bindings.
		 */
		public void sendValue()
		{
			boolean selected = control.isSelected();
			SetValueJob.SetValueContext<Boolean> ctx = new SetValueJob.SetValueContext<>(element);
			ctx.prop = prop;
			ctx.value = selected;
			ctx.msg = msg;
			ctx.anchor = control;
			SetValueJob.COMMAND.execute(ctx);
		}

		private ChangeListener<Boolean> protector = (o, w, editable) -> {
			control.setMouseTransparent(!editable);
			control.setFocusTraversable(editable);
		};
	}

	public static DatePickerBinding connect(DatePicker control, IManaged element, ObjectProperty<LocalDate> prop)
	{
		// No message and no enablement are supported for date pickers.
		return new DatePickerBinding(control,element,prop).connect();
	}

	/**
	 * Commits each date change of the picker immediately, on the calling thread; the job context
	 * gets no message.
	 */
	public static class DatePickerBinding
	{
		private DatePicker control;
		private IManaged element;
		private ObjectProperty<LocalDate> prop;

		public DatePickerBinding(DatePicker control, IManaged element, ObjectProperty<LocalDate> prop)
		{
			this.control = control;
			this.element = element;
			this.prop = prop;
		}

		InvalidationListener refresher = o -> FXRunner.runLater(() -> {
			control.setValue( ((ObjectProperty<LocalDate>) o).get());
		});

		/**
		 * Any change of the picker value, including clearing it to null, triggers a commit.
		 */
		InvalidationListener action = o -> {
			sendValue();
		};

		DatePickerBinding connect ()
		{
			BindUtils.addAndRunListener(prop, refresher);
			control.valueProperty().addListener(action);

			return this;
		}

		public void unconnect()
		{
			prop.removeListener(refresher);
			control.valueProperty().removeListener(action);
		}

		public void sendValue()
		{
			LocalDate date = control.getValue();
			SetValueJob.SetValueContext<LocalDate> ctx = new SetValueJob.SetValueContext<LocalDate>(element);
			ctx.prop = prop;
			ctx.value = date;
			ctx.anchor = control;
			SetValueJob.COMMAND.execute(ctx);
		}
	}


	/**
	 * <p>Creates a customized {@link MenuItem}.</p>
	 *
	 * @param msg		Used for internationalization.
	 * @param data		Extra data stored as user data of the item.
	 * @return 			Generated menu item.
	 */
	public static MenuItem createMenuItem(II18nMsg msg, Object data)
	{
		MenuItem item = new MenuItem();
		// Mnemonic parsing is off, so an underscore in the label is shown as typed rather than
		// marking a shortcut key.
		item.setMnemonicParsing(false);

		// The text is bound, not set, so it follows msg.text() and cannot be set directly
		// afterwards; a null msg leaves the item without text.
		if(msg != null)
			item.textProperty().bind(msg.text());

		item.setUserData(data);

		return item;
	}

	public static <T> List<MenuItem> createObservableMenuItems (Function<T, StringExpression> labelProvider, T... elements)
	{
		// Each element yields one item in input order, with the element as user data; the label
		// expression is wrapped in FxWrapper before binding. No elements give an empty list.
		List<MenuItem> items = new ArrayList<>();
		for (T element : elements)
		{
			MenuItem item = new MenuItem();
			item.setMnemonicParsing(false);
			StringExpression text = labelProvider.apply(element);
			item.textProperty().bind(new FxWrapper<>(text));
			item.setUserData(element);

			items.add(item);
		}
		return items;
	}

	public static <T> List<MenuItem> createObservableMenuItems(Function<T, StringExpression> labelProvider, List<T> elements)
	{
		// List form of the varargs variant above, with the same binding and ordering.
		List<MenuItem> items = new ArrayList<>();
		for (T element : elements)
		{
			MenuItem item = new MenuItem();
			item.setMnemonicParsing(false);
			StringExpression text = labelProvider.apply(element);
			item.textProperty().bind(new FxWrapper<>(text));
			item.setUserData(element);

			items.add(item);
		}
		return items;
	}

	public static <T> List<MenuItem> createMenuItems (Function<T, String> labelProvider, List<T> elements)
	{
		// Labels are fixed strings computed once per element, not bound, so later changes of the
		// source do not reach the items.
		List<MenuItem> items = new ArrayList<>();
		for (T element : elements)
		{
			MenuItem item = new MenuItem();
			item.setMnemonicParsing(false);
			item.setText(labelProvider.apply(element));
			item.setUserData(element);

			items.add(item);
		}
		return items;
	}

	public static <T> List<MenuItem> createMenuItems(Function<T, String> labelProvider, T... elements)
	{
		// Varargs form of the list variant above.
		List<MenuItem> items = new ArrayList<>();
		for (T element : elements)
		{
			MenuItem item = new MenuItem();
			item.setMnemonicParsing(false);
			item.setText(labelProvider.apply(element));
			item.setUserData(element);

			items.add(item);
		}
		return items;
	}

	/**
	 *	<p>Sets up a tooltip.</p>
	 *	The text is refreshed from the message each time the tooltip is shown, and the
	 *	main stylesheet of the workbench is applied.
	 *
	 * @param msg	Provides the tooltip text.
	 * @return		The created tooltip.
	 */
	public static Tooltip createTooltip (II18nMsg msg)
	{
		// Delegates with the message's text expression.
		return createTooltip(msg.text());
	}

	public static Tooltip createTooltip (StringExpression msg)
	{
		// The instance initializer installs an onShowing handler that copies msg's current value
		// each time the tooltip is about to show, so the text is fetched on demand rather than
		// bound.
		Tooltip tt =  new Tooltip() {{
			onShowingProperty().set(event -> setText(msg.get()));
			}};

		// The workbench stylesheet is added to the root of the tooltip's own scene, which is
		// separate from the scene of the node it decorates.
		tt.getScene().getRoot().getStylesheets().add(WorkbenchWindow.getMainCss());
		return tt;
	}

	/**
	 * Makes a mouse press anywhere on the node's scene move focus to the node. Since the text
	 * bindings above commit on focus loss, a click on the background commits a pending edit.
	 */
	public static void addBGClickListener(Node node)
	{
		// Needed so the node can accept the focus requested by the press handler.
		node.setFocusTraversable(true);

		Scene scene = node.getScene();
		// With no scene yet, a one-shot listener waits for the first scene assignment, removes
		// itself and installs the handler on that scene.
		if (scene == null)
		{

			ChangeListener<? super Scene> listener = new ChangeListener<Scene>()
			{
				@Override
				public void changed (ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene)
				{
					observable.removeListener(this);
					newScene.setOnMousePressed(event -> node.requestFocus());
				}
			};
			node.sceneProperty().addListener(listener);

		}
		else
		{
			// The handler replaces any onMousePressed handler the scene already had.
			scene.setOnMousePressed( event -> node.requestFocus() );
		}
	}
}
