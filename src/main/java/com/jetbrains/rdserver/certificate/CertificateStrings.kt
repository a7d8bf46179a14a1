package com.jetbrains.rdserver.certificate

/** The texts that checking a guest's certificates uses. */
internal object CertificateStrings {
    /** Characters other than these are dropped from certificate attributes. */
    const val sanitizePattern = "[^A-Za-z0-9 ._@:-]"
    const val sizeMessageStart = "Expected 2 certificates, got "
    const val sizeMessageMiddle = ": "
    const val unrelatedCertificatesMessage = "Neither certificate is issued by the other"
    const val missingCommonNameMessage = "The client certificate has no common name"
    const val missingTitleMessage = "The client certificate has no title"
    const val missingUniqueIdentifierMessage = "The client certificate has no unique identifier"
}
