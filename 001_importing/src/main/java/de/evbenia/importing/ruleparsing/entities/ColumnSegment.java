package de.evbenia.importing.ruleparsing.entities;

import de.evbenia.importing.entities.ImportedFields;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of the imported data in a rule, written as its letters (A, B, ... AA). Evaluated on
 * the {@link ImportedFields} of a row it gives the value of that column, an empty text past the
 * end of the row.
 */
public class ColumnSegment extends AbstractOperand {

	/**
	 * The text of the first non-empty hierarchy column of the row being read.
	 */
	public static String hierarchyValue = "";

	private final int index;

	/**
	 * @param index 0-based column index
	 */
	public ColumnSegment(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public TypeDefinition getSegmentType() {
		return BaseTypeFactory.getStringType();
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) {
		List<IElement> result = new ArrayList<>();
		for (IElement e : input) {
			if (e instanceof ImportedFields) {
				ImportedFields fields = (ImportedFields) e;
				result.add(index < fields.size() ? fields.get(index) : new StringElement(""));
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return prefix() + ImportUtil.encodeIndex(index) + suffix();
	}
}
