/*
 * Checks that ListBinding keeps a target list in step with an observable source, both when mapping
 * source elements to items and when filtering them.
 */
package de.evbenia.core.bindings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.Test;

class ListBindingTest {

	static class Item {
		final String name;
		Item(String name) {
			this.name = name;
		}
	}

	private static List<String> names(List<Item> items) {
		return items.stream().map(i -> i.name).collect(Collectors.toList());
	}

	@Test
	void targetFollowsTheSourceReusingMappedElementsAndKeepsTheNewLineLast() {
		ObservableList<String> src = FXCollections.observableArrayList("a", "b", "c");
		TransactionalList<Item> target = new TransactionalList<>();
		// The placeholder made here is expected to stay after all bound items, as the "+" in each
		// assertion shows.
		target.enableNewElement(l -> new Item("+"));
		int[] created = new int[1];
		ListBinding.bind(src, target, s -> {
			created[0]++;
			return new Item(s);
		}, (s, item) -> s.equals(item.name));
		Item a = target.get(0);
		assertEquals(List.of("a", "b", "c", "+"), names(target));

		src.add(0, "z");
		src.remove("c");
		assertEquals(List.of("z", "a", "b", "+"), names(target));
		src.setAll("z", "b", "a");
		assertEquals(List.of("z", "b", "a", "+"), names(target));
		assertSame(a, target.get(2));
		// Four items in all, for a, b, c and z: the reorder by setAll reused them, so a is still
		// the same object, now at index 2.
		assertEquals(4, created[0]);
	}

	@Test
	void filteredTargetIsRefilteredBySynchronize() {
		ObservableList<String> src = FXCollections.observableArrayList("a", "bb", "ccc");
		List<String> target = new ArrayList<>();
		int[] min = {2};
		ListBinding<String, String> binding = ListBinding.bind(src, target, s -> s.length() >= min[0]);
		assertEquals(List.of("bb", "ccc"), target);

		src.add("dd");
		assertEquals(List.of("bb", "ccc", "dd"), target);
		min[0] = 3;
		// synchronize reruns the filter over the source, so bb and dd, now shorter than 3, are
		// dropped.
		binding.synchronize();
		assertEquals(List.of("ccc"), target);

		binding.unbind();
		// After unbind, source changes no longer reach the target.
		src.add("eee");
		assertEquals(List.of("ccc"), target);
	}

}
