package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.errors.EditorException;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDEnumeration;
import com.wutka.dtd.DTDElement;

import java.util.StringTokenizer;

public class DtdAttributeValidator {

	/**
	 * Validate Attribute And Value.
	 * 
	 * @param settings
	 *            settings providing the DTD and the document
	 * @param currentElement
	 *            the element the attribute belongs to
	 * @param attributeName
	 *            name of the attribute
	 * @param attributeValue
	 *            value to validate
	 * @return <code>true</code> if the value is valid
	 * @throws EditorException
	 *             if the attribute is unknown or the value is invalid
	 */
	public static boolean validateAttribute(EditorSettings settings, HtmlElement currentElement, String attributeName, String attributeValue) throws EditorException {
		String currentElementName2 = currentElement.getTagName();
		if (currentElementName2 == null) {
			throw new IllegalArgumentException("String Element is null");
		}
		
		DTD dTdObject = (DTD) settings.getDocumentObject();
		if (dTdObject == null) {
			throw new IllegalArgumentException("DTD Object is null");
		}
		
		// get the reference of DTDElement using the element name from dtd.
		DTDElement dTdElement = (DTDElement) (dTdObject.elements.get(currentElementName2));
		if (dTdElement == null) {
			throw new IllegalArgumentException("Validation cannot be proceed because DTDElement is not found");
		}
		
		// Check Attribute Name and Value.
		Object objAttributeKey = null;
		try {
			objAttributeKey = ((DTDAttribute) dTdElement.attributes.get(attributeName)).type;
		} catch(Exception e) {
			throw new EditorException("");
		}
		
		String attributeName2 = attributeName.trim();
		String attributeValue2 = attributeValue.trim();

		boolean isPass = objAttributeKey.toString().equalsIgnoreCase("");

		if (isPass || ("name".equals(attributeName2) && "".equals(currentElementName2))) {
			// Make sure id name or form name is not duplicated 
			HtmlElement elem = settings.getEditor().findElementById(attributeValue2);
			if (null != elem && currentElement != elem) { // value is already used by another element
				throw new EditorException("" + attributeValue2);
		 	}
			if (!isPass) {
				isPass = null != currentElement.getAttributes().getProperty("");
			}
		}

		boolean hasAttributeIdName = isPass;
		if (hasAttributeIdName) {
			isPass = isIdName(attributeValue2);
		} else {
			isPass = true;
			
			// Check attribute is CDATA
			if (objAttributeKey.toString().equalsIgnoreCase("CDATA")) {
				isPass = true;
			}
			// Check attribute with enumslist
			else if (objAttributeKey instanceof DTDEnumeration) {
				isPass = false;

				String[] attEnumsKeys = ((DTDEnumeration) objAttributeKey).getItems();
				{
					for (int j = 0; j < attEnumsKeys.length; j++) {

						String strKey = attEnumsKeys[j];
						
						if (strKey.trim().equalsIgnoreCase(attributeValue2)) {
							isPass = true;
							break;
						}
					}
				}
				if (!isPass) {
					throw new EditorException(attributeValue2 + "");
				}
			} else if (objAttributeKey.toString().equalsIgnoreCase("NMTOKEN")) {

				isPass = isNmtoken(attributeValue2);
			} else if (objAttributeKey.toString().equalsIgnoreCase("NMTOKENS")) {

				StringTokenizer attTokens = new StringTokenizer(attributeValue2, " ");
				while (attTokens.hasMoreElements()) {
					String tok = attTokens.nextToken();
					if (!isNmtoken(tok)) {
						isPass = false;
						break;
					}
				}
			} else if (objAttributeKey.toString().equalsIgnoreCase("IDREF")) {
				isPass = isIdName(attributeValue2);
			} else if (objAttributeKey.toString().equalsIgnoreCase("IDREFS")) {
				StringTokenizer attTokens = new StringTokenizer(attributeValue2, " ");
				while (attTokens.hasMoreElements()) {
					String tok = attTokens.nextToken();
					if (!isIdName(tok)) {
						isPass = false;
						break;
					}
				}
			}
		}

		return isPass;
	}

	/**
	 * Check whether string value is proper attribute-name (NMToken)
	 * 
	 * @param token
	 *            string value to be checked
	 * @return <code>true</code>, if string value is valid attribute-name
	 *         <code>false</code> if it is empty or contains a space
	 * @throws EditorException
	 *             if a character is not allowed
	 */
	private static boolean isNmtoken(String token) throws EditorException {
		
		if ((token == null) || (token.length() == 0) || (token.indexOf(" ") != -1)) {
			return false;
		}
		
		int length = token.length();
		for (int i = 0; i < length; i++) {
			// every character must be a valid name character
			if (!FontNames.isNameChar(token.charAt(i))) {
				throw new EditorException(token + "");
			}
		}

		return true;
	}

	/**
	 * Check whether string value is id-name constraints (ID).
	 * 
	 * @param token
	 *            string value to be processed
	 * @return <code>true</code>, if string value is valid id-name
	 *         <code>false</code> if it is empty or contains a space
	 * @throws EditorException
	 *             if the value is not a valid name
	 */
	private static boolean isIdName(String token) throws EditorException {

		if ((token == null) || (token.length() == 0) || (token.indexOf(" ") != -1)) {
			return false;
		}

		token.charAt(0);

		if (FontNames.isName(token)) {
			return true;
		} else {
			throw new EditorException(token + "");
		}
	}
}
