package de.evbenia.core.ui.controls;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.utils.StringUtil;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

/**
 * A multi-line editor to change text longer then one line. The line-breaks of the edited text are normalized before
 * the value is committed.
 * 
 * 
 *
 */
public class MultilineEditor extends FreeTextEditor {
	private double xPadding, yPadding;
	@FXML
	private TextArea textArea; // the actual input field
	public MultilineEditor() { }
	
	@Override
	protected void initializeContent() {
		textArea.setPrefColumnCount(5);
		textArea.setPrefRowCount(2);
		// An event filter, so Enter is handled before the TextArea inserts its own line break.
		textArea.addEventFilter(KeyEvent.KEY_PRESSED, keyHandler);
		inputField = textArea;
	}

	@Override
	protected void opened() {
		// Measured before super.opened(), which sizes the area using these paddings. For example,
		// insets of 4 and 3 give paddings of 8 and 6.
		double[] offset = getTextOffset(false);
		xPadding = offset[0] * 2;
		yPadding = offset[1] * 2;
		super.opened();

		if (resizer != null) {
			resizer.setNode(inputField);
			// No upper limit, so the user can resize the area to any height.
			resizer.maxHeight = Double.MAX_VALUE;
		}

	}

	@Override
	protected void setOptimalSize() {
		double[] size = calculatePrefSize();
		// For example, text 120 by 40 with paddings 8 and 6 gives 128 by 46.
		double width = size[0] + xPadding;
		double height = size[1] + yPadding;

		// the wrapped text may have only one line so we need at least
		// the height of the cell
		height = Math.max(height, ownerNode.getBoundsInLocal().getHeight());

		inputField.setPrefWidth(width);
		inputField.setPrefHeight(height);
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

		// we may be in the middle of text that is shorter then the text
		// height, so the margins will be too big
		double midOffset = middle ? textBnds.getHeight() / 2 : 0;

		return new double[] { textBnds.getMinX() - rootBnds.getMinX(),
				textBnds.getMinY() - rootBnds.getMinY() + midOffset };
	}

	@Override
	protected Object getValueToCommit() {
		return StringUtil.normalizeLineBreaks(inputField.getText());
	}

	private double[] calculatePrefSize() {
		// when the user is editing the desired size is growing
		String currText = inputField.getText();
		if (!currText.endsWith(StringUtil.CRLF)) {
			currText += StringUtil.CRLF;
		}
		// add a char so we really calculate the next new line
		currText += "W";

		Text text = new Text(currText);
		text.setFont(inputField.getFont());
		// wrapWidth, set in opened(), wraps the text at the owner's right edge.
		text.setWrappingWidth(wrapWidth);
		Bounds bnds = text.getLayoutBounds();

		// The height is scaled by 1.065; for example, 100 becomes 106.5.
		return new double[] { bnds.getWidth(), bnds.getHeight() * 1.065 };
	}

	private EventHandler<? super KeyEvent> keyHandler = k -> {
		if (k.getCode() == KeyCode.ENTER) {
			k.consume();
			boolean withKey = k.isShiftDown() || k.isShortcutDown() || k.isAltDown();

			// enter with a modifier applies the value
			if (withKey) {
				close();
			} else {
				// Plain Enter inserts a line break and resizes at once, because the text has
				// already changed.
				newLine();
			}
		
		}
		else if (k.getCode() == KeyCode.ESCAPE) {
			k.consume();
			canceled = true;
			close();
		}
		// if a letter was written the top-left renderer may have been changed
		// and the editor needs to be shifted if we are an editor in the
		// bottom-right of the table
		else {
			KeyCode code = k.getCode();
			if (code.isLetterKey() ||
					code.isDigitKey() ||
					code.isWhitespaceKey())
			{
				FXRunner.runLater(() -> setOptimalSize());
			}
		}
	};

	private void newLine() {
		insertEnter();
		setOptimalSize();
	}

	/**
	 * Inserts a new line at the cursor.
	 */
	private void insertEnter() {
		int pos = inputField.getCaretPosition();
		String text = inputField.getText();
		text = text.substring(0, pos) + StringUtil.CRLF + text.substring(pos);
		inputField.setText(text);
		inputField.positionCaret(pos + 1);
	}

	
}
