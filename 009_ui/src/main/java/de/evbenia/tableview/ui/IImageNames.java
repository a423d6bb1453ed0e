package de.evbenia.tableview.ui;

/**
 * Image names and layout constants of the table view.
 */
public interface IImageNames extends de.evbenia.model.ui.IImageNames {
}
