/*
 * Runs the three licence-dialog jobs against a separate licence server process that refuses
 * requests, and checks the message each job logs. Before all tests, setup picks a free port and
 * starts LicenseServer.java with the java launcher. It reads the server's first output line, then
 * points evbenia.licenseServer and the instance area at their test values. It also queues every
 * logged message except internal errors. Each test executes one job's command and takes the next
 * message from the queue.
 */
package de.evbenia.workbench.ui.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.license.LicenseErrors;
import de.evbenia.core.license.LicenseException;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.workbench.I18NKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three jobs of the licence dialog against the licence-server stand-in, which refuses every
 * request.
 */
class LicenseJobsTest {

	@TempDir
	static Path dir;
	private static Process server;
	private static final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startServer() throws Exception {
		int port;
		// Binding port 0 lets the system choose a free port; the socket is closed again so that
		// the server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"../stubs/licenseserver/LicenseServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		// the stand-in says when it listens
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.setProperty("evbenia.licenseServer", "http://127.0.0.1:" + port + "/");
		System.setProperty("evbenia.instanceArea", dir.toString());
		// The listener is registered once for all tests; INTERNAL_ERROR messages are left out so
		// that next() sees only the jobs' results.
		Logger.message.addListener((o, old, msg) -> {
			if (msg != null && msg.kind != Message.Kind.INTERNAL_ERROR)
				messages.add(msg);
		});
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	@BeforeEach
	void ready() {
		// Sets licenseReadyToGo to true before each test.
		AccessControlObservables.licenseReadyToGo.set(true);
	}

	private static Message next() throws InterruptedException {
		// Waits up to 20 seconds for a message and fails the test if none arrives.
		Message msg = messages.poll(20, TimeUnit.SECONDS);
		assertNotNull(msg);
		return msg;
	}

	@Test
	void retrievingOnlineIsRefusedByTheServer() throws Exception {
		RetrieveOnlineLicenseJob.COMMAND.execute(new JobContext(null));
		Message msg = next();
		assertEquals(I18NKeys.licenseDialogCouldNotRetrieve, msg.key);
		// The refusal arrives as a LicenseException that reports the REFUSED error, and no licence
		// is set.
		assertTrue(((LicenseException) msg.exception).isError(LicenseErrors.REFUSED));
		assertNull(AccessControlObservables.license.get());
	}

	@Test
	void writingTheRequestFileTellsToSendIt() throws Exception {
		File file = dir.resolve("request.xml").toFile();
		WriteLicenseRequestFileJob.COMMAND.execute(new JobContext(file));
		assertEquals(I18NKeys.licenseSendLicenseRequestFile, next().key);
		assertTrue(Files.readString(file.toPath()).contains("<licenseRequest"));
	}

	@Test
	void installingALicenseFileIsRefused() throws Exception {
		// The file's content is not a licence; installing it must log the WRITE_LOCAL message and
		// leave the licence unset.
		File file = Files.writeString(dir.resolve("my.license"), "no licence").toFile();
		SetOfflineLicenseFileJob.COMMAND.execute(new JobContext(file));
		assertEquals("LicenseErrors.WRITE_LOCAL.Msg", next().key.getKey());
		assertNull(AccessControlObservables.license.get());
	}
}
