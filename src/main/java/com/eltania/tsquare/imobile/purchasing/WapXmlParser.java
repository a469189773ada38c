/*
 * Parses the billing service's XML replies with a pull parser. Both public methods start from
 * newParser, which leaves the parser on the root start tag. readFields then maps each child
 * element's name to its text, and parseServiceList calls it once for each child of the root. Each
 * public method closes the input stream in its finally block, so the stream is closed on failure
 * too.
 */
package com.eltania.tsquare.imobile.purchasing;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the XML replies of the WAP billing service. validatemember.ashx:
 * <validate><status_code/><sv_name/><productkey/><expire_date/></validate> (status 400: a
 * subscribed member); list_service.ashx:
 * <service_list><service><service_name/><service_url/></service>...</service_list>.
 */
public class WapXmlParser {

	public static class ValidateEntry {
		public String status_code;
		public String sv_name;
		public String productkey;
		public String expire_date;
	}

	public static class ServiceListEntry {
		public String service_name;
		public String service_url;
	}

	public ValidateEntry parseValidateEntry(InputStream in) throws XmlPullParserException, IOException {
		try {
			// Children with other names are kept in the map but ignored; a missing child leaves
			// its field null.
			HashMap<String, String> fields = readFields(newParser(in));
			ValidateEntry entry = new ValidateEntry();
			entry.status_code = fields.get("status_code");
			entry.sv_name = fields.get("sv_name");
			entry.productkey = fields.get("productkey");
			entry.expire_date = fields.get("expire_date");
			return entry;
		} finally {
			in.close();
		}
	}

	public List<ServiceListEntry> parseServiceList(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = newParser(in);
			List<ServiceListEntry> entries = new ArrayList<ServiceListEntry>();
			// Each turn stands on one <service> start tag, and readFields reads through its end
			// tag. The next nextTag therefore reaches the next service or the root's end tag,
			// which ends the loop, so an empty root gives an empty list.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				HashMap<String, String> fields = readFields(parser);
				ServiceListEntry entry = new ServiceListEntry();
				entry.service_name = fields.get("service_name");
				entry.service_url = fields.get("service_url");
				entries.add(entry);
			}
			return entries;
		} finally {
			in.close();
		}
	}

	/** A parser standing on the root element's start tag. */
	private XmlPullParser newParser(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser take the encoding from the stream itself.
		parser.setInput(in, null);
		// nextTag skips whitespace and throws XmlPullParserException if other text comes before
		// the root.
		parser.nextTag();
		return parser;
	}

	/** The text of each child element of the current element, read up to its end tag. */
	private HashMap<String, String> readFields(XmlPullParser parser) throws XmlPullParserException, IOException {
		HashMap<String, String> fields = new HashMap<String, String>();
		// The loop stops at the current element's end tag, where nextTag returns END_TAG.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			// nextText reads the text and moves to the child's end tag; it throws if a child holds
			// nested elements. A repeated name keeps its last text.
			fields.put(name, parser.nextText());
		}
		return fields;
	}
}
