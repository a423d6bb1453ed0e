/*
 * Keeps one imported cell of a line apart as three values: the value as imported, the value
 * currently being edited, and the original value held by the target model. Imported elements and
 * typed text pass through adaptElement, which converts them to the type at the end of the column's
 * property path. Typed text is accepted only when that conversion succeeds. The original is worked
 * out lazily, from a related cell or from the cascade wrapper, and then cached. The comparison
 * helpers judge values against it, using formatted text when the cascade operand yields a base
 * type. Status lives in an optional CellStatus that is created on demand and refreshed after each
 * value change.
 */
package de.evbenia.importing.entities;

import de.evbenia.core.bindings.ObjectBinding;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.ruleparsing.process.Parser;

import java.util.Collections;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class CellWrapper {

	/**
	 * Imported and original text longer than this is cut for display; a 75-character value shows
	 * as its first 60 characters followed by "...".
	 */
	private static final int MAX_TXT_LENGTH = 60;

	public final LineWrapper line;
	public final ColumnMapping cm;
	/**
	 * When set, getOriginal returns this cell's imported value as its own original, without
	 * caching it.
	 */
	public CellWrapper related;
	/**
	 * Wrapper of the model segment this cell maps to; when it is base-typed, its parent is the
	 * wrapper of the owning element (see getElementWrapper).
	 */
	public ImportElementWrapper cascade;

	private EvaluationContext ctx;

	public CellWrapper(LineWrapper line, ColumnMapping cm, IElement imported, EvaluationContext ctx) {
		this.line = line;
		this.cm = cm;
		this.ctx = ctx;
		// Field initializers, including importedProp and textProp declared further down, have
		// already run here, so both are usable.
		IElement adapted = adaptElement(imported);
		this.importedProp.set(current = adapted);
		// When conversion fails, the raw element is kept so getImported can still show it and
		// updateCurrent can retry the conversion.
		if (adapted == null && this.asImported == null) {
			this.asImported = imported;
		}
		// bypass writes the display text without the converting set override, so no status update
		// runs during construction.
		textProp.bypass(getImportedString());
	}

	/**
	 * Its value is always this cell; invalidate() and commitChanges() invalidate it so that
	 * dependents read the cell again.
	 */
	public final ObjectBinding<CellWrapper> observable = new ObjectBinding<CellWrapper>(() -> this);

	public void invalidate() {
		observable.invalidate();
	}

	private IElement current;

	public IElement getCurrentConverted() {
		return current;
	}

	public boolean isNotImportedValue() {
		return !equals(current, importedProp.get());
	}

	/**
	 * Retries the conversion only for a raw element that was kept back; the result, which may
	 * still be null, becomes both the imported and the current value.
	 */
	public void updateCurrent() {
		if(asImported != null) {
			IElement adapted = adaptElement(this.asImported);
			importedProp.set(current = adapted);
		}
	}

	/**
	 * Text property whose set converts the input to the target type; input that cannot be
	 * converted is dropped and leaves the previous text and current value unchanged.
	 */
	class BypassStringProperty extends SimpleStringProperty {
		public void bypass(String t) {
			super.set(t);
		}

		@Override
		public void set(String newValue) {
			IElement element = adaptElement(new StringElement(newValue.trim()));
			if (element != null) {
				current = element;
				super.set(newValue);
				updateStatus();
			}
		}

		@Override
		public String get() {
			// Cells of deleted lines show the original model value, whatever edited text is
			// stored.
			if (line.deleted || line.wasDeleted) {
				return getFormattedOriginal();
			}
			return super.get();
		}
	}

	public BypassStringProperty textProp = new BypassStringProperty();

	public String getText() {
		return textProp.get();
	}

	public void setText(String newValue) {
		textProp.set(newValue);
	}

	private ObjectProperty<IElement> importedProp = new SimpleObjectProperty<IElement>();
	private IElement asImported;
	private IElement original;

	private CellStatus status;

	public String statusId;

	/**
	 * Prefers the converted value formatted by the column's formatter, then the raw string of an
	 * unconverted element, then "".
	 */
	public String getImportedString() {
		IElement imported = getImported();
		String txt = imported != null ? getFormatter().format(imported) :
				(this.asImported != null ? this.asImported.getStringValue() : "");
		if(txt.length() > MAX_TXT_LENGTH) {
			txt = txt.substring(0, MAX_TXT_LENGTH) + "...";
		}
		return txt;
	}

	public IElement getImported() {
		IElement imported = importedProp.get();
		return imported != null ? imported : this.asImported;
	}

	/**
	 * Returns null when the line's type has no mapping, the mapping has no path, or the path ends
	 * in a to-many relation. An element already of the target type comes back unchanged.
	 */
	private IElement adaptElement(IElement element) {
		PropertyMapping pm = cm.getPropertyMapping(line.getType());
		if (pm == null || pm.getPath() == null || pm.getPath().isToManyRelationPath()) {
			return null;
		}
		IElement converted = null;
		IOperand path = pm.getPath();
		TypeDefinition td = path.getResultingType();
		if (td == element.getType()) {
			return element;
		}
		if (td.isBaseType()) {
			try {
				PropertyDefinition pd = path.getResultingPropDef();
				if (pd != null) {
					converted = pd.adaptValue(element);
					// Non-empty text that converts only to the date type's default value counts as
					// not convertible.
					if (pd.getType() instanceof DateTypeDefinition && !element.getStringValue().isEmpty() &&
							pd.getType().getDefaultValue().equals(converted)) {
						converted = null;
					}
				} else {
					converted = path.getResultingType().adaptValue(element);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Non-base targets are resolved by reading the text as a path expression (see
			// getTypedElement).
			converted = getTypedElement(element.getStringValue());
		}
		// Dates carry the column's formatter, so they display in the mapping's format.
		if (converted instanceof DateElement) {
			((DateElement) converted).formatter = (DateFormatter) pm.getFormatter();
		}
		return converted;
	}

	private IElement getTypedElement(String txt) {
		// Round brackets become square ones before parsing. Any failure, including an empty
		// evaluation result at get(0), gives null.
		txt = txt.replace('(', '[').replace(')', ']');
		try {
			IOperand path = new Parser(ctx.validationCtx).parseAndTest(txt).getCorrectPath();
			return ((EvaluationResultSegment) Evaluator.evaluateElement(null, path, ctx).get(0)).getElement();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Discards edits: the current value goes back to the converted imported value, with its
	 * display text.
	 */
	public void resetToImportedValue() {
		current = importedProp.get();
		textProp.bypass(getImportedString());
		updateStatus();
	}

	public String getFormattedOriginal() {
		return format(getOriginal());
	}

	private String format(IElement element) {
		String txt = getFormatter().format(element);
		if(txt.length() > MAX_TXT_LENGTH) {
			txt = txt.substring(0, MAX_TXT_LENGTH) + "...";
		}
		return txt;
	}

	/**
	 * Looks in this order: the cached value, a related cell, the cascade element when the line's
	 * base is not connected, and then a fresh evaluation. Once set, the cached value stays for the
	 * life of the cell.
	 */
	public IElement getOriginal() {
		if (original != null) {
			return original;
		}
		if (related != null) {
			return related.getImported();
		}
		if (line.base.isNotConnected() && cascade != null && cascade.getElement() != null) {
			return original = cascade.getElement();
		}
		List<IElement> origs = null;
		if (cascade != null && cascade.isBaseType()) {
			try {
				ImportElementWrapper wrapper = getElementWrapper();
				// Plain property cells evaluate the cascade operand from the owning element. A
				// relation with merge criteria evaluates the whole mapping path from the line's
				// base segment instead.
				if (!isRelation() || !hasMergeCriteria()) {
					if (wrapper != null && wrapper.hasElement()) {
						origs = Evaluator.evaluateElement(wrapper.segment, this.cascade.segment.operand, ctx);
					}
				} else {
					PropertyMapping pm = getPropertyMapping();
					IOperand path = pm != null ? pm.getPath() : null;
					origs = path != null ? Evaluator.evaluateElement(line.base.segment, path, ctx) : Collections.emptyList();
				}
			} catch (EvaluationException e) {
				// Nothing to do
			}
		}
		// An evaluation error leaves origs null, which joins to an empty string element.
		return this.original = getJoinedElement(origs, getFormatter());
	}

	/**
	 * With no elements the result is an empty StringElement, with one element it is that element,
	 * and with several it is a single StringElement holding all of them formatted as text.
	 */
	public static IElement getJoinedElement(List<? extends IElement> elements,
			IEvalResultFormatter formatter) {
		if (elements != null && !elements.isEmpty()) {
			if (elements.size() == 1) {
				return elements.get(0);
			} else {
				return new StringElement(FormatterFactory.formatText(elements, formatter));
			}
		} else {
			return new StringElement("");
		}
	}

	public void resetToOriginalValue() {
		current = getOriginal();
		textProp.bypass(format(current));
		updateStatus();
	}

	/**
	 * Returns the id frozen by fixStatus if there is one; otherwise returns the live state
	 * property, creating the status if needed.
	 */
	public Object getStatusId() {
		if(statusId != null) {
			return statusId;
		} else {
			return getStatus().stateProp;
		}
	}

	/**
	 * Freezes the current state as statusId. Without a live status, a temporary one is built to
	 * compute the state and then dropped, so the cell stays unconnected.
	 */
	public void fixStatus() {
		if(status == null) {
			this.status = new CellStatus(this, ctx);
			updateStatus();
			statusId = this.status.stateProp.get();
			this.status = null;
		} else {
			statusId = this.status.stateProp.get();
		}
	}

	public CellStatus getStatus() {
		if (status == null) {
			status = new CellStatus(this, ctx);
			updateStatus();
		}
		return status;
	}

	/**
	 * After this, updateStatus does nothing until getStatus creates a new status.
	 */
	public void unconnectStatus() {
		status = null;
	}

	public void updateStatus() {
		if (status != null) {
			status.updateStatus();
		}
	}

	/**
	 * For a relation cell whose mapping belongs to its wrapper's merge criterion, the result is
	 * true only if the wrapper differs from the existing elements and the original differs from
	 * the imported value. Other cells compare the original with the current value, but only when
	 * the wrapper is absent or holds an element and the mapping is not check-only.
	 */
	public boolean isNotOriginalValue() {
		ImportElementWrapper wrapper = getElementWrapper();
		if (isRelation() && hasDirectMergeCriteria()) {
			IElement original = getOriginal();
			if ("".equals(original.getStringValue()) && !line.hasElement()) {
				return false;
			} else if (wrapper != null && wrapper.isDifferent(ctx)
					&& !equals(original, getImported())) {
				return true;
			} else {
				return false;
			}
		}
		PropertyMapping pm = getPropertyMapping();
		if ((wrapper == null || wrapper.hasElement()) && (pm == null || !pm.checkOnly)) {
			IElement original = getOriginal();
			return !equals(original, getCurrentConverted());
		} else {
			return false;
		}
	}

	public PropertyMapping getPropertyMapping() {
		return cm.getPropertyMapping(line.getType());
	}

	public boolean hasMergeCriteria() {
		PropertyMapping pm = getPropertyMapping();
		if (pm == null || pm.mergeCriteria.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * True only when the element wrapper's merge criterion lists this cell's own property mapping.
	 */
	public boolean hasDirectMergeCriteria() {
		ImportElementWrapper wrapper = getElementWrapper();
		PropertyMapping pm = getPropertyMapping();
		if (wrapper == null || pm == null || wrapper.mergeCriterion == null
				|| !wrapper.mergeCriterion.propertyMappings.contains(pm)) {
			return false;
		}
		return true;
	}

	/**
	 * A base-typed cascade is a property value, so the element it belongs to is its parent
	 * wrapper.
	 */
	public ImportElementWrapper getElementWrapper() {
		return cascade != null && cascade.isBaseType() ? cascade.parent : cascade;
	}

	public void commitChanges() {
		// An invalid element binding means the cascade element changed since it was last read, so
		// the cell's observers are invalidated too.
		if (cascade != null && !cascade.elementBinding.isValid()) {
			observable.invalidate();
		}
	}

	public boolean isRelation() {
		// The cell counts as reached over a relation when its cascade hangs under a wrapper other
		// than the line's base.
		if(cascade != null && cascade.parent != line.base) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCheckOnly() {
		PropertyMapping pm = getPropertyMapping();
		// A missing mapping also counts as check-only.
		if (pm == null || pm.checkOnly) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTextChanged(EvaluationContext ctx) {
		if (cascade != null && !equals(getOriginal(), getCurrentConverted())) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTextChangedForNew() {
		// Compares against the same column's cell in the line's orig line rather than against the
		// model original.
		if(cascade != null && !equals(line.orig.getCell(cm).getCurrentConverted(), getCurrentConverted())) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasNoOrOtherRelation(EvaluationContext ctx) {
		if (isRelation()) {
			ImportElementWrapper wrapper = getElementWrapper();
			// True for a relation wrapper that has no element while matching elements already
			// exist.
			if (wrapper != null && !wrapper.hasElement() && wrapper.isDifferent(ctx)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two nulls, or a null original with a current value whose getValue is null, count as equal.
	 * Non-base or unknown types use StringUtil.equal. Base types count as equal when the column's
	 * formatter prints both values the same, and a null current value is then never equal.
	 */
	private boolean equals(IElement original, IElement current) {
		Object cValue = current != null ? current.getValue() : null;
		if (original == null && cValue == null) {
			return true;
		}
		TypeDefinition type = cascade != null ? cascade.getOperand().getResultingType() : null;
		if (type == null || !type.isBaseType()) {
			return StringUtil.equal(original, current);
		} else {
			if (original instanceof EvaluationResultSegment) {
				original = ((EvaluationResultSegment) original).getElement();
			}
			if (current != null && equalsFormatted(original, current)) {
				return true;
			}
			return false;
		}
	}

	private boolean equalsFormatted(IElement original, IElement current) {
		IEvalResultFormatter formatter = getFormatter();
		String text1 = formatter.format(original);
		String text2 = formatter.format(current);
		return text1.equals(text2);
	}

	public IEvalResultFormatter getFormatter() {
		PropertyMapping pm = getPropertyMapping();
		// Without a mapping for the line's type, FormatterFactory.DEFAULT is used.
		return pm != null ? pm.getFormatter() : FormatterFactory.DEFAULT;
	}

	@Override
	public String toString() {
		return "Cell: " + (cascade != null ? cascade.toString() : getImportedString());
	}
}
