/*
 * CertificateStatus implementation that adds no state or methods of its own.
 */
package com.pelteria.ocsp;

public class UnknownStatus
    implements CertificateStatus
{
}
