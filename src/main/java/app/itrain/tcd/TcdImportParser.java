package app.itrain.tcd;

import static a.a.l.ProjectIO.children;
import static a.a.l.ProjectIO.first;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an iTrain layout file: a plain XML .tcd, or a .tcdz zip holding one entry ending in .tcd.
 *
 * What iTrain's public file facts give: root {@code train-control}; under {@code control-items}
 * the {@code interfaces} (accessory protocol per interface), {@code feedbacks}, {@code accessories}
 * (turnout, signal, relay, ... mixed), {@code blocks} and {@code locomotives}; items named by
 * {@code name}, references written as {@code <tag name="..."/>}, addresses in an
 * {@code <interface address name/>} child.
 *
 * Where the public facts stop, the names are RailKernel's own, taken from the import classes:
 * <ul>
 * <li>{@code switchboards/switchboard[name]} hold {@code <layoutItem>} elements whose attributes are
 * LayoutItem's fields (kind, index, gridX, gridY, direction, start, follow, type, name, state, size,
 * feedbackName, blockName, accessoryName); a turnout item without a type takes its accessory's type.</li>
 * <li>{@code <turnoutLink firstTurnoutId firstConnectorId secondTurnoutId secondConnectorId/>}
 * inside a switchboard: two turnouts joined directly.</li>
 * <li>in a {@code <block>}: the first {@code <turnout name connector/>} under {@code <prev>} is the
 * block's start, under {@code <next>} its end, and {@code <compositionItem catalogueId count/>}
 * children give the catalogue pieces between them.</li>
 * <li>{@code version} on the root and {@code type} on a locomotive are read when present.</li>
 * </ul>
 */
public final class TcdImportParser {

	public TcdImportParser() {
	}

	public TcdImportResult parse(File file) throws Exception {
		TcdImportResult result = new TcdImportResult();
		result.setFile(file);
		Document document;
		// a layout from elsewhere may carry a DOCTYPE; it reads no other file or host through it
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// DocumentBuilderFactory.setFeature throws ParserConfigurationException when the parser
		// lacks a feature, so parse fails rather than running without it.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The extension check ignores case. Every other name is parsed as plain XML.
		if (file.getName().toLowerCase(Locale.ROOT).endsWith(".tcdz")) {
			try (ZipFile zip = new ZipFile(file)) {
				// The first .tcd entry in zip order is read; further entries are ignored.
				ZipEntry entry = zip.stream()
					.filter(e -> !e.isDirectory() && e.getName().toLowerCase(Locale.ROOT).endsWith(".tcd"))
					.findFirst()
					.orElseThrow(() -> new IOException("No .tcd entry in " + file.getAbsolutePath()));
				result.setSourceEntry(entry.getName());
				try (InputStream in = zip.getInputStream(entry)) {
					document = factory.newDocumentBuilder().parse(in);
				}
			}
		} else {
			document = factory.newDocumentBuilder().parse(file);
		}

		Element root = document.getDocumentElement();
		result.setRootElement(root.getTagName());
		result.setVersion(blankToNull(root.getAttribute("version")));

		Element controlItems = first(root, "control-items");
		Map<String, String> protocols = new HashMap<>();
		// Interfaces without an accessory child are left out, so their accessories get a null
		// protocol. A repeated interface name keeps the last protocol.
		for (Element iface : children(first(controlItems, "interfaces"), "interface")) {
			Element accessory = first(iface, "accessory");
			if (accessory != null) {
				protocols.put(iface.getAttribute("name"), blankToNull(accessory.getAttribute("protocol")));
			}
		}
		for (Element feedback : children(first(controlItems, "feedbacks"), "feedback")) {
			result.addFeedback(new FeedbackRecord(feedback.getAttribute("name"), address(feedback)));
		}
		Map<String, String> accessoryTypes = new HashMap<>();
		// The tag name becomes the record's kind, which keeps turnouts, signals and relays apart
		// in one list.
		for (Element accessory : children(first(controlItems, "accessories"), null)) {
			Element iface = first(accessory, "interface");
			String protocol = iface == null ? null : protocols.get(iface.getAttribute("name"));
			result.addAccessory(new AccessoryRecord(accessory.getTagName(), accessory.getAttribute("name"),
				accessory.getAttribute("state"), address(accessory), protocol));
			// A repeated accessory name keeps the type of the last one.
			accessoryTypes.put(accessory.getAttribute("name"), accessory.getAttribute("type"));
		}
		for (Element block : children(first(controlItems, "blocks"), "block")) {
			result.addBlock(block(block));
		}
		for (Element locomotive : children(first(controlItems, "locomotives"), "locomotive")) {
			result.addLocomotive(locomotive(locomotive));
		}

		// Switchboards come after the accessories because layout items fall back to the types
		// collected above.
		for (Element switchboard : children(first(root, "switchboards"), "switchboard")) {
			String switchboardName = switchboard.getAttribute("name");
			for (Element item : children(switchboard, "layoutItem")) {
				String type = item.getAttribute("type");
				// getAttribute returns "" for a missing attribute, so type is never null. An
				// unknown accessoryName also leaves it "".
				if (type.isBlank()) {
					type = accessoryTypes.getOrDefault(item.getAttribute("accessoryName"), "");
				}
				// Missing attributes default to index 0, grid position -1 and size 1.
				result.addLayoutItem(new LayoutItem(switchboardName, item.getAttribute("kind"),
					intAttribute(item, "index", 0), intAttribute(item, "gridX", -1), intAttribute(item, "gridY", -1),
					item.getAttribute("direction"), item.getAttribute("start"), item.getAttribute("follow"), type,
					item.getAttribute("name"), item.getAttribute("state"), intAttribute(item, "size", 1),
					item.getAttribute("feedbackName"), item.getAttribute("blockName"), item.getAttribute("accessoryName")));
			}
			for (Element link : children(switchboard, "turnoutLink")) {
				result.addRoute(new TurnoutLink(link.getAttribute("firstTurnoutId"), link.getAttribute("firstConnectorId"),
					link.getAttribute("secondTurnoutId"), link.getAttribute("secondConnectorId")));
			}
		}
		return result;
	}

