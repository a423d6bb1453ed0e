package de.evbenia.importing.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.importing.ui.control.ImportController;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Set a scheme file to import.
 * This job is not associated a direct graphical command but allows to be bound directly.
 * It is not executed in the calling thread.
 *
 */
public class SetSchemeFileJob extends Job {
	
	public SetSchemeFileJob() {
		// Runs off the calling thread.
		sameThread = false;
	}
	
	public static final CommandType COMMAND = new CommandType(SetSchemeFileJob.class);
	
	public static final String SCHEME = ".importScheme";
	
	@Override
	public synchronized void execute(JobContext ctx) {
		ImportController controller = (ImportController) PropertyUtil.findPropertyValue(ctx.anchor, ImportController.class);
		List<Object> list = ctx.getElements();
		// An empty element list leaves prim null, so no branch matches and nothing is loaded.
		Object prim = list.isEmpty()?null:list.get(0);
		ImportScheme scheme = null;
		if(prim instanceof ImportScheme) {
			scheme = (ImportScheme) prim;
			// A fresh ImportScheme is built from the given scheme's file; the passed instance
			// itself is not handed to the controller.
			scheme = new ImportScheme(scheme.file);
		} else if(prim instanceof File) {
			scheme = new ImportScheme((File) prim);
		} else if(prim instanceof String) {
			// the first entry ending with the scheme extension is taken
			String[] parts = ((String)prim).split(StringUtil.CRLF);
			// The text is split into CRLF-separated lines; the first line ending in
			// ".importScheme" is used and the rest are ignored.
			for(int i = 0; i < parts.length; i++) {
				if(parts[i].endsWith(SCHEME)) {
					if(parts[i].startsWith("file:/")) {
						// The URI is turned into a local path, for example "file:/C:/a.importScheme" becomes "C:\a.importScheme".
						try {
							parts[i] = new File(new URI(parts[i])).getPath();
						} catch (URISyntaxException | IllegalArgumentException e) {
							parts[i]=parts[i].substring("file:/".length());
						}
					}
					scheme = new ImportScheme(new File(parts[i]));
					break;
				}
			}
		}
		// Without a matching element the controller's current scheme stays untouched.
		if(scheme != null) {
			controller.setSchemeAndLoad(scheme);
		}
	}
}
