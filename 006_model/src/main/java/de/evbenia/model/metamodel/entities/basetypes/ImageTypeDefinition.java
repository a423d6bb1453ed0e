package de.evbenia.model.metamodel.entities.basetypes;

/**
 * Image type: an image is kept as the text that locates it.
 */
public class ImageTypeDefinition extends StringTypeDefinition {

	public ImageTypeDefinition() {
		setName("Image");
	}
}
