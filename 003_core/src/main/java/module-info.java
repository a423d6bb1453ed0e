/**
 * Declares the core module: its exported runtime and core packages, packages opened for reflective
 * access and resources, and the startup service type Main loads.
 */
module de.evbenia.core {
	// Transitive, so any module reading this one also reads the JavaFX and XML modules that its
	// exported types use.
	requires transitive javafx.base;
	requires transitive javafx.graphics;
	requires transitive javafx.controls;
	requires transitive javafx.fxml;
	requires transitive java.xml;
	requires java.desktop;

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

	exports de.evbenia.core.ui;
	exports de.evbenia.core.ui.controls;
	exports de.evbenia.core.ui.controls.table;
	exports de.evbenia.core.ui.find;
	exports de.evbenia.core.ui.jobs;
	exports de.evbenia.core.ui.jobsupport;
	exports de.evbenia.core.ui.menu.control;
	exports de.evbenia.core.ui.menu.view;
	exports de.evbenia.core.ui.presentation;
	exports de.evbenia.core.ui.tabbedviews.process;
	exports de.evbenia.core.ui.tabbedviews.view;
	exports de.evbenia.core.ui.treetable;
	exports de.evbenia.core.ui.workbench.control;
	exports de.evbenia.core.ui.workbench.view;

	// Opened without a target so other modules can reach the FXML and icon resources in these
	// packages.
	opens fxml;
	opens icons;
	opens fxml.mainwindow.viewExplorer;
	// Opened only to javafx.fxml, which needs reflective access to classes of these packages.
	opens de.evbenia.core.ui.controls to javafx.fxml;
	opens de.evbenia.core.ui.workbench.view to javafx.fxml;

	// Lets ServiceLoader.load(IStartupService.class) in Main find providers.
	uses de.evbenia.runtime.IStartupService;
}
