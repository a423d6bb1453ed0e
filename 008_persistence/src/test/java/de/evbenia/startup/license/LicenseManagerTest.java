/*
 * Checks LicenseManager against a temporary instance area: a request file carries the XML-escaped
 * order key and the installation id stored beside it, a licence file is refused, a missing server
 * setting stops a request, and a local HTTP stub answering 403 makes the request fail as refused.
 */
package de.evbenia.startup.license;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.license.LicenseErrors;
import de.evbenia.core.license.LicenseException;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {

	@TempDir
	Path area;

	private final LicenseManager lm = new LicenseManager();

	@BeforeEach
	void setArea() {
		// getInstanceDir reads the property on each call, so installation.id is written into this
		// test's temporary directory.
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
	}

	@AfterEach
	void clearServer() {
		// Keeps the stub URL from leaking into the missing-setting case of another test.
		System.clearProperty(LicenseManager.SERVER_SETTING);
	}

	@Test
	void requestFileCarriesOrderKeyAndInstallation() throws Exception {
		File file = area.resolve("request.xml").toFile();
		lm.writeLicenseRequestFile(file, "A<1>");
		String xml = Files.readString(file.toPath());
		// The request created this file with a random id, so the expected value is read back
		// rather than fixed.
		String id = Files.readString(area.resolve("installation.id"));
		// The XML writer escapes the order key, so A<1> appears as A&lt;1&gt;.
		assertTrue(xml.contains("<orderKey>A&lt;1&gt;</orderKey>"), xml);
		assertTrue(xml.contains("<installation>" + id + "</installation>"), xml);
	}

	@Test
	void licenseFileIsRefused() throws Exception {
		Path file = Files.writeString(area.resolve("x.license"), "licence");
		LicenseException e = assertThrows(LicenseException.class, () -> lm.installOfflineLicense(file.toFile()));
		assertTrue(e.isError(LicenseErrors.WRITE_LOCAL));
	}

	@Test
	void withoutServerSettingNoRequest() {
		LicenseException e = assertThrows(LicenseException.class, () -> lm.requestRemoteLicense("key"));
		assertTrue(e.isError(LicenseErrors.NO_SERVER));
	}

	@Test
	void refusingServerRefusesRequest() throws Exception {
		// Port 0 lets the system pick a free port on loopback for the single request.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread refuser = new Thread(() -> {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					int length = 0;
					// Reads the headers up to the blank line; the 15 characters cut off are
					// "content-length:", so "Content-Length: 312" yields 312.
					for (String line; !(line = in.readLine()).isEmpty();)
						if (line.toLowerCase().startsWith("content-length:"))
							length = Integer.parseInt(line.substring(15).trim());
					// The body is consumed before the 403 reply is written.
					in.skip(length);
					OutputStream out = s.getOutputStream();
					out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
				} catch (Exception e) {}
			});
			refuser.start();
			System.setProperty(LicenseManager.SERVER_SETTING, "http://127.0.0.1:" + server.getLocalPort() + "/license");
			// 403 / 100 gives 4, not 2, so requestRemoteLicense throws REFUSED before reaching the
			// WRITE_LOCAL refusal.
			LicenseException e = assertThrows(LicenseException.class, () -> lm.requestRemoteLicense("key"));
			assertTrue(e.isError(LicenseErrors.REFUSED), e::toString);
		}
	}
}