	private static BlockRecord block(Element block) {
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		Element start = firstTurnout(first(block, "prev"));
		Element end = firstTurnout(first(block, "next"));
		List<CompositionItem> items = new ArrayList<>();
		for (Element item : children(block, "compositionItem")) {
			items.add(new CompositionItem(item.getAttribute("catalogueId"), intAttribute(item, "count", 1)));
		}
		List<String> feedbackNames = new ArrayList<>();
		for (Element feedback : children(first(block, "feedbacks"), "feedback")) {
			feedbackNames.add(feedback.getAttribute("name"));
		}
		return new BlockRecord(block.getAttribute("name"),
			start == null ? null : start.getAttribute("name"), start == null ? null : start.getAttribute("connector"),
			end == null ? null : end.getAttribute("name"), end == null ? null : end.getAttribute("connector"),
			items, feedbackNames);
	}

	private static LocomotiveDefinition locomotive(Element element) {
		LocomotiveDefinition locomotive = new LocomotiveDefinition(element.getAttribute("name"),
			blankToNull(element.getAttribute("type")));
		Element iface = first(element, "interface");
		if (iface != null) {
			locomotive.setInterfaceName(blankToNull(iface.getAttribute("name")));
			// The address is set only when an interface child exists.
			locomotive.setAddress(address(element));
		}
		Element decoder = first(element, "decoder");
		if (decoder != null) {
			locomotive.setProtocol(blankToNull(decoder.getAttribute("protocol")));
		}
		Element length = first(element, "length");
		if (length != null && !length.getTextContent().isBlank()) {
			// Length text "12.34" becomes 123 tenths. Non-numeric text throws
			// NumberFormatException and ends the parse.
			locomotive.setLengthTenthCm((int) Math.round(Double.parseDouble(length.getTextContent().trim()) * 10.0));
		}
		locomotive.setFunctionCount(children(first(element, "functions"), "function").size());
		return locomotive;
	}

	/** The address of an item's {@code <interface address/>} child, 0 when it has none. */
	private static int address(Element element) {
		Element iface = first(element, "interface");
		return iface == null ? 0 : intAttribute(iface, "address", 0);
	}

	private static Element firstTurnout(Element side) {
		if (side == null) {
			return null;
		}
		NodeList turnouts = side.getElementsByTagName("turnout");
		return turnouts.getLength() == 0 ? null : (Element) turnouts.item(0);
	}

	/**
	 * Decimals are rounded: "2.5" gives 3, "-1.5" gives -1. Non-numeric text throws
	 * NumberFormatException.
	 */
	private static int intAttribute(Element element, String name, int defaultValue) {
		String value = element.getAttribute(name).trim();
		return value.isEmpty() ? defaultValue : (int) Math.round(Double.parseDouble(value));
	}

	private static String blankToNull(String value) {
		// Non-blank values come back trimmed.
		return value == null || value.isBlank() ? null : value.trim();
	}
}
