package de.evbenia.startup.license;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.license.ILicenseManager;
import de.evbenia.core.license.LicenseErrors;
import de.evbenia.core.license.LicenseException;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Requests and installs licences. A licence (a licence file, or the answer of the licence server)
 * is valid only with the signature of the licence issuer. This program holds no key to check such
 * a signature, so every licence is refused and {@link AccessControlObservables#license} stays
 * unset.
 * <p>
 * A request carries the order key and the identification of this installation. The licence
 * server is the URL of the setting (system property) {@value #SERVER_SETTING}; a request is posted
 * there as XML.
 */
public class LicenseManager implements ILicenseManager {

	public static final String SERVER_SETTING = "evbenia.licenseServer";

	/**
	 * Checks the licence installed in the instance area (file evbenia.license), if there is one.
	 */
	@Override
	public void start() {
		if (Files.isRegularFile(InstallDirStructurePolicy.getDefault().getInstanceDir().resolve("evbenia." + LICENSE_FILE_EXT)))
			Logger.logError(this, new LicenseException(LicenseErrors.WRITE_LOCAL).getI18nMessage());
	}

	@Override
	public void requestRemoteLicense(String pass) throws LicenseException {
		try {
			String server = System.getProperty(SERVER_SETTING);
			if (server == null || server.isBlank())
				throw new LicenseException(LicenseErrors.NO_SERVER);
			HttpResponse<byte[]> answer;
			try {
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				writeRequest(request, pass);
				answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server))
						.header("Content-Type", "application/xml")
						.POST(HttpRequest.BodyPublishers.ofByteArray(request.toByteArray())).build(),
						HttpResponse.BodyHandlers.ofByteArray());
			} catch (IOException | InterruptedException | IllegalArgumentException e) {
				throw new LicenseException(LicenseErrors.NO_CONNECTION, e);
			}
			if (answer.statusCode() / 100 != 2)
				throw new LicenseException(LicenseErrors.REFUSED);
			// the answer is a licence, which can't be checked (see above)
			throw new LicenseException(LicenseErrors.WRITE_LOCAL);
		} finally {
			AccessControlObservables.licenseReadyToGo.set(true);
		}
	}

	@Override
	public void writeLicenseRequestFile(File file, String pass) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			writeRequest(out, pass);
		} finally {
			AccessControlObservables.licenseReadyToGo.set(true);
		}
	}

	/**
	 * Every licence file is refused (see above).
	 */
	@Override
	public void installOfflineLicense(File licenseFile) throws LicenseException {
		AccessControlObservables.licenseReadyToGo.set(true);
		throw new LicenseException(LicenseErrors.WRITE_LOCAL);
	}

	private void writeRequest(OutputStream out, String pass) throws IOException {
		try {
			XMLStreamWriter xml = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement("licenseRequest");
			xml.writeAttribute("version", Logger.VERSION_STRING);
			xml.writeStartElement("orderKey");
			xml.writeCharacters(pass);
			xml.writeEndElement();
			xml.writeStartElement("installation");
			xml.writeCharacters(getInstallationId());
			xml.writeEndElement();
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.close();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	/**
	 * A random id, created with the first request of the installation.
	 */
	private static String getInstallationId() throws IOException {
		Resource file = getInstanceArea().createResource("installation.id");
		try {
			return FileUtil.read(file.getInputStream());
		} catch (FileNotFoundException e) {
			String id = UUID.randomUUID().toString();
			FileUtil.write(new OutputStreamWriter(file.getOutputStream(), StandardCharsets.UTF_8), id);
			return id;
		}
	}

	private static Resource getInstanceArea() {
		return InstallDirStructurePolicy.getDefault().getInstanceArea();
	}
}
