package de.evbenia.core.commands.elements;

/**
 * A presenter of a view; it is stored in the node properties under IPresenter.class.
 */
public interface IPresenter {
}
