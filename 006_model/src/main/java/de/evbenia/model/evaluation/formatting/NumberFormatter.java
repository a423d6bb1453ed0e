/*
 * Formats numbers to text and parses text back through a java.text.DecimalFormat chosen in three
 * steps: the instance's own format in formatProp, else the parent's, else a shared static default
 * for integers or decimals. The own format is null whenever the pattern matches the inherited or
 * default one, and isDefaultPattern and getPattern then report no own pattern. patternProperty and
 * localeProperty wrap this state: setting a pattern fills or clears formatProp, and setting a
 * locale rebuilds the format for that language while keeping its pattern. Stored patterns have the
 * form localized pattern, a bar and an upper-case language, as in #.##0,00|DE.
 */
package de.evbenia.model.evaluation.formatting;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.notification.IEventListener;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Formats and parses numbers by a pattern and an optional locale.
 *
 */
public class NumberFormatter implements IEvalResultFormatter {

	private static final String DEFAULT_INTEGER_PATTERN = "#0";
	
	private static final String DEFAULT_DECIMAL_PATTERN = "#,##0.00";
	
	/**
	 * Choices offered by getLocales; SYSTEM is what localeProperty reports when no own locale is
	 * set.
	 */
	private static final String[] LOCALE_TEXTS = { "SYSTEM","DE","EN","FR" };
	
	/**
	 * Shared integer default, built lazily in getDefaultFormat with the JVM default locale; no
	 * shown code replaces it afterwards.
	 */
	private static DecimalFormat intDeflt; 
	
	/**
	 * Shared decimal default in the I18NMessages language; resetDefault clears it, and
	 * languageListener swaps it when the language changes.
	 */
	private static DecimalFormat deflt;
	
	/**
	 * Registered in getDefaultFormat each time deflt is built; the event data is taken as the
	 * language code for the new Locale.
	 */
	private static final IEventListener languageListener = data -> {
		// recreate the default decimal format for the new language
		deflt = (DecimalFormat) DecimalFormat.getInstance( new Locale((String) data.getData()) );
		deflt.applyPattern(DEFAULT_DECIMAL_PATTERN);
	};
	
	/**
	 * Registered by addListener so that this instance rebuilds its own format in the new language.
	 */
	private final IEventListener instanceLanguageListener = data -> adaptLocale();
	
	/**
	 * The instance's own format, or null to fall back to the parent's or the default one in
	 * getFormat.
	 */
	private final ObjectProperty<DecimalFormat> formatProp = new SimpleObjectProperty<>();
	
	public StringProperty patternProperty = new SimpleStringProperty() {
		{
			// formatProp is declared above, so it already exists when this initializer runs; each
			// change of it invalidates the pattern, so its listeners also see format changes made
			// through the locale or setOldPattern.
			formatProp.addListener((InvalidationListener)o->{
				fireValueChangedEvent();
			});
		}
		
		@Override
		public String get() {
			// Calling super.get() marks the property valid again; without it JavaFX would send no
			// further invalidation events.
			super.get();
			DecimalFormat format = formatProp.get();
			if( format != null )
				return format.toLocalizedPattern();
			// With a parent, having no own format reads as an empty pattern, and the inherited
			// pattern is shown through defaultFormat instead.
			return parent != null ? "" : getDefaultFormat().toLocalizedPattern();
		}
		
		@Override
		public void set(String pattern) {
			if( pattern == null || "".equals( pattern.trim() ))
				formatProp.set(null);
			else {
				pattern = pattern.trim();
				// a pattern equal to the inherited or default one means no own format
				if( ( parent != null && pattern.equals(parent.getVisiblePattern()) )
					|| pattern.equals(getDefaultFormat().toLocalizedPattern()) ) {
					formatProp.set(null);
				}
				else {
					// An existing own format is reused so that its locale stays; a malformed
					// pattern makes applyLocalizedPattern throw IllegalArgumentException, which is
					// not caught here.
					DecimalFormat format = formatProp.get();
					if( format == null )
						format = createFormat();
					format.applyLocalizedPattern(pattern);
					// For example, .00 has no minimum integer digit, so it clears the own format.
					if( format.getMinimumIntegerDigits() <= 0
						|| format.getMaximumFractionDigits() > 20
						|| format.getMinimumFractionDigits() < 0 )
						// invalid means reset to default
						formatProp.set(null);
					else {
						formatProp.set(format);
					}
				}
			}
			// The trimmed text is stored even when formatProp was cleared; get() still answers
			// from formatProp.
			super.set(pattern);
		}
	};
	
