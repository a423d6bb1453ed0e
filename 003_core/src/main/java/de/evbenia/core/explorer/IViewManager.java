package de.evbenia.core.explorer;

/**
 * Manages the view descriptions of one kind.
 */
public interface IViewManager<V extends IViewDescription> {

}
