package de.evbenia.core.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Saves an object tree as XML and loads it back, following the layout of {@link NodeDefinition}s
 * given by {@link #init()} (and {@link #initLoad()} for loading). Fields are accessed reflectively,
 * so the packages of the mapped classes must be open to this module.
 * <p>
 * Loading empties every mapped collection of an element read before filling it; attributes
 * missing in the file leave their field as it is; unknown elements are skipped.
 */
public abstract class XMLMemento {

	/**
	 * @return the layout of the root element.
	 */
	protected abstract NodeDefinition init();

	/**
	 * @return the layout used for loading, by default that of {@link #init()}.
	 */
	protected NodeDefinition initLoad() {
		return init();
	}

	/**
	 * Called after the whole tree was read.
	 */
	protected abstract void afterLoad(Tag rootTag, Object root);

	/**
	 * Reads the XML of the reader into the root instance and its children; closes the reader.
	 */
	public Object loadAndInstantiate(Reader reader) throws IOException {
		NodeDefinition def = initLoad();
		try (reader) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			Element element = factory.newDocumentBuilder().parse(new InputSource(reader))
					.getDocumentElement();
			if (!def.name.equals(element.getTagName())) {
				throw new IOException("Root element <" + def.name + "> expected, found <" + element.getTagName() + ">");
			}
			Object root = def.createRootInstance(def.clazz);
			read(def, element, root);
			afterLoad(new Tag(element), root);
			return root;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void read(NodeDefinition def, Element element, Object obj) throws ReflectiveOperationException {
		for (var attribute : def.attributes.entrySet()) {
			if (element.hasAttribute(attribute.getKey())) {
				NodeDefinition.setValue(obj, attribute.getValue(), element.getAttribute(attribute.getKey()));
			}
		}
		for (NodeDefinition child : def.nodes) {
			Object value = child.field != null ? NodeDefinition.findField(obj.getClass(), child.field).get(obj) : null;
			if (value instanceof Collection) {
				((Collection<?>) value).clear();
			}
		}
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			NodeDefinition child = n instanceof Element ? def.getNode(((Element) n).getTagName()) : null;
			if (child == null) {
				continue;
			}
			Element childElement = (Element) n;
			if (child.field == null) {
				read(child, childElement, obj);
				continue;
			}
			Object value = child.valueAttribute != null ? childElement.getAttribute(child.valueAttribute)
					: NodeDefinition.newInstance(child.clazz);
			if (child.valueAttribute == null) {
				read(child, childElement, value);
			}
			var field = NodeDefinition.findField(obj.getClass(), child.field);
			if (Collection.class.isAssignableFrom(field.getType())) {
				((Collection<Object>) field.get(obj)).add(value);
			} else {
				field.set(obj, value);
			}
		}
	}

	/**
	 * Writes the object tree of root as XML; closes the writer.
	 */
	public void save(Object root, Writer writer) throws IOException {
		try (writer) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(write(doc, init(), root));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private Element write(Document doc, NodeDefinition def, Object obj) throws ReflectiveOperationException {
		Element element = doc.createElement(def.name);
		for (var attribute : def.attributes.entrySet()) {
			Object value = NodeDefinition.getValue(obj, attribute.getValue());
			if (value != null) {
				element.setAttribute(attribute.getKey(), value instanceof Enum<?> e ? e.name() : value.toString());
			}
		}
		for (NodeDefinition child : def.nodes) {
			if (child.field == null) {
				element.appendChild(write(doc, child, obj));
				continue;
			}
			Object value = NodeDefinition.findField(obj.getClass(), child.field).get(obj);
			Collection<?> items = value instanceof Collection ? (Collection<?>) value
					: value != null ? Set.of(value) : Set.of();
			for (Object item : items) {
				if (child.valueAttribute != null) {
					Element e = doc.createElement(child.name);
					e.setAttribute(child.valueAttribute, item.toString());
					element.appendChild(e);
				} else {
					element.appendChild(write(doc, child, item));
				}
			}
		}
		return element;
	}
}