	private Locale locale;
	
	public StringProperty localeProperty = new SimpleStringProperty() {
		@Override
		public String get() {
			super.get();
			return locale != null ? locale.getLanguage().toUpperCase() : LOCALE_TEXTS[0];
		}
		
		@Override
		public void set(String value) {
			if( formatProp.get() != null	// a format is set
					&& locale != null		// a locale is set
					&&  ( ("".equals(value) && Locale.getDefault().equals(locale))    // SYSTEM is set and this is the default (system) or
						  || locale.getLanguage().equalsIgnoreCase(value)	) 				// the same locale is set 
					) {
				return;
			}
			
			// An empty value means SYSTEM and is stored as a null locale; any other value is taken
			// as a language code such as DE.
			locale = !"".equals(value) ? new Locale(value) : null;
			// locale has changed, change format accordingly
			adaptLocale();
			super.set(value);
		}
	};
	
	/**
	 * Rebuilds the own format for the current locale from its non-localized pattern, or from the
	 * integer or decimal default pattern when there is none. If the result localizes to the same
	 * text as the default format, formatProp becomes null again. For example, #,##0.00 under
	 * locale DE becomes #.##0,00.
	 */
	private synchronized void adaptLocale() {
		DecimalFormat format = formatProp.get();
		String pattern = format != null ? format.toPattern() : null;
		format = createFormat();
		if( pattern == null )
			pattern = isInteger ? DEFAULT_INTEGER_PATTERN : DEFAULT_DECIMAL_PATTERN;
		format.applyPattern( pattern );
		String p1 = format.toLocalizedPattern();
		String p2 = getDefaultFormat().toLocalizedPattern();
		formatProp.set(  p1.equals(p2) ? null : format );
	}

	private DecimalFormat createFormat() {
		// Without an own locale, the format follows the I18NMessages language.
		return (DecimalFormat) DecimalFormat.getInstance(locale!=null?locale:new Locale(I18NMessages.getLanguage()));
	}
	
	public List<String> getLocales() {
		return Arrays.asList( LOCALE_TEXTS );
	}
	
	public final BooleanProperty no0Values = new SimpleBooleanProperty();
	
	private boolean isInteger;
	
	private NumberFormatter parent;
	
	/**
	 * Pattern shown as the fallback, either the parent's visible pattern or the default's; it
	 * depends only on localeProperty, so setParent and setInteger invalidate it by hand.
	 */
	public final StringBinding defaultFormat = Bindings.createStringBinding(
			()-> parent != null ? parent.getVisiblePattern() : getDefaultFormat().toLocalizedPattern()
					, localeProperty);
	
	private BooleanExpression enablement;
	
	public NumberFormatter( String pattern, boolean isInteger, boolean temporary ) {
		this.isInteger = isInteger;
		setPattern(pattern);
	}
	
	public NumberFormatter( String pattern, boolean isInteger, boolean temporary, BooleanExpression enablement ) {
		this.isInteger = isInteger;
		this.enablement = enablement;
		setPattern(pattern);
	}
	
	@Override
	public NumberFormatter getCopy() {
		// The copy carries the pattern and the locale text, but not the parent, no0Values or
		// enablement.
		NumberFormatter nf = new NumberFormatter(getPattern(), isInteger, false);
		nf.setLocale(getLocale());
		return nf;
	}
	
	@Override
	public void setParent(IEvalResultFormatter parent) {
		this.parent = (NumberFormatter) parent;
		defaultFormat.invalidate();
	}
	
	public boolean isInteger() {
		return isInteger;
	}
	
