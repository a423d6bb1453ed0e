package de.evbenia.persistence.entities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A file or a remote document, addressed by its URI. Only files can be written or deleted.
 */
public class Resource {

	private final URI uri;

	public Resource(URI uri) {
		this.uri = uri;
	}

	/**
	 * The path of a file, the encoded URI of anything else.
	 */
	public String getFullPath() {
		return "file".equals(uri.getScheme()) ? Path.of(uri).toString() : uri.toString();
	}

	public InputStream getInputStream() throws IOException {
		return uri.toURL().openStream();
	}

	/**
	 * Missing parent folders are created.
	 */
	public OutputStream getOutputStream() throws IOException {
		Path path = Path.of(uri);
		Files.createDirectories(path.getParent());
		return Files.newOutputStream(path);
	}

	public boolean delete() throws IOException {
		return Files.deleteIfExists(Path.of(uri));
	}

	/**
	 * A resource inside this folder.
	 */
	public Resource createResource(String name) {
		return new Resource(Path.of(uri).resolve(name).toUri());
	}
}
