/*
 * Checks adaptValue, which converts a value to a type. A property's adaptValue follows the type
 * set last with setType. Base types convert among text, numbers, truth values and dates, and
 * unreadable input gives the type's default. A plain user type accepts no string value.
 */
package de.evbenia.model.metamodel.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import org.junit.jupiter.api.Test;

class PropertyTypeConversionTest {

	@Test
	void valuesFollowTheNewTypeOfTheProperty() throws Exception {
		TypeDefinition car = new TypeDefinition();
		PropertyDefinition pd = new PropertyDefinition(car, "power", BaseTypeFactory.getStringType());
		pd.setType(BaseTypeFactory.getIntegerType());
		// After setType to integer, the text "42" becomes IntegerElement 42; after switching back
		// to string, 42 becomes "42".
		assertEquals(new IntegerElement(42), pd.adaptValue(new StringElement("42")));
		pd.setType(BaseTypeFactory.getStringType());
		assertEquals(new StringElement("42"), pd.adaptValue(new IntegerElement(42)));
	}

	@Test
	void baseTypesConvertEachOthersValues() {
		// Decimal to integer drops the fraction: 2.7 gives 2. true gives 1.0, the text "2,5" with
		// a comma reads as 2.5, and null gives an empty string.
		assertEquals(new IntegerElement(2), BaseTypeFactory.getIntegerType().adaptValue(new DecimalElement(2.7)));
		assertEquals(new DecimalElement(1.0), BaseTypeFactory.getDecimalType().adaptValue(new BooleanElement(true)));
		assertEquals(new DecimalElement(2.5), BaseTypeFactory.getDecimalType().adaptValue("2,5"));
		assertEquals(new StringElement(""), BaseTypeFactory.getStringType().adaptValue(null));
	}

	@Test
	void everyNonZeroNumberIsTrue() {
		// 0.7 counts as true although it is below 1, and so does a long beyond the int range.
		assertEquals(new BooleanElement(true), BaseTypeFactory.getBooleanType().adaptValue(0.7));
		assertEquals(new BooleanElement(true), BaseTypeFactory.getBooleanType().adaptValue(4294967296L));
	}

	@Test
	void unreadableValuesGiveTheDefault() {
		// "abc" gives integer 0, and an integer converted to a date gives a default date.
		assertEquals(new IntegerElement(0), BaseTypeFactory.getIntegerType().adaptValue("abc"));
		assertTrue(BaseTypeFactory.getDateType().adaptValue(new IntegerElement(3)).isDefault());
	}

	@Test
	void userTypesTakeOnlyTheirOwnElements() {
		// A new user type returns null for a StringElement.
		assertNull(new TypeDefinition().adaptValue(new StringElement("x")));
	}

	@Test
	void aTruthValueReachedByARuleGivesOneForDecimals() {
		// A segment holding BooleanElement true converts to 1.0, like the bare boolean.
		assertEquals(new DecimalElement(1.0), BaseTypeFactory.getDecimalType()
				.adaptValue(new EvaluationResultSegment(null, null, new BooleanElement(true))));
	}
}
