/*
 * Installs JavaFX drag-and-drop handlers on nodes. addDragSupport makes a node a drag source whose
 * content comes from a DragSupplier, and addDropSupport makes a node a drop target that passes
 * dropped content to a DropConsumer. Data types are given as comma-separated strings and matched
 * against the dragboard's formats. For custom formats the dragboard carries only the source's hash
 * code, and the static field current links source and target, so a drop asks the source's supplier
 * for the real content. Plain text, and drags from outside the application, go through the
 * dragboard directly.
 */
package de.evbenia.core.ui.jobsupport;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

public class DNDSupport {

	/**
	 * Set when a drag with custom formats starts, and reset after any drop that passes accept()
	 * and when that drag ends.
	 */
	private static DNDSupport current;
	
	/**
	 * client is the node that receives the handlers. On a drop, ref is passed to the supplier as
	 * the target's ref and to the consumer as the source's ref.
	 */
	private Node client;
	private Set<DataFormat> dfs;
	private DragSupplier supplier;
	private Object ref;
	/**
	 * Only the first predicate passed to the varargs factories is kept. Its boolean argument is
	 * true at drag start, enter and exit, and false on drag over and drop.
	 */
	private DropContext.AllowedPredicate<Object> allowed;
	private Consumer<DragEvent> done;
	private DropConsumer consumer;
	public Consumer<DragEvent> onDragOver;

	/**
	 * Set by accept as a side effect and read by the drop handler right after.
	 */
	private DataFormat acceptedDataFormat;

	public static void addDragSupport(Node client, String dataTypes,
			DragSupplier supplier, Object ref, DropContext.AllowedPredicate<Object> ... allowed) {
		addDragSupport(client, dataTypes, supplier, ref, null, allowed);
	}
	
	/**
	 * Does nothing if client, supplier or the data type string is missing, or if client already
	 * has a drag-detected handler, so a node gets at most one drag support.
	 */
	public static void addDragSupport(Node client, String dataTypes,
			DragSupplier supplier, Object ref,
			Consumer<DragEvent> done, DropContext.AllowedPredicate<Object> ... allowed) {
		if (client == null || supplier == null
				|| dataTypes == null || dataTypes.isEmpty()
				|| client.getOnDragDetected() != null)
			return;

		DNDSupport support = new DNDSupport();
		support.client = client;
		support.supplier = supplier;
		support.ref = ref;
		support.allowed = allowed.length > 0 ? allowed[0] : null;

		String[] dtypes = dataTypes.split(",");
		for (int i = 0; i < dtypes.length; i++) {
			String dtype = dtypes[i].trim();
			if (!dtype.isEmpty()) {
				// Registered MIME formats are reused. JavaFX rejects a second DataFormat with an
				// existing identifier, so a new one is created only when the lookup finds none.
				DataFormat df = DataFormat.lookupMimeType(dtype);
				if (df == null) {
					df = new DataFormat(dtype);					
				}
				
				support.addDataFormat(df);
			}
		}
		
		if (done != null) {
			support.done = done;
		}
		
		support.initForDrag();
	}

	private void initForDrag() {
		client.setOnDragDetected(event -> {
			// The supplier is called with a null ref and identifier. The drag starts only if it
			// returns content that the predicate accepts.
			Object content = supplier.get(null, null);
			if (content != null
					&& (allowed == null || allowed.test(content, true))) {
				Dragboard db = client.startDragAndDrop(TransferMode.ANY);

				ClipboardContent cb = new ClipboardContent();
				// With no formats, or only plain text, the content's string form travels on the
				// dragboard itself.
				if (dfs == null || dfs.isEmpty()
						|| (dfs.size() == 1 && dfs.contains(DataFormat.PLAIN_TEXT))) {
					// no custom data type fallback to string
					cb.putString(content.toString());
				} else {
					// For custom formats, current marks this source so that a drop in the same
					// application can fetch the content from its supplier, matched by the hash
					// code stored under each format.
					current = this;
					
					/* put the drag support on clip board */
					Integer hash = current.hashCode();
					for (DataFormat df : dfs) {
						cb.put(df, hash);
					}
				}

				WritableImage image = client.snapshot(
						new SnapshotParameters(), null);
				db.setDragView(image);
				db.setContent(cb);

				event.consume();
			}
		});

		// Added with addEventHandler, so it still runs alongside the optional done handler set
		// below.
		client.addEventHandler(DragEvent.DRAG_DONE, event -> {
			if (current == this)
				current = null;
		});

		if (done != null) {
			client.setOnDragDone(event -> {
				done.accept(event);
				event.consume();
			});
		}
	}

