/*
 * Creates a new metamodel type where the triggering command was issued and commits itself as an
 * undoable transaction. execute turns the job context into coordinates, then createNewType builds
 * the TypeFacade, names, places and colors it, adds it to the controller's type list and commits
 * this instance. Until execute has run, type is null, so getType, getMsg, undo and redo depend on
 * it having run first.
 */
package de.evbenia.model.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.ColorUtil;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.TypeChangeEvent;
import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * Implements creating a new type within the GUI.
 *
 * @see TypeFacade
 */
public class CreateNewMMTypeTransaction extends Transaction implements ITypeTransaction {

	/**
	 * Define a {@link CommandType} for creation of a new type.
	 */
	public final static CommandType COMMAND = new CommandType(CreateNewMMTypeTransaction.class);

	
	/**
	 * The new type.
	 */
	private TypeFacade type;

	
	public synchronized void execute(JobContext ctx) {
		MMEditorController controller = (MMEditorController) ctx.getElementManager();

		Node anchor = ctx.getAnchor();
		Bounds bnds = (anchor != null) ? anchor.getBoundsInParent() : null;
		Point2D clickedAt = ctx.clickedAt;
		// Coordinates are the click point offset by the anchor's minimum bounds in its parent,
		// with any missing part counted as 0; a click at (10, 5) on an anchor whose bounds start
		// at (100, 40) gives (110, 45).
		double x = ((clickedAt != null) ? clickedAt.getX() : 0) + ((bnds != null) ? bnds.getMinX() : 0);
		double y = ((clickedAt != null) ? clickedAt.getY() : 0) + ((bnds != null) ? bnds.getMinY() : 0);

		// The context's params string serves as the requested type name.
		createNewType(controller, x, y, ctx.params);
	}

	
	/**
	 * Creates a new type at the given position.
	 */
	private void createNewType(MMEditorController controller, double x, double y, String name) {
		type = new TypeFacade(controller, null);
		if (name != null && !name.isBlank())
			type.name.set(name);
		else
			type.name.bind((ObservableValue) I18NKeys.newTypeName.text());
		// The location is the controller's bounding-box center shifted by x and y, each truncated
		// to int.
		type.setLocation(controller.getCenterOfBoundingBox().getCopy().translate((int) x, (int) y));
		type.isNew = true;
		type.color = ColorUtil.nextColor();
		controller.allTypes.add(type);

		controller.addAndCommitTransaction(this);
	}

	
	/** {@inheritDoc} */
	@Override
	public TypeFacade getType() {
		return type;
	}

	
	/** {@inheritDoc} */
	public II18nMsg getMsg() {
		// The message carries the name property itself, not a string snapshot of it.
		return new I18NMessage(TypeChangeEvent.created, type.name);
	}

	
	/** {@inheritDoc} */
	public void undo() {
		type.setDeleted(true);
	}

	
	/** {@inheritDoc} */
	public void redo() {
		type.setDeleted(false);
	}
}
