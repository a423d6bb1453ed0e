package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.IconPresenter;
import de.evbenia.core.ui.menu.control.MenuEntry;

import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.HBox;

/**
 * Adds a column of buttons to a table: each row gets one button per contributed entry, running the
 * entry's command for the row's element.
 */
public class ButtonSupport {

	private static final ButtonSupport instance = new ButtonSupport();

	private ButtonSupport() {
	}

	public static ButtonSupport getDefault() {
		return instance;
	}

	/**
	 * Adds the button column to the table of the row, once per table.
	 */
	public <R> void addButtonColumn(TableView<R> table, TableRow<R> row, List<EntryContribution> contribs) {
		if (table.getProperties().putIfAbsent(ButtonSupport.class, contribs) == null) {
			TableColumn<R, R> column = new TableColumn<>();
			column.getStyleClass().add("button-column");
			column.setSortable(false);
			column.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
			column.setCellFactory(c -> new TableCell<>() {
				private final HBox buttons = createButtons(contribs);

				@Override
				protected void updateItem(R item, boolean empty) {
					super.updateItem(item, empty);
					setGraphic(connect(buttons, empty ? null : item));
				}
			});
			// the columns must not change while the table lays out its rows
			FXRunner.runLater(() -> table.getColumns().add(column));
		}
	}

	/**
	 * Adds the button column to the tree table of the row, once per tree table.
	 */
	public <R> void addButtonColumn(TreeTableView<R> table, TreeTableRow<R> row, List<EntryContribution> contribs) {
		if (table.getProperties().putIfAbsent(ButtonSupport.class, contribs) == null) {
			TreeTableColumn<R, R> column = new TreeTableColumn<>();
			column.getStyleClass().add("button-column");
			column.setSortable(false);
			column.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getValue()));
			column.setCellFactory(c -> new TreeTableCell<>() {
				private final HBox buttons = createButtons(contribs);

				@Override
				protected void updateItem(R item, boolean empty) {
					super.updateItem(item, empty);
					setGraphic(connect(buttons, empty ? null : item));
				}
			});
			FXRunner.runLater(() -> table.getColumns().add(column));
		}
	}

	private static HBox createButtons(List<EntryContribution> contribs) {
		HBox buttons = new HBox();
		buttons.getStyleClass().add("row-buttons");
		for (MenuEntry entry : ContributionAdapter.getMenuEntries(contribs)) {
			buttons.getChildren().add(new IconPresenter(entry).getNode());
		}
		return buttons;
	}

	/**
	 * The buttons now stand for the element: their entries get contexts on it.
	 * 
	 * @return the buttons, or null without element
	 */
	private static Node connect(HBox buttons, Object element) {
		if (element == null) {
			return null;
		}
		buttons.getProperties().put(DynamicJobContext.ELEMENT_KEY, element);
		for (Node button : buttons.getChildren()) {
			MenuEntry entry = (MenuEntry) button.getProperties().get(MenuEntry.class);
			entry.setContext(JobContextProvider.createContext(entry, button));
		}
		return buttons;
	}
}
