/*
 * Runs the workbench as a startup service: the listeners hooked in the constructor, plus the ones
 * added in start, keep the main window title in sync with the license, user name, repository and
 * session state. The start method collects I18N messages, creates the UserInterface, opens the
 * main window and then starts contributed services on a separate thread. When a contribution error
 * listener fires, the window is closed, and stop afterwards returns the exit code recorded by that
 * listener.
 */
package de.evbenia.workbench;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoService;
import de.evbenia.runtime.IStartupService;
import de.evbenia.runtime.Main;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.LanguageHandler;
import de.evbenia.startup.persistence.process.RepositoriesManager;
import de.evbenia.workbench.ui.UserInterface;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;

/**
 * Currently, this is a singleton.
 *
 */
public class Application implements IStartupService {

	/**
	 * Created on the first call to getDefault; provider hands out the same instance.
	 */
	private static Application singleton;
	public String[] args; // main parameters

	private UserInterface ui;

	private String repositoryName = "";
	private II18nMsg userRepresentation;
	/**
	 * Value returned by stop; it stays 0 unless the contribution error listener reports a restart,
	 * which sets Main.EXIT_RESTART.
	 */
	private int exitCode = 0;

	private Application() {
		// Runs before start, so args and ui are still null here; the listeners below guard against
		// both.
		hookListeners();
	}
	
	public static Application getDefault() {
		if (singleton == null) {
			singleton=new Application();
		}
		return singleton;
	}
	
	public static IStartupService provider() {
		return getDefault();
	}
	
	public UserInterface getUserInterface() {
		return ui;
	}
	
	@Override
	public double getPriorityLevel() {
		return 99.0;
	}

	@Override
	public boolean start(String[] args) {
		this.args=args;

		ContributionManager cMgr = ContributionManager.getDefault();
		// On a contribution error the main window is closed; a restart flag also changes the exit
		// code stop will report.
		cMgr.addErrorListener(restart->{
			if(restart)
				exitCode = Main.EXIT_RESTART;
			
			if(ui!=null)
				ui.closeMainWindow();
		});
		
		LanguageHandler.getDefault().collectI18NMessages();
		ui = new UserInterface();
		
		// A non-null environment shows its policy name, while a null one resets the name to "" and
		// the title falls back to the product-only form.
		StartUpManager.getDefault().environment.addListener((ChangeListener) (observable, oldValue, newValue) -> {
			Environment env = (Environment)newValue;
			setRepositoryName(env!=null?env.policy.getName():"");
		});
		
		try {
			ui.openMainWindow();
			// Earlier title updates returned early because ui was null, so the title is first set
			// once the window is open.
			adaptWorkbenchTitle();
		} catch (Exception e) {
			cMgr.emergencyClose(e);
			return false;
		}
		
		// start returns true without waiting for the services to come up.
		ExecutionEngine.runInNewThread(()->ContributionManager.getDefault().startServices(false));
		
		return true;
	}
	
	@Override
	public int stop() {
		return exitCode;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
		adaptWorkbenchTitle();
	}
	
	public void setUserRepresentation(II18nMsg userRepresentation) {
		this.userRepresentation = userRepresentation;
		adaptWorkbenchTitle();
	}
	
	public void setAdditionalInfo(II18nMsg key) {
		if (ui!=null)
			ui.additionalInfo=key;
		adaptWorkbenchTitle();
	}
	
	private void adaptWorkbenchTitle() {
		if (ui==null)
			return;
		ILicenseInfo licenseInfo = (ILicenseInfo) AccessControlObservables.license.get();
		// Without a license object the product name is empty.
		String productName = licenseInfo!=null?licenseInfo.getProductName():"";
		
		I18NMessage msg = null;
		// An empty repository name selects mainWindowEmpty with only the product name; otherwise
		// the repository name, user representation (null until a user name has been seen) and
		// product name fill mainWindowWithRepos.
		if (repositoryName.isEmpty()) {
			msg=new I18NMessage(I18NKeys.mainWindowEmpty,productName);
		} else {
			msg=new I18NMessage(I18NKeys.mainWindowWithRepos, repositoryName,userRepresentation, productName);
		}
		ui.setMainWindowTitle(msg);
	}
	

	
	private void hookListeners() {
		AccessControlObservables.license.addListener((InvalidationListener) o->adaptWorkbenchTitle());
		
		AccessControlObservables.userName.addListener((ChangeListener)(observable,oldValue,newValue)->{
			final String adapted = (String) newValue;
			// A null user name is ignored, so the previous representation stays in the title.
			if(adapted!=null) {
				setUserRepresentation(new I18NMessage(I18NKeys.userRepresentation,adapted));
			}
		});
		
		ObjectProperty<RepositoriesManager> mgr = StartUpManager.getDefault().repositoriesMgr;
		// Opens the repository named by args[0] once a RepositoriesManager is present, e.g. args
		// {"demo","new"} gives selectRepository("demo", true) and {"demo"} gives
		// selectRepository("demo", false).
		BindUtils.addAndRunListener(mgr, (InvalidationListener) o->{
			if(mgr.get()!=null&&args!=null&&args.length>0) {
				final boolean isNew = args.length>1&&"new".equals(args[1]);
				StartUpManager.getDefault().selectRepository(args[0],isNew);
			}
		});
		
		UndoService.getDefault().canSaveProperty().addListener((observable,oldValue,newValue)->{
			Boolean canSave = newValue;
			// Only a change to false sets the read-only info; a later change back to true leaves
			// it in place.
			if(!canSave) {
				setAdditionalInfo(I18NKeys.readOnlySession);
			}
		});
	}
	

	
}
