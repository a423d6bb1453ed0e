package de.evbenia.startup;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.license.ILicenseManager;
import de.evbenia.core.license.RestartException;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.license.LicenseManager;
import de.evbenia.startup.persistence.jobs.RequireLicenseJob;
import de.evbenia.startup.persistence.jobs.RequireLicenseJob.LicenseContext;
import de.evbenia.startup.persistence.policies.RepositoryPolicy;
import de.evbenia.startup.persistence.process.RepositoriesManager;

import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Checks the licence, then offers the repositories and opens the one selected.
 */
public class StartUpManager {

	/**
	 * The contributed service that starts the manager in the background.
	 */
	public static class Service implements Callable<Void> {
		@Override
		public Void call() throws RestartException {
			getDefault().start();
			return null;
		}
	}

	private static StartUpManager singleton;

	public ILicenseManager lm = new LicenseManager();
	/** The opened repository, null while there is none. */
	public final ObjectProperty<Environment> environment = new SimpleObjectProperty<>();
	/** Set once the licence is checked. */
	public final ObjectProperty<RepositoriesManager> repositoriesMgr = new SimpleObjectProperty<>();

	private StartUpManager() {}

	public static synchronized StartUpManager getDefault() {
		if (singleton == null)
			singleton = new StartUpManager();
		return singleton;
	}

	public Environment getEnv() {
		return environment.get();
	}

	/**
	 * Without a licence the user is asked for one.
	 */
	private void start() throws RestartException {
		lm.start();
		if (AccessControlObservables.license.get() == null) {
			LicenseContext ctx = new LicenseContext(lm);
			RequireLicenseJob.COMMAND.execute(ctx);
			if (ctx.ex != null)
				Logger.showError(this, ctx.ex.getI18nMessage(), ctx.ex);
		}
		repositoriesMgr.set(new RepositoriesManager());
	}

	/**
	 * Opens (or creates) the repository with the components provided as services: all are
	 * registered by id first, then initialized, then started, in ascending priority.
	 */
	public synchronized void selectRepository(String name, boolean isNew) {
		try {
			repositoriesMgr.get().open(name, isNew);
			Environment env = new Environment(new RepositoryPolicy(name));
			List<IApplicationComponent> components = ServiceLoader.load(IApplicationComponent.class).stream()
					.map(ServiceLoader.Provider::get)
					.sorted(Comparator.comparingDouble(IApplicationComponent::getPriorityLevel))
					.collect(Collectors.toList());
			components.forEach(c -> env.components.put(c.getId(), c));
			components.forEach(c -> c.initialize(env));
			for (IApplicationComponent c : components)
				c.start();
			environment.set(env);
		} catch (Exception e) {
			Logger.showError(this, new I18NMessage(I18NKeys.cannotOpenRepository, name), e);
		}
	}
}
