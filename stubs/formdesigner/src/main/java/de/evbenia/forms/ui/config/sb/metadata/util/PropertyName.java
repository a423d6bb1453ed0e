/*
 * Stand-in for the form designer kit: only what de.evbenia.forms.ui (005_config) calls.
 */
package de.evbenia.forms.ui.config.sb.metadata.util;

/**
 * The name of a property in a document.
 */
public record PropertyName(String name) {
}
