/**
 * Declares the forms UI module. It requires the model UI module transitively, so readers of this
 * module also read that one, and it exports the designer's control, editor, document, metadata and
 * controls packages.
 */
module de.evbenia.forms.ui {
	requires transitive de.evbenia.model.ui;

	exports de.evbenia.forms.ui.config.control;
	exports de.evbenia.forms.ui.config.control.facades;
	exports de.evbenia.forms.ui.config.sb.editor;
	exports de.evbenia.forms.ui.config.sb.editor.panel.inspector.editors;
	exports de.evbenia.forms.ui.config.sb.editor.panel.inspector.popupeditors;
	exports de.evbenia.forms.ui.config.sb.editor.util;
	exports de.evbenia.forms.ui.config.sb.fxom;
	exports de.evbenia.forms.ui.config.sb.metadata.property;
	exports de.evbenia.forms.ui.config.sb.metadata.property.value;
	exports de.evbenia.forms.ui.config.sb.metadata.util;
	exports de.evbenia.forms.ui.controls;
}
