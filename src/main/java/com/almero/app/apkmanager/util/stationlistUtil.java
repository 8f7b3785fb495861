package com.almero.app.apkmanager.util;

import android.content.Context;

import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.protocol.protocolTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The cached package lists (installed apps, backups on the SD card) as XML files, in the short
 * tags of the store protocol: one APIF element per package under an SRS root, each field a child
 * element holding its text, e.g.
 * <pre>
 * &lt;SRS&gt;&lt;APIF&gt;&lt;PKNM&gt;com.example&lt;/PKNM&gt;&lt;APNM&gt;Example&lt;/APNM&gt;...&lt;/APIF&gt;&lt;/SRS&gt;
 * </pre>
 * Fields: PKNM packageName, APNM app_name, PKVC versionCode, PKVN versionName, PKSZ pkgSize,
 * PKDT pkgCreateDate, PKDC pkgDescription, PKSR sOurceDir, PKRC pkgRunCount, PKRT pkgRunTime,
 * PKDE pkgIsdelteable. A null field is left out. Icons are not cached.
 */
public class stationlistUtil {

	private Context mContext;

	public stationlistUtil(Context context) {
		mContext = context;
	}

	/** True when the cache file at path exists and is not empty. */
	public boolean iscachelistfileexist(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		return file.isFile() && file.length() > 0;
	}

	/** The parsed cache file at path. */
	public Document getDocumentFromfilepath(String path)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		return builder.parse(new File(path));
	}

	/** The packages of a list of APIF elements; an element without a package name is skipped. */
	public List<protocolPkgInfo> makelistwithnodelist(NodeList apkList) {
		List<protocolPkgInfo> list = new ArrayList<protocolPkgInfo>();
		if (apkList == null) {
			return list;
		}
		for (int i = 0; i < apkList.getLength(); i++) {
			Node node = apkList.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element apk = (Element) node;
			protocolPkgInfo item = new protocolPkgInfo();
			item.packageName = getText(apk, protocolTag.PKG_NAME_TAG[1]);
			if (item.packageName == null) {
				continue;
			}
			item.app_name = getText(apk, protocolTag.APP_NAME_TAG[1]);
			item.versionCode = getText(apk, protocolTag.PKG_VERSIONCODE_TAG[1]);
			item.versionName = getText(apk, protocolTag.PKG_VERSIONNAME_TAG[1]);
			item.pkgSize = getText(apk, protocolTag.PKG_SIZE_TAG[1]);
			item.pkgCreateDate = getText(apk, protocolTag.PKG_CREATEDATE_TAG[1]);
			item.pkgDescription = getText(apk, protocolTag.PKG_DESCRIPTION_TAG[1]);
			item.sOurceDir = getText(apk, protocolTag.PKG_SRCDIR_TAG[1]);
			item.pkgRunCount = (int) getNumber(apk, protocolTag.PKG_RUNCOUNT_TAG[1]);
			item.pkgRunTime = getNumber(apk, protocolTag.PKG_RUNTIME_TAG[1]);
			item.pkgIsdelteable = (int) getNumber(apk, protocolTag.PKG_DELETEABLE_TAG[1]);
			list.add(item);
		}
		return list;
	}

	/** The cached list at path, or null when there is none or it cannot be read. */
	public List<protocolPkgInfo> getlistfromxml(String path) {
		if (!iscachelistfileexist(path)) {
			return null;
		}
		try {
			Document dom = getDocumentFromfilepath(path);
			return makelistwithnodelist(dom.getElementsByTagName(protocolTag.SKY_APK_INFO[1]));
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Writes list (protocolPkgInfo items; others are skipped) to the cache file at path, through
	 * a temporary file that replaces the old one only when complete. False when nothing was
	 * written.
	 */
	public boolean makelisttoxmlfile(List<?> list, String path) {
		if (list == null || path == null) {
			return false;
		}
		File file = new File(path);
		File tmp = new File(path + ".tmp");
		try {
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = dom.createElement(protocolTag.SKY_RESPONSE_TAG[1]);
			dom.appendChild(root);
			for (Object obj : list) {
				if (!(obj instanceof protocolPkgInfo)) {
					continue;
				}
				protocolPkgInfo item = (protocolPkgInfo) obj;
				Element apk = dom.createElement(protocolTag.SKY_APK_INFO[1]);
				addText(dom, apk, protocolTag.PKG_NAME_TAG[1], item.packageName);
				addText(dom, apk, protocolTag.APP_NAME_TAG[1], item.app_name);
				addText(dom, apk, protocolTag.PKG_VERSIONCODE_TAG[1], item.versionCode);
				addText(dom, apk, protocolTag.PKG_VERSIONNAME_TAG[1], item.versionName);
				addText(dom, apk, protocolTag.PKG_SIZE_TAG[1], item.pkgSize);
				addText(dom, apk, protocolTag.PKG_CREATEDATE_TAG[1], item.pkgCreateDate);
				addText(dom, apk, protocolTag.PKG_DESCRIPTION_TAG[1], item.pkgDescription);
				addText(dom, apk, protocolTag.PKG_SRCDIR_TAG[1], item.sOurceDir);
				addText(dom, apk, protocolTag.PKG_RUNCOUNT_TAG[1], Integer.toString(item.pkgRunCount));
				addText(dom, apk, protocolTag.PKG_RUNTIME_TAG[1], Long.toString(item.pkgRunTime));
				addText(dom, apk, protocolTag.PKG_DELETEABLE_TAG[1], Integer.toString(item.pkgIsdelteable));
				root.appendChild(apk);
			}

			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				transformer.transform(new DOMSource(dom), new StreamResult(out));
			} finally {
				out.close();
			}
			if (!tmp.renameTo(file)) {
				tmp.delete();
				return false;
			}
			return true;
		} catch (ParserConfigurationException e) {
		} catch (TransformerException e) {
		} catch (IOException e) {
		}
		tmp.delete();
		return false;
	}

	private static void addText(Document dom, Element parent, String tag, String value) {
		if (value == null) {
			return;
		}
		Element child = dom.createElement(tag);
		child.appendChild(dom.createTextNode(value));
		parent.appendChild(child);
	}

	private static String getText(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return null;
		}
		return nodes.item(0).getTextContent();
	}

	private static long getNumber(Element parent, String tag) {
		String text = getText(parent, tag);
		if (text == null) {
			return 0;
		}
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
