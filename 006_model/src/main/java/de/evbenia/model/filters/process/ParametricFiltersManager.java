package de.evbenia.model.filters.process;

import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the filter categories of the repository, which the parametric functions of the rules
 * (filter, condition, input) name.
 */
public class ParametricFiltersManager implements IApplicationComponent {

	public final List<FilterCategory> categories = new ArrayList<>();

	@Override
	public String getId() {
		return "ParametricFiltersManager";
	}

	@Override
	public double getPriorityLevel() {
		return 3.5;
	}

	@Override
	public void initialize(Environment env) {
		categories.clear();
	}

	@Override
	public void start() {
		// nothing needed here
	}

	@Override
	public void dispose() {
		categories.clear();
	}

	/**
	 * @return The categories ({@link FilterCategory}), sorted by name.
	 */
	public Object[] getCategoryNames() {
		return categories.stream().sorted(Comparator.comparing(c -> c.name)).toArray();
	}
}