	public void setInteger(boolean isInteger) {
		this.isInteger = isInteger;
		defaultFormat.invalidate();
	}
	
	@Override
	public boolean isDefaultPattern() {
		if( formatProp.get() == null )
			return true;
		return false;
	}
			
	/**
	 * Lazily builds the shared default; the decimal one also registers languageListener so that it
	 * follows language changes.
	 */
	private DecimalFormat getDefaultFormat() {
		if( isInteger ) {
			if( intDeflt == null) {
				intDeflt = (DecimalFormat) DecimalFormat.getInstance();
				intDeflt.applyPattern(DEFAULT_INTEGER_PATTERN);
			}
			return intDeflt;
		}
		if( deflt == null ) {
			deflt = (DecimalFormat) DecimalFormat.getInstance(new Locale(I18NMessages.getLanguage()));
			deflt.applyPattern(DEFAULT_DECIMAL_PATTERN);
			I18NMessages.languageListeners.addListener(languageListener);
		}
		return deflt;
	}

	@Override
	public String getVisiblePattern() {
		return patternProperty.get();
	}
	
	// this is the locale part of the pattern
	String getLocale() {
		return localeProperty.get();
	}
	
	@Override
	public String getPattern() {
		DecimalFormat format = formatProp.get();
		if( format != null && ! isDefaultPattern() ) {
			// pattern with postfix for locale
			return locale != null ? 
			               format.toLocalizedPattern() + "|" + locale.getLanguage().toUpperCase() 
			             : format.toPattern();
		}
		return "";
	}
	
	@Override
	public void setPattern(String pattern) {
		if( pattern != null && !"".equals(pattern.trim()) ) {
			DecimalFormat format = null;
			// For example, #.##0,00|DE sets locale DE first, so the format created below uses its
			// symbols, and then applies #.##0,00 as a localized pattern.
			String[] split = pattern.split("\\|");
			// pattern with postfix for locale
			if( split.length > 1 ) {
				setLocale(split[1]);
				
				format = formatProp.get();
				if( format == null )
					format = createFormat();
				format.applyLocalizedPattern(split[0]);
			}
			else {
				// old pattern data that need to be adapted to the new localized variant
				setLocale(""); // which simulates SYSTEM
				format = formatProp.get();
				if( format == null )
					format = createFormat();
				format.applyPattern(split[0]);
			}
			// The localized text goes through patternProperty.set, which clears formatProp again
			// if the text equals the parent's or the default pattern.
			pattern = format.toLocalizedPattern();
		}
		else {
			formatProp.set(null);
		}
		patternProperty.set(pattern);
	}

	@Override
	public void editPattern(String pattern) {
		patternProperty.set(pattern);
	}

	void setLocale(String locale) {
		// no further processing of this value here
		localeProperty.set( locale );
	}

	public void setNo0Values(boolean doit) {
		no0Values.set(doit);
	}
	
	@Override
	public void addListener( InvalidationListener listener ) {
		patternProperty.addListener(listener);
		localeProperty.addListener(listener);
		no0Values.addListener(listener);
		// Also subscribes this instance to language changes so that its own format is rebuilt.
		I18NMessages.languageListeners.addListener(instanceLanguageListener);
	}
	
	@Override
	public void removeListener( InvalidationListener listener ) {
		patternProperty.removeListener(listener);
		localeProperty.removeListener(listener);
		no0Values.removeListener(listener);
		I18NMessages.languageListeners.remove(instanceLanguageListener);
	}
	
	@Override
	public BooleanExpression enablement() {
		return enablement;
	}
	
	@Override
	public String format(IElement element) {
		Number value = element != null ? element.getNumberValue() : null;
		return format(value);
	}
    
    @Override
    public String format( Object value ) {
    	// Null is formatted as zero, so it prints as 0, or as an empty string when no0Values is
    	// set.
    	if( value == null )
    		value = 0;
    	if( !(value instanceof Number) )
    		// convert from external input - this is not bound to a model element
    		value = new DecimalElement(value).getNumberValue();
    	
    	DecimalFormat decimalFormat = getFormat();
    	// Locks on the format because DecimalFormat is not synchronized and the default formats
    	// are shared static instances.
    	synchronized (decimalFormat) {
	    	if( no0Values.get() && ((Number)value).doubleValue() == 0 )
	    		return "";
	    	return decimalFormat.format(value);
		}
    }
    
