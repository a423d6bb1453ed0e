package de.evbenia.core.ui.controls;

import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.FXRunner;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.skin.TextAreaSkin;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.text.HitInfo;
import javafx.scene.text.Text;

/**
 * An editor based on the {@link TextField}.
 * <p>
 * The initial text size is automatically determined and the editor should be shown over the text even if it is shorter
 * then the column width.
 * 
 */
public class FreeTextEditor extends EditorWindow {
	// get the total horizontal padding from rendered text to end of window
	// (more text may be shown)
	private double xPadding;
	/**
	 * The field that sizing, caret handling and commit act on; subclasses replace it in
	 * initializeContent().
	 */
	protected TextInputControl inputField;
	@FXML
	private TextField textField;

	@Override
	protected void initializeContent() {
		textField.setOnKeyPressed(keyHandler);
		inputField = textField;
	}

	@Override
	protected void opened() {
		super.opened();
		
		// request focus for the owner window; the owner may no longer be attached
		try {
			ownerNode.getScene().getWindow().requestFocus();
		}catch(NullPointerException e) {
			// ignore
		}
	}

	@Override
	protected void setInitialValue(String initialText) {
		// Forces the UI to be built, so inputField is set before it is used.
		getNode(); // init UI
		initialText = initialText != null ? initialText : "";
		// The caret listener is added only when the editor was opened by a click.
		if (lastClick != null) {
			inputField.focusedProperty().addListener(focusListener);
		}
		inputField.setText(initialText);
	}

	@Override
	protected void setMinWidth(double minWidth) {
		inputField.setMinWidth(minWidth);
	}

	@Override
	protected void setOptimalSize() {
		try {
			// Grows only: text width plus padding, never below the current preferred width. The
			// window is then fitted and resized, and min and preferred width are clamped to the
			// resulting width.
			inputField.setPrefWidth(Math.max(calculatePrefSize(), inputField.getPrefWidth()));
			getScene().getWindow().sizeToScene();

			targetBounds.setSize(getWindowBounds().getSize());
			Rectangle bounds = resize();
			setWindowBounds(bounds);
			inputField.setMinWidth(
					Math.min(bounds.width, inputField.getMinWidth()));
	
			inputField.setPrefWidth(Math.min(bounds.width, inputField.getPrefWidth()));
		}catch(NullPointerException e) {
			// ignore
		}

	}

	@Override
	protected double[] getTextOffset(boolean middle) {
		Region root = getRegion();
		Text text = (Text) inputField.lookup(".text");
		if (text == null) {
			return new double[] { 0, 0 };
		}
		Bounds rootBnds = root.localToScreen(root.getBoundsInLocal());
		Bounds textBnds = text.localToScreen(text.getBoundsInLocal());
		double offsetX = textBnds.getMinX() - rootBnds.getMinX();
		// Assumes the same inset on the right. For example, a left inset of 5 gives 10.
		xPadding = offsetX * 2;
		return new double[] { offsetX, textBnds.getMinY() - rootBnds.getMinY() };
	}

	@Override
	protected Object getValueToCommit() {
		return inputField.getText();
	}

	private double calculatePrefSize() {
		String currText = inputField.getText();
		Text text = new Text(currText);
		text.setFont(inputField.getFont());
		Bounds bnds = text.getLayoutBounds();

		// For example, text 80 px wide plus padding 10 gives 90.
		return bnds.getWidth() + xPadding;
	}

	/**
	 * Places the caret at the clicked position or selects the whole text if there was no click.
	 * 
	 * @param lastClick screen position of the last click, may be <code>null</code>
	 */
	protected void setCaret(Point2D lastClick) {
		if (lastClick != null) {
			Point2D l = inputField.screenToLocal(lastClick);
			Skin<?> skin1 = inputField.getSkin();
			HitInfo index = null;
			
			// The hit index is only computed for TextField and TextArea skins; with any other skin
			// the caret stays where it is.
			if (skin1 instanceof TextFieldSkin) {
				TextFieldSkin skin = (TextFieldSkin) skin1;
				index = skin.getIndex(l.getX(), l.getY());
			}
			else if (skin1 instanceof TextAreaSkin) {
				TextAreaSkin skin = (TextAreaSkin) skin1;
				index = skin.getIndex(l.getX(), l.getY());
			}
			if (index != null) {
				inputField.positionCaret(index.getInsertionIndex());
			}

		} else {
			inputField.selectAll();
		}
	}

	private ChangeListener<Boolean> focusListener = new ChangeListener<>() {
		@Override
		public void changed(ObservableValue<? extends Boolean> o, Boolean old, Boolean hasFocus) {
			if (hasFocus) {
				// One-shot: the listener removes itself, and the caret is placed on a later pulse
				// after the focus change.
				o.removeListener(this);
				FXRunner.runLater(() -> setCaret(lastClick));
			}
		}
	};
	private EventHandler<? super KeyEvent> keyHandler = k -> {
		if (k.getCode() == KeyCode.ENTER) {
			k.consume();
			// canceled stays false, so the close listener commits the text.
			close();
		}
		else if (k.getCode() == KeyCode.ESCAPE) {
			k.consume();
			// Must be set before close(), because the close listener checks it when deciding
			// whether to commit.
			canceled = true;
			close();
		}
		// If a letter was written the top-left renderer may have been changed
		// and the editor needs to be shifted if we are an editor in the
		// bottom-right of the table.
		else {
			KeyCode code = k.getCode();
			if (code.isLetterKey() ||
					code.isDigitKey() ||
					code.isWhitespaceKey())
			{
				// Deferred because key-pressed fires before the character is inserted, so
				// measuring now would miss it.
				FXRunner.runLater(() -> setOptimalSize());
			}
		}
	};

}
