/*
 * Round-trips an object tree through an XMLMemento subclass. init describes the XML as
 * NodeDefinitions that map tags and attributes to fields. save writes a Root to a string, and
 * loadAndInstantiate reads it back. The test saves a filled tree and loads it into a prepared Root
 * that holds a stale rule. It expects the same XML on saving again, colours restored through the
 * Line accessors, and the stale rule replaced.
 */
package de.evbenia.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class XMLMementoTest {

	static class Root {
		int version;
		String info;
		boolean flag;
		List<String> rules = new ArrayList<>();
		Line line;
		List<Group> groups = new ArrayList<>();
		List<Line> lines = new ArrayList<>();
	}

	static class Group {
		String name;
		List<Line> lines = new ArrayList<>();
	}

	static class Line {
		String path;
		/**
		 * Private and exposed only as "color" text through getColor and setColor, because no field
		 * carries that attribute's name.
		 */
		private int[] rgb = { 0, 0, 0 };

		public String getColor() {
			return rgb[0] + "," + rgb[1] + "," + rgb[2];
		}

		public void setColor(String text) {
			// Expects three comma-separated integers, so "1,2,3" becomes {1, 2, 3}.
			String[] parts = text.split(",");
			for (int i = 0; i < 3; i++) {
				rgb[i] = Integer.parseInt(parts[i]);
			}
		}
	}

	/** Loads into the given root, as a reload does. */
	static class Memento extends XMLMemento {
		Root root;

		@Override
		protected NodeDefinition init() {
			NodeDefinition rootNode = new NodeDefinition("root", Root.class) {
				@Override
				protected Object createRootInstance(Class<?> clazz) {
					// Returns the prepared root instead of a new Root, so loading fills an
					// existing object.
					return root;
				}
			};
			rootNode.addAttribute("version");
			// The XML attribute "description" maps onto the field info.
			rootNode.addAttribute("description", "info");
			rootNode.addAttribute("flag");
			// Each rule tag carries its string in the attribute text and is collected into rules.
			rootNode.addNode("rule", "text", "rules");
			line(rootNode.addNode("mainLine", "line"));
			NodeDefinition group = rootNode.addNode("group", "groups");
			group.addAttribute("name");
			line(group.addNode("line", "lines"));
			// A lines wrapper element holds the top-level lines, apart from the lines inside
			// groups.
			line(rootNode.addNode("lines").addNode("line", "lines"));
			return rootNode;
		}

		private void line(NodeDefinition node) {
			node.addAttribute("path");
			node.addAttribute("color");
		}

		@Override
		protected void afterLoad(Tag rootTag, Object root) {
		}
	}

	private static Line line(String path, String color) {
		Line line = new Line();
		line.path = path;
		line.setColor(color);
		return line;
	}

	private static String save(Root root) throws IOException {
		StringWriter writer = new StringWriter();
		new Memento().save(root, writer);
		return writer.toString();
	}

	@Test
	void treeIsEqualAfterRoundTrip() throws IOException {
		Root root = new Root();
		root.version = 3;
		// The markup characters check that attribute values are escaped on save and restored on
		// load.
		root.info = "a <b> & \"c\"";
		root.flag = true;
		root.rules.addAll(List.of("x/y", "z"));
		root.line = line("main", "1,2,3");
		for (String name : List.of("g1", "g2")) {
			Group group = new Group();
			group.name = name;
			group.lines.add(line(name + "/p", "4,5,6"));
			root.groups.add(group);
		}
		root.lines.add(line("top", "7,8,9"));
		String xml = save(root);

		Memento memento = new Memento();
		memento.root = new Root();
		// This entry must be gone after loading, as the last assertion checks.
		memento.root.rules.add("stale");
		Root loaded = (Root) memento.loadAndInstantiate(new StringReader(xml));

		assertEquals(xml, save(loaded));
		assertEquals("4,5,6", loaded.groups.get(1).lines.get(0).getColor());
		assertEquals(List.of("x/y", "z"), loaded.rules);
	}
}
