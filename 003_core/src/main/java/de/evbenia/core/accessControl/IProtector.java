package de.evbenia.core.accessControl;

/**
 * The access rights of the current user on a protected unit.
 */
public interface IProtector {

	boolean isReadEnabled();

	boolean isEditEnabled();

}
