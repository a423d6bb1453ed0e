package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A named category of a parametric filter; its selection holds the values chosen for it. The
 * functions filter("name"), condition("name") and input("name") refer to it.
 */
public class FilterCategory {

	public final String name;

	/** The chosen values; empty means no restriction. */
	public final List<IElement> selection = new ArrayList<>();

	public FilterCategory(String name) {
		this.name = name;
	}

	/**
	 * The category named by the first parameter (a text) of a function.
	 * 
	 * @return the category, or null if there is none of this name
	 */
	public static FilterCategory of(ValidationContext ctx, List<IOperand> parameters) {
		ParametricFiltersManager mgr = ctx.getPFilterMgr();
		if (mgr == null || parameters.isEmpty() || !(parameters.get(0) instanceof TextOperand))
			return null;
		String name = String.join("|", ((TextOperand) parameters.get(0)).getTexts());
		for (Object category : mgr.getCategoryNames())
			if (category instanceof FilterCategory && ((FilterCategory) category).name.equals(name))
				return (FilterCategory) category;
		return null;
	}

	/**
	 * True if the element is chosen, or if nothing is chosen.
	 */
	public boolean accepts(IElement e) {
		if (selection.isEmpty())
			return true;
		e = AbstractOperand.unwrap(e);
		for (IElement chosen : selection)
			if (chosen.equals(e) || (e != null && chosen.getStringValue().equals(e.getStringValue())))
				return true;
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
