package de.evbenia.tableview.ui.view.control;

import de.evbenia.core.logging.Logger;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;

import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Creates several elements at once below a line: elements of the next line rule, or of the root
 * rule below the hidden root or the new line.
 */
public class CreateMultipleElementsController {

	/** The types that can be created, here the one of the line rule. */
	public final ObservableList<TypeDefinition> types = FXCollections.observableArrayList();
	public final IntegerProperty amount = new SimpleIntegerProperty(1);

	private TypeDefinition selected;
	private LineFacade rule;
	private LineElement parent;
	private TreeStructure tree;

	public void setSelected(TypeDefinition td) {
		selected = td;
	}

	/**
	 * @return false if no elements can be created below the line
	 */
	public boolean initialize(TreeLine line, TreeStructure tree) {
		this.tree = tree;
		parent = line.getValue() == tree.getNewLine() ? null : line.getValue();
		List<LineFacade> rules = tree.config.lineRules.getElementsWithoutNew();
		int index = parent == null ? 0 : rules.indexOf(parent.facade) + 1;
		rule = (parent == null || index > 0) && index < rules.size() ? rules.get(index) : null;
		TypeDefinition td = rule != null ? rule.getResultingType() : null;
		types.setAll(td != null ? List.of(td) : List.of());
		return !types.isEmpty();
	}

	/**
	 * Creates the elements of the selected type related to the line's element, then builds the
	 * lines again.
	 */
	public void createNewElements() {
		if (selected == null)
			return;
		ElementEditingManager editor = (ElementEditingManager) tree.config.ctx.env.getComponent("ElementEditor");
		try {
			for (int i = 0; i < amount.get(); i++)
				editor.newElement(parent != null ? parent.getData() : null, rule.getParsedRule().getCorrectPath(), null, null,
						parent != null ? parent.ctx : tree.rootContext);
		} catch (EvaluationException e) {
			Logger.logMessage(e.getProblems());
		}
		tree.adaptParameters();
	}
}
