/*
 * Turns license text into a LicenseInfo by walking HtmlTokenizer tokens. Opening a known tag makes
 * it the current tag name and may set a section flag or a boolean license option. Closing a known
 * tag clears the current name, and handleText routes text tokens to the matching LicenseInfo
 * setter. Each setter appends to the signed content, so the order of elements in the input fixes
 * that content. The LicenseInfo is created in the constructor, filled in place and returned at end
 * of input.
 */
package com.dallator.eop.editor.license;

import com.dallator.eop.editor.errors.EditorException;
import com.dallator.eop.editor.html.MarkupTag;
import com.dallator.eop.editor.html.HtmlTokenizer;
import com.dallator.eop.editor.util.LangBase;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

public class LicenseParser {

	protected HtmlTokenizer tokenizer;
	protected Reader reader;
	protected MarkupTag currentTag = null;
	/**
	 * Only these element names are accepted; any other name except ? and ?xml makes parse throw.
	 * Container names such as license, address or servernames only pass through.
	 */
	static Vector knownTags = new Vector();
	protected LicenseInfo info;
	/**
	 * Name of the element whose text is being read; it is null after any known closing tag, so
	 * text between elements is dropped.
	 */
	String tagName;
	boolean inLicensee;
	boolean inLicensedSite;
	boolean inAddon;
	/**
	 * Product name read inside an addon, held until the following serialno pairs it.
	 */
	String productName;

	/** End of tape. */
	public static final int TOKEN_EOF				=	-1;
	/** No token. */
	public static final int TOKEN_NONE				=	 0;

	static {
		knownTags.addElement(new String("license"));
		knownTags.addElement(new String("licenseserialno"));
		knownTags.addElement(new String("licensee"));
		knownTags.addElement(new String("name"));
		knownTags.addElement(new String("address"));
		knownTags.addElement(new String("street"));
		knownTags.addElement(new String("city"));
		knownTags.addElement(new String("country"));
		knownTags.addElement(new String("providedby"));
		knownTags.addElement(new String("product"));
		knownTags.addElement(new String("majorversion"));
		knownTags.addElement(new String("minorversion"));
		knownTags.addElement(new String("licensetype"));
		knownTags.addElement(new String("amount"));
		knownTags.addElement(new String("unit"));
		knownTags.addElement(new String("educationalinstitutionsonly"));
		knownTags.addElement(new String("licensedsite"));
		knownTags.addElement(new String("maintenanceexpirationdate"));
		knownTags.addElement(new String("expirationdate"));
		knownTags.addElement(new String("purchasedate"));
		knownTags.addElement(new String("servernames"));
		knownTags.addElement(new String("servername"));
		knownTags.addElement(new String("advanced"));
		knownTags.addElement(new String("noactivation"));
		knownTags.addElement(new String("activationurl"));
		knownTags.addElement(new String("noevalwatermark"));
		knownTags.addElement(new String("nolabel"));
		knownTags.addElement(new String("bundledwith"));
		knownTags.addElement(new String("conditions"));
		knownTags.addElement(new String("condition"));
		knownTags.addElement(new String("publickey"));
		knownTags.addElement(new String("servleturl"));
		knownTags.addElement(new String("signatureinformation"));
		knownTags.addElement(new String("signdate"));
		knownTags.addElement(new String("signature"));
		knownTags.addElement(new String("checksum"));
		knownTags.addElement(new String("addons"));
		knownTags.addElement(new String("addon"));
		knownTags.addElement(new String("serialno"));
		knownTags.addElement(new String("versiotrackenabled"));
	}

	/**
	 * pe becomes the product prefix that LicenseInfo.validate expects.
	 */
	public LicenseParser(String input, String pe, LangBase messages) throws Exception {
		reader = new StringReader(input);
		tokenizer = new HtmlTokenizer(reader, false);
		info = new LicenseInfo(pe, messages);
	}

