/*
 * Checks that CurrentUserManager publishes the operating-system user name and the admin capability
 * on initialize. It also checks that setAdminForImport makes the administrator role current until
 * the caller sets the former role again.
 */
package de.evbenia.admin.access.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.admin.access.entities.Role;
import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.startup.environment.Environment;

import org.junit.jupiter.api.Test;

class CurrentUserManagerTest {

	@Test
	void importRunsAsAdministratorAndTheFormerRoleReturns() {
		CurrentUserManager mgr = new CurrentUserManager();
		mgr.initialize(new Environment(null));
		assertEquals(System.getProperty("user.name"), AccessControlObservables.userName.get());
		assertTrue(AccessControlObservables.canBeAdmin());

		// A role without admin rights, so adminRole reads false while it is current.
		Role reader = new Role("reader", false);
		mgr.setCurrentRole(reader);
		assertFalse(AccessControlObservables.isAdminRole());
		mgr.setAdminForImport();
		assertTrue(AccessControlObservables.isAdminRole());
		// Restoring is the caller's task: setAdminForImport does not remember the former role.
		mgr.setCurrentRole(reader);
		assertFalse(AccessControlObservables.isAdminRole());
		assertEquals(reader, mgr.getCurrentRole());
	}
}
