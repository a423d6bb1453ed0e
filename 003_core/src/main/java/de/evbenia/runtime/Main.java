package de.evbenia.runtime;

import de.evbenia.core.logging.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Starts the program: arguments are [repository [new]]; the system property "debug" (INFO or
 * DEBUG) sets the log level.
 */
public class Main {

	/** Exit code asking the launcher script to start the program again. */
	public static final int EXIT_RESTART = 23;

	public static void main(String[] args) {
		Logger.setDebugLevel(System.getProperty("debug"));
		List<IStartupService> services = new ArrayList<>();
		ServiceLoader.load(IStartupService.class).forEach(services::add);
		System.exit(run(args, services, Main::awaitUiEnd));
	}

	/**
	 * Starts the services by descending priority (the user interface, 99, first), waits for the
	 * end of the user interface, then stops them in reverse order.
	 * @return the first non-zero code returned by stop(), or 1 if a service could not start.
	 */
	static int run(String[] args, List<IStartupService> services, Runnable awaitUiEnd) {
		services.sort(Comparator.comparingDouble(IStartupService::getPriorityLevel).reversed());
		for (IStartupService service : services) {
			if (!service.start(args))
				return 1;
		}
		awaitUiEnd.run();
		int code = 0;
		for (int i = services.size() - 1; i >= 0; i--) {
			int c = services.get(i).stop();
			if (code == 0)
				code = c;
		}
		return code;
	}

	/**
	 * The user interface runs JavaFX's Application.launch on a thread of its own; JavaFX runs the
	 * application in its thread "JavaFX-Launcher", which ends when the toolkit has exited. So wait
	 * until that thread appears, then until it ends.
	 */
	private static void awaitUiEnd() {
		try {
			for (;;) {
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if ("JavaFX-Launcher".equals(t.getName())) {
						t.join();
						return;
					}
				}
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
