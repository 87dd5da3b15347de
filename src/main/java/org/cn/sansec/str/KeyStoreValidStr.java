/*
 * Immutable pair of a private key and its certificate; getPublicKey reads the key from the
 * certificate on each call, so it needs a non-null certificate.
 */
package org.cn.sansec.str;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * 从PFX读出的私钥和证书.
 */
public class KeyStoreValidStr {

    private final PrivateKey privateKey;
    private final Certificate certificate;

    public KeyStoreValidStr(PrivateKey privateKey, Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }
}
