package de.evbenia.core.ui.presentation;

import de.evbenia.core.commands.JobContext;

import javafx.scene.Node;

/**
 * An area that can become the active one of the workbench (see {@link GeneralUIObservables#activeArea}).
 */
public interface IActivatable {

	Node getNode();

	/**
	 * @return the context of the area's current elements
	 */
	JobContext getContext();
}
