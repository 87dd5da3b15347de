/*
 * Declares a GM crypto facade built around cert slots. initLoadCert reads a PFX into the slot
 * named by certType, and later calls pick their private key and certificate by that same name, so
 * a slot must be loaded before it is used. On top of the slots sit PKCS#7 signing, verification
 * and enveloping, SM2 encryption with the slot's certificate, SM4 encryption and MAC, key
 * derivation from a key group, and SM3 digests. Many operations come in a String form and a byte[]
 * form whose name ends in Byte.
 */
package org.cn.sansec.define;

import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * 国密接口: certType is CERT_PRE_ID_P12, CERT_SESSION_KEY_P12 or CERT_ENCRYPT_KEY_P12.
 */
public interface CNInterface {

    /**
     * Must run for a certType before any call that names it; the tests expect "invalid cert type!"
     * for other names and an IOException for a wrong pin.
     */
    void initLoadCert(String path, String pin, String certType) throws Exception;

    String p7Sign(byte[] plain, String certType) throws Exception;

    byte[] p7SignByte(byte[] plain, String certType) throws Exception;

    byte[] pkcs7Encrypt(byte[] plainText, String certType) throws Exception;

    /**
     * Wraps cipher texts made beforehand: the tests pass the key group SM4-encrypted under a key,
     * the SM2 cipher of that key, and a null IV with ECB.
     */
    byte[] pkcs7Encrypt(X509Certificate cert, byte[] sm4_cipher, byte[] sm2_Encrypt, byte[] iv) throws Exception;

    boolean verifySignWithCert(byte[] plain, String sign, String certType) throws Exception;

    boolean verifySignWithCertByte(byte[] plain, byte[] sign, String certType) throws Exception;

    String getPubKeyWithCert(String certType) throws Exception;

    byte[] encryptWithCert(String certType, byte[] plain) throws Exception;

    byte[] decryptWithCert(String certType, byte[] cipher) throws Exception;

    byte[] symmetryEncrypt(byte[] key, String algFlag, String algMode, String iv, byte[] plain, boolean isPadding) throws Exception;

    byte[] symmetryEncryptByte(byte[] key, String algFlag, String algMode, byte[] iv, byte[] plain, boolean isPadding) throws Exception;

    byte[] symmetryDecrypt(byte[] key, String algFlag, String algMode, String iv, byte[] cipher, boolean isPadding) throws Exception;

    byte[] symmetryDecryptByte(byte[] key, String algFlag, String algMode, byte[] iv, byte[] cipher, boolean isPadding) throws Exception;

    String calculateMAC(byte[] key, String algFlag, String macFlag, String iv, byte[] macData1) throws Exception;

    byte[] calculateMACByte(byte[] key, String algFlag, String macFlag, byte[] iv, byte[] macData1) throws Exception;

    boolean verifyMAC(byte[] key, String algFlag, String macFlag, String iv, byte[] macData, String mac) throws Exception;

    boolean verifyMACByte(byte[] key, String algFlag, String macFlag, byte[] iv, byte[] macData, byte[] mac) throws Exception;

    byte[] pkcs7Decrypt(byte[] cipher, String certType) throws Exception;

    /**
     * transid16str is hex text; the tests show that "1234" gives the same result as a 32-byte
     * transid that ends in 12 34.
     */
    byte[] deriveKey(byte[] mKeyGroup, String transid16str, int deriveNum) throws Exception;

    byte[] deriveKey(byte[] mKeyGroup, byte[] transid, int deriveNum, String algFlag, String algMode, byte[] iv) throws Exception;

    /**
     * Opens the envelope and derives from the key group inside it; the tests match it to
     * deriveKey(keyGroup, transid, 1).
     */
    byte[] decryptKey(byte[] cipher, String certType, String transid16str) throws Exception;

    /**
     * With a null publicKey this is plain SM3; with a Base64 SM2 point it is the hash e that SM2
     * signs for that key.
     */
    byte[] digest(byte[] plain, String hashAlg, String publicKey, byte[] id) throws Exception;

    X509Certificate getX509Certificate(String cert) throws CertificateException, NoSuchProviderException;

    String getCertWithType(String certType) throws Exception;
}
