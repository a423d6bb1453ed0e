/*
 * Keeps reverseList as a reversed copy of the recent repositories of the current
 * RepositoriesManager. initialize() listens to StartUpManager's repositoriesMgr property. Whenever
 * a non-null manager is present, it attaches a listener to that manager's recent list, and the
 * listener rewrites reverseList.
 */
package de.evbenia.workbench.ui.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.startup.persistence.process.RepositoriesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Offers the recently opened repositories, the most recent first. The list follows the
 * repositories manager, which may be set only after initialize().
 */
public class RecentRepositoryController {

	public final ObservableList<Repository> reverseList = FXCollections.observableArrayList();

	public void initialize() {
		ObjectProperty<RepositoriesManager> mgr = StartUpManager.getDefault().repositoriesMgr;
		// Reacts to the manager property; while it is null, no list listener is attached.
		BindUtils.addAndRunListener(mgr, (InvalidationListener) o -> {
			RepositoriesManager current = mgr.get();
			if (current != null)
				BindUtils.addAndRunListener(current.recentRepositories, (InvalidationListener) l -> update(current.recentRepositories));
		});
	}

	/**
	 * Copies the list before reversing it, so the manager's own list keeps its order; for example,
	 * recent [a, b] becomes [b, a].
	 */
	private void update(List<Repository> recent) {
		List<Repository> reversed = new ArrayList<>(recent);
		Collections.reverse(reversed);
		// setAll replaces the whole content in a single change.
		reverseList.setAll(reversed);
	}
}
