package de.evbenia.core.license;

import java.util.Map;
import java.util.function.Function;

/**
 * View of the active license. The check methods report problems by throwing LicenseException, not
 * through a return value.
 */
public interface ILicenseInfo {
	
	String UNREGISTERED = "unregistered";
	String EXPRESS = "Express Edition";
	String UNLIMITED = "unlimited";
	String YES = "yes";
	String NO = "no";
	
	/**
	 * The stored names differ from the constant names in places, for example REPOS_SIZE_KEY is
	 * "maxSize" and USABLE_DAYS_KEY is "useable". Always refer to them through the constants.
	 */
	String MAX_REPOS_KEY = "maxRepos";
	String REPOS_SIZE_KEY = "maxSize";
	String UPDATEABLE_KEY = "update";
	String REMOTE_STORAGE_KEY = "webstorage";
	String IMPORT_MANAGER_KEY = "dataMerger";
	String USABLE_DAYS_KEY = "useable";
	String ACTIVATED_KEY = "activated";

	/**
	 * Get the product name.
	 * @return Product name.
	 */
	public String getProductName();

	/**
	 * Get the customer or {@link #UNREGISTERED}.
	 * @return Customer name.
	 */
	public String getCustomer();

	/**
	 * Get the serial number.
	 * @return Serial Number, if there is one.
	 */
	public String getSerialNumber();

	/**
	 * Get a description as multi line string.
	 * @return Description.
	 */
	public String getDescription();

	/**
	 * Get the license details as a map of key value pairs, if there are some license details.
	 * @return The details.
	 */
	public Map<String, String> getLicenseDetails();
	
	/**
	 * Shall the limited express edition be used?
	 * @return True if so.
	 */
	boolean isExpressEdition();

	/**
	 * Check whether the license is outdated.
	 * @throws LicenseException If the license cannot be used any more.
	 */
	public void checkOutdated() throws LicenseException;

	/**
	 * Check the repository size against the license.
	 * @throws LicenseException If the size is not covered by the license.
	 */
	public void checkRepositorySize(int sizeInGB) throws LicenseException;

	/**
	 * This checks, if there should be a warning about the size.
	 * @return A function, which should return true to show the message again.
	 */
	public Function<LicenseException, Boolean> checkSizeWarning();


}
