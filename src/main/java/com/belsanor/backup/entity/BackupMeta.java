/*
 * Holds the metadata of one backup set and stores it as one XML document zipped into an entry
 * named backupinfo on a Transport. save streams the root attributes, an optional password check
 * value and one entity element per handler through writeXml and writeEntity. load reverses this:
 * it parses the XML into fields and, in readEntities, recreates each handler whose name matches a
 * known EntityType. Handlers are kept in _entities, and getOrderedEntities moves contacts and the
 * call log to the end. Instances compare by backup date, so sorting orders sets oldest first.
 */
package com.belsanor.backup.entity;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.util.CryptoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class BackupMeta implements Comparable {

    private static final String TAG = BackupMeta.class.getSimpleName();

    private Date _date = null;
    private String _name = null;
    private String _dir = null;
    private String _type = null;
    private ArrayList _entities = null;
    /**
     * Check value: a fixed constant encrypted with the password, stored in the XML as decimal
     * BigInteger text and compared by checkPassword.
     */
    private byte _test[] = null;
    private boolean _compressed = false;
    private boolean _encrypted = false;
    /**
     * Stays -1 until load reads the length attribute.
     */
    private long _length = -1;
    /**
     * load replaces this with the file's version attribute, while writeXml always writes 1.1.
     */
    private double _version = 1.1;
    private String _pwd = "";
    /**
     * Starts as this device's path; load replaces both paths with the recorded ones when the file
     * has them, and isCustomLocation compares them.
     */
    private String _externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String _rootPath = Environment.getRootDirectory().getAbsolutePath();
    private final Context context;

    @Override
    public int compareTo(Object o) {
	BackupMeta m = (BackupMeta) o;
	// Explicit comparisons avoid the overflow that narrowing a long difference to int could cause;
	// a non-BackupMeta argument throws ClassCastException.
	return _date.getTime() > m._date.getTime() ? 1 : _date.getTime() < m._date.getTime() ? -1 : 0;
    }

    public BackupMeta(Context context) {
	this.context = context;
	_date = new Date();
	_entities = new ArrayList();
	// The default name is the creation date in long UK format.
	_name = DateFormat.getDateInstance(DateFormat.LONG, Locale.UK).format(_date);
    }

    public String getName() {
	return _name;
    }

    public void setName(String name) {
	_name = name;
    }

    public String getType() {
	return _type;
    }

    public Date getDate() {
	return _date;
    }

    public long getLength() {
	return _length;
    }

    /**
     * Every other handler keeps its relative order, then contacts, then the call log; if
     * duplicates exist, only the last contacts and call log handlers are kept.
     */
    public ArrayList<BackupHandler> getOrderedEntities() {
	ArrayList list = new ArrayList();

	BackupHandler callLog = null;
	BackupHandler contact = null;

	Iterator i = _entities.iterator();
	while (i.hasNext()) {
	    BackupHandler tool = (BackupHandler) i.next();
	    if (tool.getType() == EntityType.CONTACTS) {
		contact = tool;
	    } else if (tool.getType() == EntityType.CALL_LOG) {
		callLog = tool;
	    } else {
		list.add(tool);
	    }
	}

	// When both are present, contacts always come before the call log.
	if ((contact != null) && (callLog != null)) {
	    list.add(contact);
	    list.add(callLog);
	} else if (contact != null) {
	    list.add(contact);
	} else if (callLog != null) {
	    list.add(callLog);
	}

	return list;
    }

    public void addEntity(BackupHandler entity) {
	_entities.add(entity);
    }

    public void setDir(String dir) {
	_dir = dir;
    }

    public String getDir() {
	if (_dir != null) {
	    return _dir;
	}

	// Builds a year.month.day-hour_minute_second pattern; the result is cached in _dir so later
	// calls return the same name.
	_dir = android.text.format.DateFormat.format(new String(new char[] { 'y', 'y', 'y', 'y', '.', 'M', 'M', '.', 'd', 'd', '-', 'k', '_', 'm', 'm', '_', 's', 's' }), _date).toString();
	return _dir;
    }

    public void save(Transport transport) throws IOException {
	save(transport, _compressed, _pwd);
    }

    public void save(Transport transport, boolean compress, String password) throws IOException {
	Log.v("com.belsanor.backup", TAG + ".save() begin");
	// The old file is removed first so the new zip is written from scratch.
	transport.deleteFile("backupinfo");

	OutputStream os = transport.openOutputStream("backupinfo");
	ZipOutputStream zos = new ZipOutputStream(os);
	ZipEntry zipEntry = new ZipEntry("backupinfo");
	zos.putNextEntry(zipEntry);
	writeXml(zos, transport, compress, password);
	zos.closeEntry();
	zos.flush();
	// Closing the zip writes its trailer before completeTransfer ends the transfer.
	zos.close();

	transport.completeTransfer(true);

	// On SD card storage an empty .nomedia file is also written, keeping the media scanner out of
	// the backup folder.
	if (transport.getType() == TransportType.SDCARD) {
	    os = transport.openOutputStream(".nomedia");
	    if (os != null) {
		os.close();
	    }
	    transport.completeTransfer(true);
	}

	Log.v("com.belsanor.backup", TAG + ".save() finish");
    }

    private void writeXml(OutputStream os, Transport transport, boolean compress, String password) throws IOException {
	XmlSerializer xml = Xml.newSerializer();

	// The total must be known first because it is an attribute of the root tag, which is written
	// before any child.
	long totalSize = 0L;
	Iterator i = _entities.iterator();
	while (i.hasNext()) {
	    BackupHandler entity = (BackupHandler) i.next();
	    totalSize += entity.estimateSize(transport, compress, password);
	}

	xml.setOutput(os, "UTF-8");
	xml.startDocument("UTF-8", true);
	xml.startTag("", "backup");
	xml.attribute("", "name", _name);
	xml.attribute("", "version", "1.1");
	xml.attribute("", "date", _date.getTime() + "");
	xml.attribute("", "length", totalSize + "");
	xml.attribute("", "compressed", _compressed + "");
	// The encrypted flag depends only on whether _pwd is non-empty.
	xml.attribute("", "encrypted", !TextUtils.isEmpty(_pwd) + "");
	xml.attribute("", "rootpath", Environment.getRootDirectory().getAbsolutePath());
	xml.attribute("", "externalpath", Environment.getExternalStorageDirectory().getAbsolutePath());
	if (!TextUtils.isEmpty(_pwd)) {
	    // The check value goes into a CDATA section ahead of the entity tags; nothing is written
	    // when encryption returns null or an empty array.
	    _test = CryptoUtils.encrypt("A901A378-E0F4-11DF-AE4F-6EA3DFD72085".getBytes(), _pwd);
	    if ((_test != null) && (_test.length > 0)) {
		xml.cdsect(new BigInteger(_test).toString());
	    }
	}

	i = _entities.iterator();
	while (i.hasNext()) {
	    BackupHandler entity = (BackupHandler) i.next();
	    writeEntity(entity, xml, transport, compress, password);
	}

	xml.endTag("", "backup");
	xml.endDocument();
    }

    public void load(Transport transport) throws IOException, ParserConfigurationException {
	ZipInputStream zis = null;
	InputStream is = null;

	try {
	    if (transport.getType() == TransportType.SDCARD) {
		String state = Environment.getExternalStorageState();
		Log.i("com.belsanor.backup", "load: transport: TYPE.SDCARD, state: " + state);

		// A removed or unmounted card fails fast with IOException before any stream is opened.
		if (Environment.MEDIA_REMOVED.equals(state) || Environment.MEDIA_BAD_REMOVAL.equals(state) || Environment.MEDIA_UNMOUNTED.equals(state)) {
		    // User ejected the sd card probably
		    throw new IOException();
		}
	    }

	    is = transport.openInputStream("backupinfo");

	    // A missing backupinfo file is reported as IOException.
	    if (is == null) {
		throw new IOException();
	    }

	    zis = new ZipInputStream(is);

	    ZipEntry zipEntry = null;
	    Document db = null;

	    try {
		// A read error is logged and leaves zipEntry null, which leads to the IOException in the
		// else branch below.
		zipEntry = zis.getNextEntry();
	    } catch (Exception e) {
		Log.e("com.belsanor.backup", TAG + " zipEntry failed", e);
	    }

	    if (zipEntry != null) {
		Log.i("com.belsanor.backup", "Found zip entry: " + zipEntry.getName());

		if (zipEntry.isDirectory()) {
		    throw new IOException();
		}

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
		    // Refuse DOCTYPE declarations where the parser supports it
		    docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		    // The parser does not know this feature
		}
		// Entity references are left unexpanded.
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

		try {
		    db = docBuilder.parse(zis);
		} catch (Exception e) {
		    Log.e("com.belsanor.backup", TAG + " db.parse( failed", e);
		    // Any parse error is rethrown as IOException carrying the original message.
		    throw new IOException(e.getMessage());
		}
		Element root = db.getDocumentElement();

		String date = root.getAttribute("date");
		String length = root.getAttribute("length");
		String compressed = root.getAttribute("compressed");
		String encrypted = root.getAttribute("encrypted");
		String name = root.getAttribute("name");
		String version = root.getAttribute("version");
		// Boolean.valueOf yields false for missing or unexpected text, whereas the numeric parses
		// below throw NumberFormatException on an absent attribute.
		_compressed = Boolean.valueOf(compressed).booleanValue();
		_encrypted = Boolean.valueOf(encrypted).booleanValue();
		_name = name;
		_version = (new Double(version)).doubleValue();
		_date.setTime(Long.valueOf(date).longValue());
		_length = Long.valueOf(length).longValue();
		// Files without rootpath keep this device's paths.
		if (root.hasAttribute("rootpath")) {
		    _rootPath = root.getAttribute("rootpath");
		    _externalPath = root.getAttribute("externalpath");
		}
		readEntities(root);
	    } else {
		Log.d("com.belsanor.backup", " .BucketMeta.load:  Found zip entry: null");
		throw new IOException();
	    }
	} finally {
	    // Close errors are ignored so cleanup never masks the original outcome.
	    if (zis != null) {

		try {
		    zis.close();
		} catch (IOException ex) {
		    // Nothing to do here
		} catch (NullPointerException ex) {
		    // Nothing to do here
		}
	    }

	    if (is != null) {

		try {
		    is.close();
		} catch (IOException ex) {
		    // Nothing to do here
		} catch (NullPointerException ex) {
		    // Nothing to do here
		}
	    }
	}

	// Reached only after a successful load; any exception skips it.
	transport.completeTransfer(true);
    }

    private void writeEntity(BackupHandler entity, XmlSerializer xml, Transport transport, boolean compress,
	    String password) throws IOException {
	xml.startTag("", "entity");
	xml.attribute("", "name", entity.getName());
	xml.attribute("", "length", "" + entity.estimateSize(transport, compress, password));
	// Handlers that return sub-items become nested entity tags through recursion; a null list
	// nests nothing.
	ArrayList items = entity.listItems(transport, compress, password);
	if (items != null) {
	    Iterator i = items.iterator();
	    while (i.hasNext()) {
		BackupHandler item = (BackupHandler) i.next();
		writeEntity(item, xml, transport, compress, password);
	    }
	}
	xml.endTag("", "entity");
    }

    private void readEntities(Element root) {
	NodeList entityNodes = root.getChildNodes();
	if (entityNodes != null) {
	    int len = entityNodes.getLength();
	    // Children are visited last to first, so entities are appended in reverse document order.
	    for (int i = len - 1; i >= 0; --i) {
		Node tagNode = entityNodes.item(i);
		switch (tagNode.getNodeType()) {
		case Node.ELEMENT_NODE: {
		    Element entityNode = (Element) tagNode;
		    String name = entityNode.getAttribute("name");
		    String length = entityNode.getAttribute("length");

		    // Iterate the entities to see if we recognize this type
		    BackupHandler entity = null;
		    for (EntityType type : EntityType.values()) {
			// The first matching type wins; unrecognised names are skipped without error.
			if (type.getName(context).equals(name)) {
			    entity = type.createHandler(context);
			    break;
			}
		    }

		    if (entity != null) {
			// The stored length seeds the handler's size cache, so estimateSize returns it without
			// querying.
			entity.removeItem(Long.valueOf(length).longValue());
			_entities.add(entity);
		    }
		}
		    break;
		case Node.CDATA_SECTION_NODE:
		    CDATASection secNode = (CDATASection) tagNode;
		    String value = secNode.getData();
		    // With reverse iteration, the first CDATA section in document order is assigned last
		    // and so wins.
		    _test = new BigInteger(value).toByteArray();
		    break;
		default:
		    break;
		}
	    }
	}
    }

    public boolean isCompressed() {
	return _compressed;
    }

    public void setCompressed(boolean compressed) {
	_compressed = compressed;
    }

    public boolean isEncrypted() {
	// True if the file said encrypted or a password is currently set.
	return _encrypted | _pwd.length() > 0;
    }

    public String getPassword() {
	return _pwd;
    }

    public void setPassword(String password) {
	_pwd = password;
    }

    public boolean checkPassword(String password) {
	// Stays true whenever either value is null, since no comparison is made then.
	boolean result = true;
	byte[] temp = CryptoUtils.encrypt("A901A378-E0F4-11DF-AE4F-6EA3DFD72085".getBytes(), password);
	if ((temp != null) && (_test != null)) {
	    // _test was read back from its decimal form, which drops leading sign bytes
	    result = new BigInteger(temp).equals(new BigInteger(_test));
	}
	return result;
    }

    @Override
    public String toString() {
	return "BucketMeta [_date=" + _date + ", _name=" + _name + ", _dir=" + _dir + ", _entities=" + _entities
		+ ", _test=" + Arrays.toString(_test) + ", _compressed=" + _compressed + ", _encrypted=" + _encrypted
		+ ", _length=" + _length + ", _pwd=" + _pwd + ", _type=" + _type + "]";
    }

    public String getExternalPath() {
	return _externalPath;
    }

    public String getRootPath() {
	return _rootPath;
    }

    public boolean isCustomLocation() {
	// True when either saved path differs, ignoring case, from the current device path; before
	// load both fields hold this device's values.
	if (!_externalPath.equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())
		|| !_rootPath.equalsIgnoreCase(Environment.getRootDirectory().getPath())) {
	    return true;
	}
	return false;
    }
}
