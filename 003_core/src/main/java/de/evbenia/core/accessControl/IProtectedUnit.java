package de.evbenia.core.accessControl;

/**
 * Something that may be guarded by a protector.
 */
public interface IProtectedUnit {

	/**
	 * @return the protector, or null if the unit is not protected.
	 */
	IProtector getProtector();

}
