package de.evbenia.core.ui.jobs;

import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;

import java.io.File;

import javafx.scene.Node;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Job to let the user choose a file and run a command with it: the chosen file is the primary
 * element of the command's context. Nothing runs if the user cancels.
 * <p>
 * The chooser is described by params: <code>open</code> or <code>save</code>, then optional
 * extension filters (e.g. <code>*.xml</code>) and a proposed file name, separated by '|'. The
 * command "openFileDialog" names the command to run in front, e.g.
 * <code>openFileDialog(setOfflineLicenseFile|open|*.license)</code>.
 */
public class OpenFileDialogJob extends Job {

	/**
	 * Enabled as the command to run.
	 */
	public static final CommandType COMMAND = new CommandType(OpenFileDialogJob.class) {
		@Override
		public void initializeContext(JobContext ctx) {
			getTarget(ctx.params).initializeContext(ctx);
		}
	};

	/**
	 * Command type of a job that needs a file: executing it asks for the file first.
	 */
	public static class FileCommandType extends CommandType {

		public FileCommandType(Class<? extends Job> clazz) {
			super(clazz);
		}

		/**
		 * Prepares the context (e.g. the params) before the chooser opens.
		 * 
		 * @return false to do nothing
		 */
		public boolean prepareContext(JobContext ctx) {
			return true;
		}

		@Override
		public Job execute(JobContext ctx) {
			JobContext context = ctx != null ? ctx : new JobContext(null);
			if (prepareContext(context)) {
				File file = chooseFile(context.anchor, context.params);
				if (file != null) {
					return super.execute(getFileContext(context, file));
				}
			}
			return null;
		}
	}

	@Override
	public void execute(JobContext ctx) {
		int separator = ctx.params.indexOf('|');
		File file = chooseFile(ctx.anchor, ctx.params.substring(separator + 1));
		if (file != null) {
			getTarget(ctx.params).execute(getFileContext(ctx, file));
		}
	}

	private static CommandType getTarget(String params) {
		return CommandManager.getDefault().getCommandFor(params.split("\\|")[0]);
	}

	private static JobContext getFileContext(JobContext ctx, File file) {
		JobContext fileCtx = new JobContext(file);
		fileCtx.anchor = ctx.anchor;
		fileCtx.params = ctx.params;
		fileCtx.elementProvider = ctx.elementProvider;
		return fileCtx;
	}

	/**
	 * Shows the chooser on the FX thread and waits for it.
	 * 
	 * @return the chosen file, or null
	 */
	private static File chooseFile(Node anchor, String params) {
		String[] parts = params != null ? params.split("\\|") : new String[] { "open" };
		FileChooser chooser = new FileChooser();
		for (int i = 1; i < parts.length; i++) {
			if (parts[i].startsWith("*")) {
				chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(parts[i], parts[i]));
			} else {
				File proposed = new File(parts[i]);
				if (proposed.getParentFile() != null && proposed.getParentFile().isDirectory()) {
					chooser.setInitialDirectory(proposed.getParentFile());
				}
				chooser.setInitialFileName(proposed.getName());
			}
		}
		File[] file = new File[1];
		FXRunner.run(() -> {
			Window owner = anchor != null && anchor.getScene() != null ? anchor.getScene().getWindow() : null;
			file[0] = "save".equals(parts[0]) ? chooser.showSaveDialog(owner) : chooser.showOpenDialog(owner);
		});
		return file[0];
	}
}
