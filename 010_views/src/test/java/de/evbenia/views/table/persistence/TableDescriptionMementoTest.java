/*
 * Tests TableDescriptionMemento by saving a TableDescription to XML text and loading it back. The
 * helper xml() writes a description through save into a StringWriter and returns the text. The
 * first test can therefore compare whole documents: the loaded copy must save to exactly the same
 * text. The second test edits the saved XML by string replacement before loading, to check how the
 * column alignment attributes are read.
 */
package de.evbenia.views.table.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;
import de.evbenia.views.table.entities.HeadlineDescription;
import de.evbenia.views.table.entities.LineDescription;
import de.evbenia.views.table.entities.SubviewDescription;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.entities.VariableDescription;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class TableDescriptionMementoTest {

	/**
	 * A fresh memento is created for each call, so nothing carries over between saving the
	 * original and saving the loaded copy.
	 */
	private static String xml(TableDescription desc) throws Exception {
		StringWriter out = new StringWriter();
		new TableDescriptionMemento().save(desc, out);
		return out.toString();
	}

	@Test
	void aTableDescriptionIsReadBackEqual() throws Exception {
		TableDescription desc = new TableDescription();
		desc.info = "persons";
		desc.rootLine = new LineDescription();
		desc.rootLine.path = "Person";
		desc.rootLine.lineColor = new int[] { 255, 128, 0, 50 };
		desc.rootLine.relEdit = "4,1";
		HeadlineDescription hl = new HeadlineDescription();
		hl.title = "Name";
		hl.fix = true;
		desc.headlines.add(hl);
		ColumnContainer container = new ColumnContainer();
		container.typeName = "Person";
		ColumnDescription column = new ColumnDescription();
		column.path = "name";
		column.isEditEnabled = true;
		column.setAlignment(5);
		container.columns.add(column);
		SubviewDescription subview = new SubviewDescription();
		subview.name = "orders";
		subview.path = "orders";
		subview.childLines.add(new LineDescription());
		container.subviews.add(subview);
		desc.columns.add(container);
		VariableDescription var = new VariableDescription();
		var.name = "year";
		var.type = "Integer";
		var.path = "2024";
		desc.variables.add(var);

		String xml = xml(desc);
		TableDescription read = new TableDescriptionMemento().loadAndInstantiate(new StringReader(xml), null);
		// Re-saving the loaded copy and comparing texts covers every field the memento writes, all
		// at once; the asserts after it check a few loaded values directly.
		assertEquals(xml, xml(read));
		assertArrayEquals(new int[] { 255, 128, 0, 50 }, read.rootLine.lineColor);
		assertEquals("name", read.columns.get(0).columns.get(0).path);
		assertEquals(5, read.columns.get(0).columns.get(0).getAlignmentIndex());
	}

	@Test
	void aBottomAlignmentKeepsItsHorizontalPart() throws Exception {
		TableDescription desc = new TableDescription();
		desc.columns.add(new ColumnContainer());
		desc.columns.get(0).columns.add(new ColumnDescription());
		// Adds align and vAlign to the first column element. This works only because save writes
		// the empty column as "<column " followed by a space.
		String xml = xml(desc).replace("<column ", "<column align=\"right\" vAlign=\"bottom\" ");
		ColumnDescription read = new TableDescriptionMemento().loadAndInstantiate(new StringReader(xml), null).columns.get(0).columns.get(0);
		assertEquals("bottom-right", read.getAlignment());
		// The loaded column must report index 8 together with the combined name "bottom-right".
		assertEquals(8, read.getAlignmentIndex());
	}
}
