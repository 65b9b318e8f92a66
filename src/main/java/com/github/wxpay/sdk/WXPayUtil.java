/*
 * Static helpers for WeChat's XML messages: nonces, timestamps, HMAC-SHA256 signing and checking,
 * and conversion between flat XML and a string map. Only the root element's direct children are
 * mapped, so nested structure is not kept.
 */
package com.github.wxpay.sdk;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WXPayUtil {

    /**
     * @return 当前时间戳（秒）
     */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static String generateNonceStr() {
        // A random UUID with its four hyphens removed, which leaves 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 按key排序，去掉sign和空值，拼成k=v&...&key=KEY，再用KEY做HMAC-SHA256，转大写十六进制
     */
    public static String generateSignature(Map<String, String> data, String key, WXPayConstants.SignType signType) {
        StringBuilder sb = new StringBuilder();
        // TreeSet sorts the keys in String natural order. For example, {total_fee=1, body=x} with
        // key K gives body=x&total_fee=1&key=K.
        for (String k : new TreeSet<>(data.keySet())) {
            String v = data.get(k);
            // sign is skipped so a received message can be rechecked with its own sign present.
            // Null and blank values are dropped and the rest are trimmed, so an empty field never
            // changes the result.
            if (!k.equals("sign") && v != null && !v.trim().isEmpty()) {
                sb.append(k).append('=').append(v.trim()).append('&');
            }
        }
        sb.append("key=").append(key);
        // The merchant key is both the HMAC key and the last pair of the text. The hex digest is
        // uppercased, and isSignatureValid compares against this uppercase form case-sensitively.
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(sb.toString()).toUpperCase();
    }

    public static boolean isSignatureValid(Map<String, String> data, String key, WXPayConstants.SignType signType) {
        // A map with no sign is invalid straight away. Otherwise the sign is recomputed from the
        // other fields and must match exactly.
        return data.containsKey("sign") && generateSignature(data, key, signType).equals(data.get("sign"));
    }

    public static Map<String, String> xmlToMap(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With DOCTYPE declarations refused, parse throws on any document that declares one, so no
        // entities or external DTDs are processed.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Map<String, String> data = new HashMap<>();
        // Only the root's direct child elements are mapped. A nested element contributes all its
        // descendant text joined together, CDATA text is included, and a repeated tag keeps its
        // last value.
        NodeList nodes = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                data.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
            }
        }
        return data;
    }

    public static String mapToXml(Map<String, String> data) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement("xml");
        document.appendChild(root);
        // Each entry becomes a child of <xml> in the map's iteration order, which for a HashMap is
        // unsorted. Characters such as < in a value are escaped when the document is written out.
        data.forEach((k, v) -> root.appendChild(document.createElement(k)).setTextContent(v));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
