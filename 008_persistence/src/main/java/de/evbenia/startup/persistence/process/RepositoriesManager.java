package de.evbenia.startup.persistence.process;

import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.policies.RepositoryPolicy;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Opens and creates the repositories of the instance area and keeps the list of the recently
 * opened ones in the file recentRepositories.txt there.
 */
public class RepositoriesManager {

	/**
	 * The repositories opened so far, the most recently opened one last.
	 */
	public final ObservableList<Repository> recentRepositories = FXCollections.observableArrayList();

	public RepositoriesManager() {
		try {
			for (String name : FileUtil.read(getRecentFile().getInputStream()).split(StringUtil.CRLF))
				if (!name.isEmpty())
					recentRepositories.add(new Repository(name));
		} catch (IOException e) {} // no repository opened so far
	}

	/**
	 * Creates the folder of a new repository, or checks that it exists, and moves the repository to
	 * the end of the recent list.
	 * @throws IOException If a new repository exists already, or an old one does not.
	 */
	public synchronized Repository open(String name, boolean isNew) throws IOException {
		Path folder = new RepositoryPolicy(name).getFolder();
		if (isNew) {
			Files.createDirectories(folder.getParent());
			Files.createDirectory(folder);
		} else if (!Files.isDirectory(folder)) {
			throw new NoSuchFileException(folder.toString());
		}
		// the same instance is kept, so entries bound to it stay valid
		Repository rep = recentRepositories.stream().filter(r -> r.name.equals(name)).findFirst().orElseGet(() -> new Repository(name));
		recentRepositories.remove(rep);
		recentRepositories.add(rep);
		FileUtil.write(new OutputStreamWriter(getRecentFile().getOutputStream(), StandardCharsets.UTF_8),
				recentRepositories.stream().map(r -> r.name).collect(Collectors.joining(StringUtil.CRLF)));
		return rep;
	}

	private static Resource getRecentFile() {
		return InstallDirStructurePolicy.getDefault().getInstanceArea().createResource("recentRepositories.txt");
	}
}
