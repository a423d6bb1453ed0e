package de.evbenia.core.contributions;

/**
 * A window (by the file name of its FXML) and how it opens.
 */
public class WindowContribution {

	public String id;
	/** "utility", "undecorated", "transparent" or "popup". */
	public String type;
	public String titleKey;
	/** Id of the node that moves an undecorated window. */
	public String mover;
	/** Id of the presenter contribution. */
	public String presenter;
	/** "top-left", "top-right", "bottom-left" or "bottom-right", optionally followed by " outside". */
	public String position;
	public String dependsOn;
	public boolean modal;
	public boolean resize;
	public boolean notCentering;
}
