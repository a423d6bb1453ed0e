package de.evbenia.core.ui.jobs;

import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

/**
 * Dialog contributed by the test contributions (window "TestDialog"), one instance at a time.
 */
public class TestDialog extends WorkbenchWindow {

	public static boolean isSingle = true;
}
