package de.evbenia.admin.access.process;

import de.evbenia.admin.access.entities.Role;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;

/**
 * Knows the current user and the role he acts in, and publishes both in the
 * {@link AccessControlObservables}. The user is the one logged in to the operating system; he owns
 * his local repositories and is therefore their administrator.
 */
public class CurrentUserManager implements IApplicationComponent {

	public static final Role ADMINISTRATOR = new Role("administrator", true);

	private Role currentRole;

	@Override
	public String getId() {
		return "CurrentUserManager";
	}

	@Override
	public double getPriorityLevel() {
		return 1.0;
	}

	@Override
	public void initialize(Environment env) {
		AccessControlObservables.userName.set(System.getProperty("user.name"));
		AccessControlObservables.isAdministrator.set(true);
		setCurrentRole(ADMINISTRATOR);
	}

	@Override
	public void start() {
		// nothing needed here
	}

	@Override
	public void dispose() {
		AccessControlObservables.userName.set(null);
		AccessControlObservables.isAdministrator.set(false);
		setCurrentRole(null);
	}

	public Role getCurrentRole() {
		return currentRole;
	}

	public void setCurrentRole(Role role) {
		currentRole = role;
		AccessControlObservables.adminRole.set(role != null && role.admin);
	}

	/**
	 * Lets the user act as administrator while an import is merged into the model; the caller
	 * restores the former role with {@link #setCurrentRole(Role)}.
	 */
	public void setAdminForImport() {
		setCurrentRole(ADMINISTRATOR);
	}
}
