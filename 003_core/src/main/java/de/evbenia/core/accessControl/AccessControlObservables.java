package de.evbenia.core.accessControl;

import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.ChangeTrigger;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The licence and the rights of the current user, as observables for the features they gate.
 */
public class AccessControlObservables {

	/** The valid licence, null while there is none. */
	public static final ObjectProperty<ILicenseInfo> license = new SimpleObjectProperty<>();
	/** True with a licence that is not the limited express edition. */
	public static final BooleanBinding regularLicense = Bindings.createBooleanBinding(
			() -> license.get() != null && !license.get().isExpressEdition(), license);
	/** Progress text of a running licence action, null when none runs. */
	public static final ObjectProperty<II18nMsg> licenseMsg = new SimpleObjectProperty<>();
	/** True while no licence action runs. */
	public static final BooleanProperty licenseReadyToGo = new SimpleBooleanProperty(true);

	public static final StringProperty userName = new SimpleStringProperty();
	/** True if the user has administrator rights. */
	public static final BooleanProperty isAdministrator = new SimpleBooleanProperty();
	/** True while the user acts in the administrator role (e.g. temporarily for an import). */
	public static final BooleanProperty adminRole = new SimpleBooleanProperty();

	/** Asks the listeners whether other users work on the repository; data false means none. */
	public static final ChangeTrigger<Boolean> multipleUsersChecker = new ChangeTrigger<>();
	/** Asks the listeners before the metamodel is edited; a listener sets data false to refuse. */
	public static final ChangeTrigger<Boolean> aboutToEditMM = new ChangeTrigger<>();
	/** Tells the listeners that editing the metamodel has ended. */
	public static final ChangeTrigger<Void> editingMMFinished = new ChangeTrigger<>();

	static {
		multipleUsersChecker.setData(false);
		aboutToEditMM.setData(true);
	}

	private AccessControlObservables() {}

	public static boolean isRegularLicense() {
		return regularLicense.get();
	}

	public static boolean isAdminRole() {
		return adminRole.get();
	}

	public static boolean canBeAdmin() {
		return isAdministrator.get();
	}

}