    /**
     * 	returns the own format, else the parent's, else the default one
     */
    private DecimalFormat getFormat() {
    	if(formatProp.get() != null)
    		return formatProp.get();
    	if(parent != null)
    		return parent.getFormat();
    	else
    		return getDefaultFormat();
    }
	
    @Override
	public synchronized Object parse(String txt) {
		if( txt == null )
			txt = "";
		else
			txt = txt.trim();
    	DecimalFormat decimalFormat = getFormat();
    	try {
    		synchronized (decimalFormat) {
    			return decimalFormat.parse(txt);
    		}
    	} catch (ParseException e) {
    		// Only formats that require no decimals fall back to a rounded integer; other formats
    		// return the trimmed text itself.
    		if( getFormat().getMinimumFractionDigits() == 0 ) {
    			// take a rounded number from the input or use 0 
    			// turn . into ,
    			txt = txt.replaceAll("\\.", ",");
    			// take the part after the last comma as decimals
    			int pos = txt.lastIndexOf(",");
    			if( pos >= 0 )
    				// cut away any grouping 
    				txt = txt.substring(0, pos).replaceAll(",", "") + "." + txt.substring(pos+1);
				try {
					return (int) Math.round(Double.parseDouble(txt));
				} catch( NumberFormatException  failed) {
					return 0;
				}
    		}
    		return txt;
    	}
	}
    
    static public void resetDefault() {
    	deflt = null;
    }
    
    /**
     * Converts an older comma-separated description such as 2,de,not grouped into the own format.
     * The first integer part gives the decimal count, not grouped turns grouping off, and a part
     * equal, ignoring case, to an available locale's name sets the locale. Returns false for empty
     * text, for text containing # or |, for plain 0, or when the conversion throws.
     */
    public boolean setOldPattern( String pattern ) {
    	if( pattern == null )
    		pattern = "";
    	if( pattern.isEmpty() 
    		|| pattern.contains("#")
    		|| pattern.contains("|")
    		|| pattern.equals("0") )
    		return false;
    	final String NOT_GROUPED = "not grouped";
    	// get the ciphers behind the comma
    	try {
	    	int digits = -1;
	    	boolean grp = true;
	    	
	    	// The locale field is reset directly, bypassing localeProperty and adaptLocale.
	    	locale = null;
	    	for(String part : pattern.split(",")) {
	    		if( digits < 0)
					try {
						digits = Integer.parseInt(part);
						continue;
					} catch (NumberFormatException e) {}
	    		if( part.equals(NOT_GROUPED) )
	    			grp = false;
	    		else
	    			try {
	    				for( Locale l : Locale.getAvailableLocales() ) {
	    					if( part.equalsIgnoreCase(l.toString()) ) {
	    						locale = l;
	    						break;
	    					}
	    				}
	    			}
	    			catch (Exception e) {
	    			}
	    	}
	    	DecimalFormat format = (DecimalFormat) (locale!=null ? DecimalFormat.getInstance(locale) : DecimalFormat.getInstance());
			// Integers without a digit count get no decimals.
			if( digits < 0 && isInteger )
				digits = 0;
	        if( digits >= 0 ) {
	        	format.setMinimumFractionDigits(digits);
	        	format.setMaximumFractionDigits(digits);
	        }
	        format.setGroupingUsed(grp);
	        
	        // handle "###0" as the default integer pattern
	        if( "###0".equals(format.toLocalizedPattern()))
	        	format.applyPattern("#0");
	        
	        // Set directly, so unlike patternProperty.set there is no comparison with the default
	        // pattern.
	        formatProp.set(format);
	        
	        return true;
    	}
    	catch (Exception e) {
    		// not convertible
			return false;
		}
    }
}
