/*
 * Shared constants for the import UI: icon names for inserting, copying and deleting columns, and
 * colours and sizes for the per-type column background, the configuration area and the column
 * editor. It extends the model UI's image-name constants.
 */
package de.evbenia.importing.ui;

import de.evbenia.core.constants.RGB;

public interface IImageNames extends de.evbenia.model.ui.IImageNames {

	String COLUMN_INSERT_ICON_IMG = "insert_column";
	String COLUMN_COPY_ICON_IMG = "copy_sm";
	String COLUMN_DELETE_ICON_IMG = "delete_sm";
	
	RGB COLUMN_PER_TYPE_BG_COLOR = new RGB(88, 98, 0);
	
	RGB CONFIGAREA_LABEL_FG = new RGB(255, 255, 255);
	int CONFIGAREA_H_MARGIN = 10;
	int CONFIGAREA_V_SPACING = 3;
		
	RGB COLUMN_EDITOR_BG_COLOR = new RGB(179, 185, 155);
	RGB COLUMN_EDITOR_TEXT_BG_COLOR = new RGB(255, 255, 255);
	int COLUMN_EDITOR_MIN_WIDTH = 300;
	int COLUMN_EDITOR_LEFT_MARGIN = 10;
	int COLUMN_EDITOR_TOP_MARGIN = 10;
	int COLUMN_EDITOR_ICON_SPACING = 15;
	int COLUMN_EDITOR_MIN_TEXT_HEIGHT = 40;
}
