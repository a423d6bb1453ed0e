/*
 * Tests ChangeTrigger. A listener reads and replaces the event's data, changed returns the final
 * data, and changed(true) drops the listeners after notifying them.
 */
package de.evbenia.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChangeTriggerTest {

	@Test
	void dataTravelsWithTheEventAndListenersCanAnswer() {
		ChangeTrigger<Integer> trigger = new ChangeTrigger<>();
		List<Integer> seen = new ArrayList<>();
		trigger.addListener(t -> {
			seen.add(t.getData());
			t.setData(t.getData() * 10);
		});
		assertEquals(30, trigger.changed(3));
		// Without an argument the previous result 30 is passed on, so the listener sees 30 and the
		// call returns 300.
		assertEquals(300, trigger.changed());
		assertEquals(List.of(3, 30), seen);
	}

	@Test
	void lastChangeDropsTheListeners() {
		ChangeTrigger<Void> trigger = new ChangeTrigger<>();
		int[] calls = new int[1];
		trigger.addListener(t -> calls[0]++);
		trigger.changed(true);
		// The first call, marked as the last change, removed the listener, so this call notifies
		// nobody.
		trigger.changed();
		assertEquals(1, calls[0]);
	}

}
