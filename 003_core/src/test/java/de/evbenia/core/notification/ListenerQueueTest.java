/*
 * Checks that addAsFirstListener moves an already registered listener to the front without adding
 * it twice, and that remove takes it out, so the recorded calls are b1, a1, a2.
 */
package de.evbenia.core.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ListenerQueueTest {

	@Test
	void addAsFirstMovesAnEntryToTheFrontWithoutDuplicating() {
		ListenerQueue queue = new ListenerQueue();
		List<String> calls = new ArrayList<>();
		IEventListener a = e -> calls.add("a" + e.getData());
		IEventListener b = e -> calls.add("b" + e.getData());
		queue.addListener(a);
		queue.addListener(b);
		queue.addAsFirstListener(b);
		queue.addAsFirstListener(b);
		queue.fire("1");
		queue.remove(b);
		queue.fire("2");
		assertEquals(List.of("b1", "a1", "a2"), calls);
	}

}
