package com.brinofen.version.utils;

import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HiXMLUtils {

	/**
	 * Reads an XML file into a tree whose root is the document element. Each element becomes a
	 * child node of its name with its trimmed text as value, and each attribute NAME="v" a child
	 * "_NAME" with value v. So <OMNGVERA IP="1.2.3.4"/> answers getChildValue("_IP").
	 */
	public static HiETF XMLFile2ETF(File file) throws IOException {
		try {
			Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getDocumentElement();
			HiETF root = HiETFFactory.createETF();
			root.setName(doc.getTagName());
			fillNode(root, doc);
			return root;
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
	}

	private static void fillNode(HiETF etf, Element elem) {
		NamedNodeMap attrs = elem.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			etf.setChildValue("_" + attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		String text = "";
		NodeList nodes = elem.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
				fillNode(etf.appendNode(node.getNodeName()), (Element) node);
			else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
				text += node.getNodeValue();
		}
		if (StringUtils.isNotBlank(text))
			etf.setValue(text.trim());
	}
}