	/**
	 * Returns null and installs nothing if client or consumer is missing, or if client already has
	 * a drag-over handler. With no dataTypes, only plain text is accepted.
	 */
	public static DNDSupport addDropSupport(Node client, Object ref,
			String dataTypes, DropConsumer consumer,
			DropContext.AllowedPredicate<Object> ... allowed) {
		if (client == null || consumer == null
				|| client.getOnDragOver() != null)
			return null;
		
		DNDSupport support = new DNDSupport();
		support.client = client;
		support.ref = ref;
		support.consumer = consumer;
		support.allowed = allowed.length > 0 ? allowed[0] : null;

		if (dataTypes != null) {
			String[] dtypes = dataTypes.split(",");
			for (int i = 0; i < dtypes.length; i++) {
				String type = dtypes[i].trim();
				if (!type.isEmpty()) {
					DataFormat df = getDataFormat(type);
					support.addDataFormat(df);
				}
			}
		} else {
			support.addDataFormat(DataFormat.PLAIN_TEXT);
		}
		
		support.initForDrop();
		
		return support;
	}

	public static DataFormat getDataFormat(String type) {
		DataFormat df = DataFormat.lookupMimeType(type);
		if (df == null) {
			df = new DataFormat(type);
		}
		return df;
	}
	
	private void initForDrop() {
		client.setOnDragOver(event -> {
			// Drags that start from this same node are ignored.
			if (event.getGestureSource() != client
					&& (allowed == null || allowed.test(null, false))
					&& accept(event)) {
				event.acceptTransferModes(TransferMode.ANY);
				if (onDragOver != null)
					onDragOver.accept(event);
				event.consume();
			}
		});

		client.setOnDragDropped(event -> {
			// accept runs first, so acceptedDataFormat reflects this drop's dragboard.
			boolean success = accept(event) && (allowed == null || allowed.test(null, false));

			if (success) {
				Dragboard db = event.getDragboard();
				DropContext content = null;

				if (acceptedDataFormat == DataFormat.PLAIN_TEXT) {
					content = new DropContext(db.getString());
				} else if (acceptedDataFormat != null) {
					// A non-null current marks a custom-format drag from this application. Its
					// content is fetched only when the stored hash matches; otherwise content
					// stays null and nothing is delivered.
					if (current != null) {
						// drag started by a local DNDSupport
						Object hash = db.getContent(acceptedDataFormat);
						if (hash.equals(current.hashCode())) {
							content = current.supplier.get(ref,
									acceptedDataFormat.getIdentifiers().iterator().next());
						}
					} else {
						// data type from outside platform
						content = new DropContext(db
								.getContent(acceptedDataFormat));
					}
				}
				
				// COPY sets copy and LINK sets replace; any other mode leaves both false. The
				// consumer receives the source's ref for local drags and null otherwise.
				if (content != null) {			
					content.anchor = client;
					content.copy = event.getAcceptedTransferMode() == TransferMode.COPY;
					content.replace = event.getAcceptedTransferMode() == TransferMode.LINK;
					consumer.accept(current != null ? current.ref : null, content);
					event.consume();
					
					// The drop is reported as completed only when content was delivered.
					event.setDropCompleted(success);
				}
				
				current = null;
			}
		});
	}
	
	/**
	 * Lets other handlers read local drag content. Returns the source supplier's result, called
	 * with a null ref, when df holds the current source's hash, and null otherwise.
	 */
	public static DropContext getContent(Dragboard db, DataFormat df) {
		Object hash = db.getContent(df);
		if (current != null && hash != null && hash.equals(current.hashCode())) {
			return current.supplier.get(null, df.getIdentifiers().iterator().next());
		}
		return null;
	}
	
	public void setDragOver(Consumer<DragEvent> onDragOver) {
		this.onDragOver = onDragOver;
	}

	public void setDragEnter(Consumer<DragEvent> onDragEntered) {
		// Passing null removes the drag-entered handler. Otherwise the callback runs only for
		// acceptable drags from other nodes.
		client.setOnDragEntered(onDragEntered == null ? null : event -> {
			if (event.getGestureSource() != client
					&& (allowed == null || allowed.test(null, true))
					&& accept(event)) {
				onDragEntered.accept(event);
				event.consume();
			}
		});
	}

	public void setDragExit(Consumer<DragEvent> onDragExit) {
		// Unlike enter, exit checks neither the source nor the formats, only the predicate.
		client.setOnDragExited(onDragExit == null ? null : event -> {
			if (allowed == null || allowed.test(null, true)) {
				onDragExit.accept(event);
				event.consume();
			}
		});
	}

	private void addDataFormat(DataFormat df) {
		if (dfs == null) {
			dfs = new HashSet<>();
		}
		dfs.add(df);
	}

	/**
	 * Picks the first dragboard format, in that set's iteration order, that this support also
	 * lists. Returns false when none match or no formats were added.
	 */
	private boolean accept(DragEvent event) {
		Dragboard db = event.getDragboard();
		Set<DataFormat> types = db.getContentTypes();
		
		for (DataFormat type : types) {
			if (dfs != null && dfs.contains(type)) {
				acceptedDataFormat = type;
				return true;
			}
		}
		return false;
	}

	/**
	 * Called with nulls when a drag starts. On a local drop it gets the drop target's ref and the
	 * first identifier of the matched format.
	 */
	@FunctionalInterface
	public interface DragSupplier {
		public DropContext get(Object ref, String identifier);
	}

	/**
	 * ref is the drag source's ref for local drags and null for others.
	 */
	@FunctionalInterface
	public interface DropConsumer {
		public void accept(Object ref, DropContext content);
	}

}
