/*
 * Schedules a Task with a 50 ms delay, joins it and records the message ExecutionEngine shows
 * while it runs. The sequence is the task's own message, then a progress message whose first
 * parameter holds the percentage, then the task's message again after the progress is reset.
 */
package de.evbenia.core.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TaskTest {

	@Test
	void scheduledTaskPublishesItsProgressAndCanBeJoined() {
		II18nMsg key = new I18NWrapper("loading {0}");
		List<Object> seen = new ArrayList<>();
		Task task = new Task(new I18NWrapper("start"), true) {
			@Override
			public void execute() {
				seen.add(ExecutionEngine.getMsg().getKey());
				startProgressTask(key, 4);
				stepProgress();
				stepProgress();
				// Two of four steps give "50%" as the first parameter of the progress message.
				seen.add(((de.evbenia.core.logging.I18NMessage) ExecutionEngine.getMsg()).getParam0());
				resetProgress();
				seen.add(ExecutionEngine.getMsg().getKey());
			}
		};
		ExecutionEngine.schedule(task, 50);
		assertTrue(ExecutionEngine.isScheduled(task));
		ExecutionEngine.join(task);
		assertEquals(List.of("start", "50%", "start"), seen);
		assertFalse(ExecutionEngine.isScheduled(task));
		// After join the task is neither scheduled nor the engine's running task.
		assertNull(ExecutionEngine.getActualTask());
	}

}