	public LicenseInfo parse() throws EditorException, IOException {
		int token = TOKEN_NONE;

		do {
			token = tokenizer.next();
			if (token == TOKEN_EOF) 
				return info;

			// -3: a tag was read
			if (token == -3) {
				currentTag = new MarkupTag();
				HtmlTokenizer.parseTag(tokenizer.getTokenText(), currentTag);

				tagName = currentTag.getName();

				// Vector lookup compares names with equals, so matching is case-sensitive.
				if (knownTags.contains(tagName)) {
					if (currentTag.isClosing()) {
						if (tagName.equals("licensee"))
							inLicensee = false;
						else if (tagName.equals("licensedsite"))
							inLicensedSite = false;
						else if (tagName.equals("addon"))
							inAddon = false;
						// Clearing the name keeps whitespace after a closing tag away from
						// handleText.
						tagName = null;
					} else {
						// Boolean options are set by the opening tag alone; repeating one appends
						// its word to the signed content again.
						if (tagName.equals("licensee"))
							inLicensee = true;
						else if (tagName.equals("licensedsite"))
							inLicensedSite = true;
						else if (tagName.equals("educationalinstitutionsonly"))
							info.setEducational(true);	
						else if (tagName.equals("noactivation"))
							info.setNoActivation(true);	
						else if (tagName.equals("noevalwatermark"))
							info.setNoEvalWatermark(true);	
						else if (tagName.equals("nolabel"))
							info.setNoLabel(true);	
						else if (tagName.equals("versiotrackenabled"))
							info.setVersionTrackEnabled(true);
						else if (tagName.equals("addon"))
							inAddon = true;
					}
				} else {
					// Processing instructions such as an XML declaration are skipped; their name
					// stays in tagName, but handleText has no branch for it.
					if (!tagName.equals("?") && !tagName.equals("?xml"))
						throw new EditorException("unknown tag: " + tagName); 
				}
			// -2: text was read
			} else if (token == -2 && tagName != null) {
				handleText(HtmlTokenizer.unescape(tokenizer.getTokenText().toString()));
			}
		} while (true);
	}

	/**
	 * Trims the text and dispatches on tagName; names without a branch, containers included,
	 * ignore their text.
	 */
	void handleText(String text) throws EditorException {
		text = text.trim();

		if (tagName.equals("licenseserialno")) {
			info.setSerialNo(text);
		} else if (tagName.equals("name")) {
			// name is only taken inside licensee and is ignored elsewhere.
			if (inLicensee)
				info.setLicensee(text);
		} else if (tagName.equals("street")) {
			// When both section flags are set, licensee takes precedence.
			if (inLicensee)	
				info.setStreet(text);
			else if (inLicensedSite)
				info.setSiteStreet(text);
		} else if (tagName.equals("city")) {
			if (inLicensee)
				info.setCity(text);
			else if (inLicensedSite)
				info.setSiteCity(text);
		} else if (tagName.equals("country")) {
			if (inLicensee)
				info.setCountry(text);
			else if (inLicensedSite)
				info.setSiteCountry(text);
		} else if (tagName.equals("providedby")) {
			info.setProvidedBy(text);
		} else if (tagName.equals("product")) {
			// Inside an addon, the product names the add-on rather than the main product and is
			// not signed until its serial number arrives.
			if (inAddon)
				productName = text;
			else
				info.setProduct(text);
		} else if (tagName.equals("majorversion")) {
			info.setMajorVersion(text);
		} else if (tagName.equals("minorversion")) {
			info.setMinorVersion(text);
		} else if (tagName.equals("licensetype")) {
			info.setLicenseType(text);
		} else if (tagName.equals("amount")) {
			info.setAmount(text);	
		} else if (tagName.equals("unit")) {
			info.setUnit(text);
		} else if (tagName.equals("maintenanceexpirationdate")) {
			info.setMaintenanceExpirationDate(text);
		} else if (tagName.equals("expirationdate")) {
			info.setExpirationDate(text);
		} else if (tagName.equals("purchasedate")) {
			info.setPurchaseDate(text);
 		} else if (tagName.equals("servername")) {
			info.addServerName(text);
		} else if (tagName.equals("activationurl")) {
			info.setActivationUrl(text);
		} else if (tagName.equals("bundledwith")) {
			info.setBundledWith(text);
		} else if (tagName.equals("condition")) {
			info.addCondition(text);
		} else if (tagName.equals("publickey")) {
			info.setPublicKey(text);
		} else if (tagName.equals("servleturl")) {
			info.setServletUrl(text);
		} else if (tagName.equals("serialno")) {
			// Pairs the pending add-on product with this serial and clears it, so each serialno
			// must follow its own product.
			info.addSerialNumber(productName, text);
			productName = null;
		} else if (tagName.equals("signdate")) {
			info.setSignDate(text);
		} else if (tagName.equals("signature")) {
			info.setSignature(text);
		} else if (tagName.equals("checksum")) {
			info.setChecksum(text);
		}
	}
}
