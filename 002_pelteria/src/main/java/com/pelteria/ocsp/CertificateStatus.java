/*
 * Marker type for certificate statuses, and its GOOD constant holds null.
 */
package com.pelteria.ocsp;

public interface CertificateStatus
{
    public static final CertificateStatus GOOD = null;
}
