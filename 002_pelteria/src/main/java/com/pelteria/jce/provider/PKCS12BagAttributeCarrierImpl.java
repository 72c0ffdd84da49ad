/*
 * Keeps PKCS#12 bag attributes in a Hashtable for lookup and in a Vector that records the order in
 * which each OID was first set, so getBagAttributeKeys enumerates in that order.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * PKCS#12 bag attributes of a key, kept in the order they were set.
 */
class PKCS12BagAttributeCarrierImpl implements PKCS12BagAttributeCarrier {

	private Hashtable pkcs12Attributes = new Hashtable();
	private Vector pkcs12Ordering = new Vector();

	public void setBagAttribute(DERObjectIdentifier oid, DEREncodable attribute) {
		// Setting an OID again replaces its value but keeps its first position, so the order list
		// never holds duplicates. As with any Hashtable, a null OID or attribute throws
		// NullPointerException.
		if (!pkcs12Attributes.containsKey(oid)) {
			pkcs12Ordering.addElement(oid);
		}
		pkcs12Attributes.put(oid, attribute);
	}

	public DEREncodable getBagAttribute(DERObjectIdentifier oid) {
		return (DEREncodable) pkcs12Attributes.get(oid);
	}

	public Enumeration getBagAttributeKeys() {
		return pkcs12Ordering.elements();
	}
}
