package de.evbenia.core.ui.presentation;

import de.evbenia.core.ui.jobsupport.ContributionAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.ProcessingInstruction;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

/**
 * Loads FXML files with a given controller. Texts written as <code>%key</code> become
 * <code>I18N_key</code>, which the {@link ContributionAdapter} binds to the language.
 */
public class FxmlLoadHelper {

	/**
	 * A named part of an FXML file, loadable again and again with different controllers.
	 */
	public static class SubTree {
		public final String name;
		private final URL location;
		private final byte[] fxml;

		SubTree(String name, URL location, byte[] fxml) {
			this.name = name;
			this.location = location;
			this.fxml = fxml;
		}
	}

	/**
	 * Splits an FXML file into templates: every element with an <code>id</code> attribute that has no
	 * such element above it (the root element aside) becomes the template of that id. Each template keeps
	 * the imports and the namespace declarations of the file.
	 *
	 * @param fxml the file
	 * @return the templates by id
	 */
	public static Map<String, SubTree> splitTemplates(URL fxml) {
		try (InputStream in = fxml.openStream()) {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(in);
			Map<String, SubTree> templates = new HashMap<>();
			collectTemplates(doc, doc.getDocumentElement(), builder, fxml, templates);
			return templates;
		} catch (Exception e) {
			throw new IllegalStateException("cannot split the FXML templates of " + fxml, e);
		}
	}

	private static void collectTemplates(Document doc, org.w3c.dom.Node parent, DocumentBuilder builder, URL fxml,
			Map<String, SubTree> templates) throws Exception {
		for (org.w3c.dom.Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element)) continue;
			Element element = (Element) child;
			if (!element.hasAttribute("id")) {
				collectTemplates(doc, element, builder, fxml, templates);
				continue;
			}
			Document part = builder.newDocument();
			Element root = doc.getDocumentElement();
			for (org.w3c.dom.Node n = doc.getFirstChild(); n != root; n = n.getNextSibling()) {
				if (n instanceof ProcessingInstruction) part.appendChild(part.importNode(n, false));
			}
			Element copy = (Element) part.importNode(element, true);
			NamedNodeMap attributes = root.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				org.w3c.dom.Node a = attributes.item(i);
				if (a.getNodeName().startsWith("xmlns")) copy.setAttribute(a.getNodeName(), a.getNodeValue());
			}
			part.appendChild(copy);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(part), new StreamResult(out));
			String name = element.getAttribute("id");
			templates.put(name, new SubTree(name, fxml, out.toByteArray()));
		}
	}

	/**
	 * Loads a template.
	 *
	 * @param t the template
	 * @param controller receives the fx:id fields and the handlers
	 * @return the new node tree
	 */
	public static Node loadFxml(SubTree t, Object controller) {
		return load(t.location, () -> new ByteArrayInputStream(t.fxml), controller);
	}

	static Node loadFxml(URL url, Object controller) {
		return load(url, () -> url.openStream(), controller);
	}

	private static Node load(URL location, Callable<InputStream> source, Object controller) {
		FXMLLoader loader = new FXMLLoader(location, new ContributionAdapter.I18NAdapterBundle());
		loader.setController(controller);
		try (InputStream in = source.call()) {
			return loader.load(in);
		} catch (Exception e) {
			throw new IllegalStateException("cannot load the FXML of " + controller.getClass().getName() + " from " + location, e);
		}
	}

	/**
	 * Finds the FXML of a presenter class: the file named like the class, next to it. A class without
	 * such a file uses the one of its nearest superclass that has one.
	 *
	 * @param presenterClass the class of the presenter
	 * @return the file or <code>null</code>
	 */
	public static URL getFxmlUrl(Class<?> presenterClass) {
		for (Class<?> c = presenterClass; c != null; c = c.getSuperclass()) {
			URL url = c.getResource(c.getSimpleName() + ".fxml");
			if (url != null) return url;
		}
		return null;
	}
}
