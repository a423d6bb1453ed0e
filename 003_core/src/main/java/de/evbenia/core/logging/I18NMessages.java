/*
 * Turns message keys into text in the current language, using one of three Properties tables and
 * substituting arguments. setLanguage switches the active table and fires languageListeners
 * through FXRunner, while getMessage registers the key and any message parameters as first
 * listeners so they refresh on a later switch. Before formatting, placeholders whose argument is
 * missing or null are stripped, along with optional sections written as an outer brace pair around
 * a placeholder; MessageFormat then fills in the rest.
 */
package de.evbenia.core.logging;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.notification.ListenerQueue;
import de.evbenia.core.utils.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

public class I18NMessages {

	public static final ListenerQueue languageListeners = new ListenerQueue();
	
	/**
	 * Active table, swapped by reference in setLanguage; until then it is empty, so getMessage
	 * returns keys unresolved.
	 */
	private static Properties messages = new Properties();
	public static Properties messages_en = new Properties();
	public static Properties messages_de = new Properties();
	public static Properties messages_fr = new Properties();

	public static final StringProperty language = new SimpleStringProperty("de");
	
	private I18NMessages() {}

	public static String getLanguage() {
		return language.get(); 
	}

	/**
	 * Case-insensitive: "EN" becomes "en", "us" selects the English table but keeps "us" as the
	 * language, and null or any other value, such as "it", falls back to "de".
	 */
	public static void setLanguage(String lang) {
		if (lang == null)
			lang = "de";
		lang = lang.toLowerCase();
		try {
			if (lang.equals("en")) {
				messages = messages_en;
			} else if (lang.equals("us")) {
				messages = messages_en;
			} else if (lang.equals("fr")) {
				messages = messages_fr;
			} else {
				lang = "de";
				messages = messages_de;
			}
			language.set(lang);
			// by the FXRunner, the I18NMessage will refresh the text if necessary
			FXRunner.run(() -> languageListeners.fire(getLanguage()));
		} catch (Exception e) {
		}
	}

	public static String getMessage(II18nMsg key) {
		return getMessage(key, (Object[])null);
	}

	public static String getMessage(II18nMsg key, Object... params) {
		if (key == null)
			return "";
		String id = key.getKey();
		if (id == null)
			return "";
		
		// listen allways to language changes
		if (!(key instanceof I18NWrapper))
			languageListeners.addAsFirstListener(key);
		
		List<Object> args = new ArrayList<>();
		// if the key is a I18NMessage, register the relevant listeners
		if (key instanceof I18NMessage) {
			languageListeners.addAsFirstListener(((I18NMessage)key).key);
			// if no param values are given, get the params from the I18NMessage
			if (params == null || params.length == 0)
				params = ((I18NMessage)key).params.toArray();
		}
		// if there are params to register, use them
		if (params != null) {
			for (Object param:params) {
				if (param instanceof II18nMsg) {
					// listen allways to language changes
					if (!(param instanceof I18NWrapper))
						languageListeners.addAsFirstListener((II18nMsg) param);
					args.add(((II18nMsg)param).getText());
				} else if (param instanceof ObservableValue<?>) {
					// The paramsRegistered flag limits this listener to the first call per
					// I18NMessage, so observables passed in later calls get no listener.
					if (key instanceof I18NMessage && !((I18NMessage)key).paramsRegistered) {
						((ObservableValue<?>) param).addListener((InvalidationListener) observable -> key.refresh());
					}
					args.add(Objects.toString(((ObservableValue<?>)param).getValue(), ""));
				} else {
					args.add(param);
				}
			}
			if (key instanceof I18NMessage)
				((I18NMessage)key).paramsRegistered = true;
		}
		String pattern = messages.getProperty(id);
		// Without a pattern, the key is returned with its arguments, for example key a.b with args
		// 1 and x gives "a.b(1, x)".
		if (pattern == null) return id+(args.isEmpty() ? "" : "("+StringUtil.join(args, ", ")+")");
		StringBuffer sb = new StringBuffer();
		int start = -1;
		int end = -1;
		// Tracing "Saved{ to {0}}." with args ["x"]: the outer brace fails to parse, the inner {0}
		// gives index 0, and the section is kept without its outer braces as "Saved to {0}.". With
		// no args, the whole section is skipped, giving "Saved.".
		loop:
		while ((start = pattern.indexOf("{", end)) >= 0) {
			int ostart = -1;
			int oend = -1;
			if (end < 0)
				sb.append(pattern.substring(0, start));
			else
				sb.append(pattern.substring(end, start));
			end = pattern.indexOf("}", start);
			// An unclosed brace returns the raw pattern without any formatting.
			if (end < 0) return pattern;
			int index = -1;
			try {
				index = Integer.parseInt(pattern.substring(start+1, end));
			} catch (Exception e) {
				ostart = start;
				start = pattern.indexOf("{", ostart+1);
				if (start < 0 || start > end) return pattern;
				
				try {
					index = Integer.parseInt(pattern.substring(start+1, end));
				} catch (Exception e1) {
					return pattern;
				}
				oend = pattern.indexOf("}", end+1);
				if (oend < 0) return pattern;
			}
			if (index >= 0 && index < args.size() && args.get(index) != null) {
				if (ostart < 0) {
					// Copies "{n" only; the closing brace is copied by the next append, so a
					// usable placeholder stays intact for MessageFormat.
					sb.append(pattern.substring(start, end));
					continue loop;
				} else {
					sb.append(pattern.substring(ostart+1, oend));
					end = oend + 1;
					continue loop;
				}
			} else if (index < args.size() && args.get(index) == null) {
				// MessageFormat does not like a {0} for a null,
				// so the placeholder is dropped and null is replaced by an empty string
				args.set(index, "");
			}
			// Skipping past the closing brace drops the placeholder, or the whole optional
			// section, from the output.
			end = (oend < 0 ? end : oend) + 1;
		}
		// end stays negative when the pattern has no brace at all, and then the pattern is
		// formatted unchanged.
		if (end >= 0) {
			sb.append(pattern.substring(end));
			pattern = sb.toString();
		}
		return new MessageFormat(pattern).format(args.toArray());
	}

}
