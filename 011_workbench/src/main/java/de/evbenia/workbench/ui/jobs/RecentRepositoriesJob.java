/*
 * Supplies menu entries for recently used repositories. The entry provider creates a
 * RecentRepositoryController and binds its reverseList to the menu entries through ListBinding,
 * with one RepEntry per Repository. Each entry's label follows the repository's display name, and
 * choosing an entry runs SelectRepositoryJob with that repository as context.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ExistenceCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.menu.control.EnabledMenuEntry;
import de.evbenia.core.ui.menu.control.IEntryProvider;
import de.evbenia.core.utils.TwoParamFunction;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.workbench.ui.control.RecentRepositoryController;

import java.util.function.Function;

import javafx.beans.value.ObservableValue;

public class RecentRepositoriesJob extends Job {

	public static final CommandType COMMAND = new ExistenceCommandType(RecentRepositoriesJob.class,()-> StartUpManager.getDefault().environment, false, true);
	
	static class RepEntry extends EnabledMenuEntry {
		Repository rep;
		
		public RepEntry(Repository rep) {
			super(null);
			this.rep=rep;
			
			// The label stays bound to displayName, so renaming a repository updates the menu
			// text.
			label().bind((ObservableValue) rep.displayName);
		}
		
		@Override
		public void execute() {
			SelectRepositoryJob.COMMAND.execute(new JobContext(rep));
		}
	}
	
	public static final IEntryProvider entryProvider = new IEntryProvider.Stub<RepEntry>() {	
		
		private Function<Repository, RepEntry> factory;
		// Pairs a repository with its entry by identity (==), not equals, so only the same
		// Repository instance matches an existing entry.
		private TwoParamFunction<Repository, RepEntry, Boolean> mapper = (r,e)->r==e.rep;
		
		@Override
		public void initialize() {

			// Each initialize call builds and initializes its own controller before binding.
			RecentRepositoryController controller = new RecentRepositoryController();
			controller.initialize();
			
			ListBinding.bind(controller.reverseList,entries,getFactory(), mapper);
		}
		
		private Function<Repository, RepEntry> getFactory() {
			// The factory is built on first use and then reused for every later binding.
			if(factory==null)
				factory = rep-> new RepEntry(rep);
			
			return factory;
		}
	};
}
