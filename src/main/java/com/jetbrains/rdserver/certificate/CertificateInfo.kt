/*
 * Turns a two-certificate chain into a client's identity fields. The constructor works out which
 * certificate the other one issued and reads subject attributes from that client certificate. It
 * fingerprints the issuing certificate. All parsing runs once in the init block, which throws if
 * the check fails or a required attribute is missing. description() formats the parsed values as
 * one line.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.platform.util.sha3Fingerprint
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import java.security.cert.X509Certificate
import java.util.Date

internal class CertificateInfo(certificates: List<X509Certificate>) {
  val serialNumber: String?
  val commonName: String
  val clientId: ClientId
  val title: String
  val fingerprint: String
  val pseudonym: String?
  val validFrom: Date

  companion object {
    /**
     * Compiled once and shared by every instance; sanitize deletes each match rather than
     * rejecting the value.
     */
    private val sanitizeRegex = CertificateStrings.sanitizePattern.toRegex()
  }

  private fun sanitize(value: String): String {
    return sanitizeRegex.replace(value, "")
  }
  
  private fun removeDisallowedChars(value: String): String = RdConstants.notAllowedNameCharactersRegex.replace(value, "")

  // Value of the attribute, or null unless the name holds it exactly once
  private fun X500Name.getAttributeValue(name: ASN1ObjectIdentifier): String? {
    return getRDNs(name)
      .flatMap { it.typesAndValues.toList() }
      .map { it.value.toString() }
      .singleOrNull()
  }

  init {
    // The message lists every subject name, so a three-certificate list reports all three.
    if (certificates.size != 2) throw IllegalArgumentException(CertificateStrings.sizeMessageStart + certificates.size + CertificateStrings.sizeMessageMiddle + certificates.joinToString { it.subjectX500Principal.name })

    // The certificate issued by the other one is the client certificate
    val (client, ca) = when {
      // The input order does not matter: [ca, client] and [client, ca] give the same pair.
      certificates[0].subjectX500Principal == certificates[1].issuerX500Principal -> Pair(certificates[1], certificates[0])
      certificates[0].issuerX500Principal == certificates[1].subjectX500Principal -> Pair(certificates[0], certificates[1])
      else -> error(CertificateStrings.unrelatedCertificatesMessage)
    }

    val clientSubject = X500Name.getInstance(client.subjectX500Principal.encoded)

    validFrom = client.notBefore

    // Optional: null when the attribute is absent or appears more than once.
    serialNumber = clientSubject.getAttributeValue(BCStyle.SERIALNUMBER)?.let { sanitize(it) }
    // A required attribute that is absent or repeated ends construction with
    // IllegalStateException.
    commonName = clientSubject.getAttributeValue(BCStyle.CN)?.let { removeDisallowedChars(it) } ?: error(CertificateStrings.missingCommonNameMessage)
    title = clientSubject.getAttributeValue(BCStyle.T)?.let { sanitize(it) } ?: error(CertificateStrings.missingTitleMessage)
    clientId = ClientId(clientSubject.getAttributeValue(BCStyle.UNIQUE_IDENTIFIER)?.let { sanitize(it) } ?: error(CertificateStrings.missingUniqueIdentifierMessage))
    // The fingerprint comes from the issuer, not the client certificate.
    fingerprint = ca.sha3Fingerprint
    pseudonym = clientSubject.getAttributeValue(BCStyle.PSEUDONYM)
  }

  fun description(): String = "$commonName ($title, $clientId, $fingerprint)"
}
