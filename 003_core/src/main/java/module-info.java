module de.evbenia.core {
	requires transitive javafx.base;
	requires transitive javafx.graphics;
	requires transitive javafx.controls;
	requires transitive javafx.fxml;
	requires transitive java.xml;

	exports de.evbenia.runtime;
	exports de.evbenia.core.accessControl;
	exports de.evbenia.core.actions;
	exports de.evbenia.core.bindings;
	exports de.evbenia.core.collections;
	exports de.evbenia.core.commands;
	exports de.evbenia.core.commands.elements;
	exports de.evbenia.core.commands.jobs;
	exports de.evbenia.core.constants;
	exports de.evbenia.core.contributions;
	exports de.evbenia.core.explorer;
	exports de.evbenia.core.facades;
	exports de.evbenia.core.graphics;
	exports de.evbenia.core.jobs;
	exports de.evbenia.core.license;
	exports de.evbenia.core.logging;
	exports de.evbenia.core.notification;
	exports de.evbenia.core.reflection;
	exports de.evbenia.core.services;
	exports de.evbenia.core.text.managed;
	exports de.evbenia.core.undo;
	exports de.evbenia.core.utils;
	exports de.evbenia.core.xml;

	uses de.evbenia.runtime.IStartupService;
}
