package de.evbenia.persistence.process;

import de.evbenia.persistence.entities.Resource;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;

public class ResourceManager {

	private ResourceManager() {}

	/**
	 * A location with a scheme of two or more letters ("http://host/a b") is a URI; characters
	 * not allowed there, such as spaces, are encoded ("http://host/a%20b"), and escapes such as
	 * "%20" are kept. Anything else is a file path.
	 */
	public static Resource createResource(String location) {
		if (!location.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*"))
			return new Resource(Path.of(location).toUri());
		int colon = location.indexOf(':');
		int hash = location.indexOf('#');
		try {
			// The constructor quotes every "%", so an escape the location already holds ("%20")
			// is put back.
			return new Resource(URI.create(new URI(location.substring(0, colon),
					location.substring(colon + 1, hash < 0 ? location.length() : hash),
					hash < 0 ? null : location.substring(hash + 1)).toString().replaceAll("%25(\\p{XDigit}{2})", "%$1")));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(location, e);
		}
	}
}
