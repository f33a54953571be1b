package com.evlarix.xbox.dynamic.utils

import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

object CertUtils {
    /**
     * PEM 能解析为 X.509 证书且当前在有效期内
     */
    fun validateCert(pem: String): Boolean = try {
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(pem.byteInputStream()) as X509Certificate
        cert.checkValidity()
        true
    } catch (_: Exception) {
        false
    }
}
