package de.evbenia.model.ui;

import de.evbenia.model.metamodel.entities.TypeDefinition;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Observables about navigation rules shared by the whole user interface.
 */
public class GeneralRuleObservables {

	/**
	 * The UI area (rule field, column container ...) the user worked in last; the proposals shown
	 * without an editor follow its base type. Null means no scope.
	 */
	public static final ObjectProperty<IRuleScopeArea> ruleScopeArea = new SimpleObjectProperty<>();

	/**
	 * An area whose rules start at one base type.
	 */
	public interface IRuleScopeArea {
		TypeDefinition getTd();
	}
}
