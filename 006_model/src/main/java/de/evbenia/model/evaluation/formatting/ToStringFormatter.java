/*
 * Turns values into display text. When the property definition has values, the text comes from its
 * getAdaptedValue; otherwise tabs become four spaces and, unless multiLine is set, every kind of
 * line break becomes one space. The pattern holds only the multiline flag, as multiline or empty,
 * and parse returns the text unchanged.
 */
package de.evbenia.model.evaluation.formatting;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Information about how to format the string representation of a model element.
 *
 */
public class ToStringFormatter implements IEvalResultFormatter {

	public static final String MULTILINE = "multiline";
	
	private final PropertyDefinition pd;
	
	public final BooleanProperty multiLine = new SimpleBooleanProperty();
	
	private BooleanExpression enablement;
	
	public ToStringFormatter( PropertyDefinition pd ) {
		this.pd = pd;
	}
	
	public ToStringFormatter( PropertyDefinition pd, BooleanExpression enablement ) {
		this.pd = pd;
		this.enablement = enablement;
	}
	
	@Override
	public ToStringFormatter getCopy() {
		// The copy keeps only the property definition, not the multiLine flag or enablement.
		return new ToStringFormatter(pd);
	}
	
	@Override
	public void setParent( IEvalResultFormatter parent ) {
	}
	
	public void setMultiline( boolean value ) {
		multiLine.set(value);
	}
	
	@Override
	public String getPattern() {
		return multiLine.get() ? MULTILINE : "";
	}
	
	@Override
	public void setPattern(String pattern) {
		// Any text other than exactly multiline, including null, turns the flag off.
		multiLine.set(MULTILINE.equals(pattern) );
	}
	
	@Override
	public boolean isDefaultPattern() {
		return ! multiLine.get();
	}

	@Override
	public String getVisiblePattern() {
		return getPattern();
	}

	@Override
	public void editPattern(String pattern) {
		setPattern(pattern);
	}

	@Override
	public void addListener(InvalidationListener listener) {
		multiLine.addListener(listener);
	}
	
	@Override
	public void removeListener(InvalidationListener listener) {
		multiLine.removeListener(listener);
	}
	
	@Override
	public BooleanExpression enablement() {
		return enablement;
	}
	
	@Override
	public String format( IElement element ) {
		// Value lists of the property definition take precedence over the multiline handling.
		if( pd != null && pd.hasValues() )
			return pd.getAdaptedValue(element);
		return adaptMultiline( element != null ? element.getStringValue() : "" );
	}
	
	@Override
	public String format( Object value ) {
		if( pd != null && pd.hasValues() )
			return pd.getAdaptedValue(value);
		return adaptMultiline( value != null ? value.toString() : "" );
	}
	
	private String adaptMultiline( String text ) {
		if( text.contains("\t") )
			text = text.replaceAll("\t", "    ");
		// The regex tries \r\n first, so a\r\nb becomes a b with one space rather than two.
		if( ! multiLine.get() && ( text.contains("\n") || text.contains("\r")) )
			// there may be different line break characters at the same time
			text = text.replaceAll("\r\n|\r|\n", " ");
		return text;
	}
	
	@Override
	public Object parse(String text) {
		return text;
	}
}
