/*
 * Shows an alignment popup next to the triggering node and, once the popup closes, applies the
 * chosen alignment index to every column in the job context. Each column whose alignment actually
 * changes is stored with its previous index. The job is committed only if at least one column
 * changed. Undo restores each stored index, and redo reapplies the single selected index to the
 * same columns.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.menu.view.ContextIconMenu;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.view.CellAlignmentPopup;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.stage.Window;

/**
 * Sets the text alignment of all selected columns.
 *
 */
public class AlignCellTextJob extends Transaction {

	/**
	 * The command is offered only when the primary element is a column; the editability check on
	 * the context runs first.
	 */
	public static final CommandType COMMAND = new ListeningCommandType(AlignCellTextJob.class, (o, prim) -> {	
		JobContext ctx = (JobContext) o;	
		ConfigViewJobSupport.checkEditable(ctx);	
		return prim instanceof ColumnFacade;	
	});	
	
		
	Map<ColumnFacade, Integer> columns = new HashMap<>();
	
	private int selected;
	
	public AlignCellTextJob() {}
	
	@Override
	public synchronized void execute(JobContext ctx) {

		Node ownerNode = ctx.anchor;
		CellAlignmentPopup popup = new CellAlignmentPopup();
		Window window = ownerNode.getScene().getWindow();
		
		// Screen bounds are taken from the clicked node before the anchor may be swapped for the
		// menu owner, so the popup is still placed at the clicked node.
		Bounds bounds = ownerNode.localToScreen(ownerNode.getBoundsInLocal());
		//within a context icon menu, the menu's owner node serves as anchor for the popup
		if(window instanceof ContextIconMenu) {
			
			ownerNode = ((ContextIconMenu)window).getOwnerNode();
		}
		popup.show(ownerNode, (ColumnFacade)ctx.getPrimaryElement(), bounds);
				
		// Nothing is applied until the popup hides; the selected index is read at that point and
		// kept for redo.
		popup.setOnHide(e -> {
			selected = popup.getSelectedIndex();
			ColumnFacade facade = null;
			
			for(Object o : ctx.getElements()) {
				
				if(o instanceof ColumnFacade) {
					
					ColumnFacade facade0 = (ColumnFacade) o;
					int old = facade0.getAlignmentIndex();
					// Only columns for which setAlignmentIndex reports a change are recorded, so
					// undo leaves unchanged columns alone.
					if(facade0.setAlignmentIndex(selected)) {
						
						columns.put(facade0, old);
						facade = facade0;
					}
				}
			}		
			if(facade != null) {
				
				// The transaction is registered once, through the last column that changed.
				facade.getUndoManager().addAndCommitTransaction(this);
			}
		});	
	}

	@Override
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.columnAlignmentChanged;
	}

	@Override
	public void undo() {
	
		for(Map.Entry<ColumnFacade, Integer> e : columns.entrySet()) {
			
			e.getKey().setAlignmentIndex(e.getValue());
		}
	}

	@Override
	public void redo() {

		for(Map.Entry<ColumnFacade, Integer> e : columns.entrySet()) {
			
			e.getKey().setAlignmentIndex(selected);
		}
	}

}
