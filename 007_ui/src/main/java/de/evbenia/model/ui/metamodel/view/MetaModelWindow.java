package de.evbenia.model.ui.metamodel.view;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;

/**
 * The 3D view of the metamodel; it shares one material per colour among its shapes.
 */
public class MetaModelWindow {

	private static final Map<Color, PhongMaterial> materials = new HashMap<>();

	public static synchronized PhongMaterial getOrCreateMaterial(Color color) {
		return materials.computeIfAbsent(color, PhongMaterial::new);
	}
}
