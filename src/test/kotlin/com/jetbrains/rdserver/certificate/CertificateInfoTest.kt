/*
 * Builds a throwaway CA and a guest certificate that it signs, both in memory, and checks how
 * CertificateInfo reads a two-certificate chain. The guest's subject carries a common name, a
 * unique identifier, a pseudonym and, optionally, a title. The expectations show that the pair may
 * come in either order and that the fingerprint is the CA's. They also show that a single
 * certificate, an unrelated pair and a subject without a title are all refused.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.platform.util.sha3Fingerprint
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date

class CertificateInfoTest {
    private val caKeys = keys()
    private val caName = X500Name("CN=Guest CA")
    /**
     * The CA is self-signed: its subject and issuer share the same name and key pair.
     */
    private val ca = certificate(caName, caName, caKeys, caKeys)

    private fun keys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private fun certificate(subject: X500Name, issuer: X500Name, subjectKeys: KeyPair, issuerKeys: KeyPair): X509Certificate {
        // The nanosecond clock is used as the serial number, so certificates made one after
        // another get different serials.
        val builder = JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(System.nanoTime()), Date(0), Date(4_000_000_000_000), subject, subjectKeys.public)
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    private fun client(withTitle: Boolean = true): X509Certificate {
        val name = X500NameBuilder(BCStyle.INSTANCE)
            .addRDN(BCStyle.CN, "Ann <Lee>")
            .addRDN(BCStyle.UNIQUE_IDENTIFIER, "client-42")
            .addRDN(BCStyle.PSEUDONYM, "annie")
            .apply { if (withTitle) addRDN(BCStyle.T, "Guest!") }
            .build()
        return certificate(name, caName, keys(), caKeys)
    }

    @Test
    fun `a guest's certificate pair gives its identity in either order`() {
        val client = client()
        for (pair in listOf(listOf(ca, client), listOf(client, ca))) {
            val info = CertificateInfo(pair)
            // The expected values show the common name losing its angle brackets and the title
            // losing its exclamation mark.
            assertEquals("Ann Lee", info.commonName)
            assertEquals(ClientId("client-42"), info.clientId)
            assertEquals("Guest", info.title)
            assertEquals("annie", info.pseudonym)
            assertEquals(ca.sha3Fingerprint, info.fingerprint)
        }
    }

    @Test
    fun `a wrong count, an unrelated pair and a missing attribute are refused`() {
        // The wrong count fails as an illegal argument, while the unrelated self-signed pair and
        // the missing title fail as illegal states.
        assertThrows<IllegalArgumentException> { CertificateInfo(listOf(ca)) }
        val otherKeys = keys()
        val other = certificate(X500Name("CN=Other"), X500Name("CN=Other"), otherKeys, otherKeys)
        assertThrows<IllegalStateException> { CertificateInfo(listOf(ca, other)) }
        assertThrows<IllegalStateException> { CertificateInfo(listOf(ca, client(withTitle = false))) }
    }
}
