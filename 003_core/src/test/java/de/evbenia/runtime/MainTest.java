/*
 * Tests Main.run with fake startup services that log their start and stop. Services start from
 * highest to lowest priority, then the UI runnable runs, then the services stop in reverse order.
 * The returned code is the restart code given by one service's stop. A failed start ends the run
 * at once with a non-zero code.
 */
package de.evbenia.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MainTest {

	private final List<String> log = new ArrayList<>();

	private IStartupService service(String name, double priority, boolean starts, int code) {
		return new IStartupService() {
			public double getPriorityLevel() { return priority; }
			public boolean start(String[] args) { log.add("start " + name); return starts; }
			public int stop() { log.add("stop " + name); return code; }
		};
	}

	@Test
	void startsByPriorityWaitsForTheUiAndExitsWithTheStopCode() {
		List<IStartupService> services = new ArrayList<>(List.of(
				service("low", 1, true, 0), service("ui", 99, true, Main.EXIT_RESTART), service("mid", 50, true, 0)));
		int code = Main.run(new String[0], services, () -> log.add("ui ended"));
		// Stopping goes in reverse start order; the stop of ui gives EXIT_RESTART, which run
		// returns.
		assertEquals(List.of("start ui", "start mid", "start low", "ui ended", "stop low", "stop mid", "stop ui"), log);
		assertEquals(Main.EXIT_RESTART, code);
	}

	@Test
	void failingStartAborts() {
		List<IStartupService> services = new ArrayList<>(List.of(service("low", 1, true, 0), service("ui", 99, false, 0)));
		int code = Main.run(new String[0], services, () -> log.add("ui ended"));
		// ui fails to start, so low never starts and no service is stopped.
		assertEquals(List.of("start ui"), log);
		assertNotEquals(0, code);
	}

}
