/*
 * Demonstration run from the command line with a PFX path and its pin. It loads the one PFX into
 * all three slots and then pairs each main operation with its inverse, printing both results: sign
 * and verify, SM2 encrypt and decrypt, enveloping a 96-byte key group and deriving from it,
 * SM4-CBC encrypt and decrypt, PBOC 3.0 MAC and its check, and an SM3 digest bound to the signing
 * slot's public key.
 */
package org.cn.sansec.example;

import org.bouncycastle.util.encoders.Hex;
import org.cn.sansec.define.CNInterfaceimpl;

/**
 * 示例: java Example <pfx path> <pin> loads the PFX into the three slots and prints each main call's result.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        CNInterfaceimpl cn = new CNInterfaceimpl();
        // Every slot is loaded from the same file, because each call below names the slot it
        // reads.
        for (String certType : new String[]{"CERT_PRE_ID_P12", "CERT_SESSION_KEY_P12", "CERT_ENCRYPT_KEY_P12"}) {
            cn.initLoadCert(args[0], args[1], certType);
        }
        byte[] message = "hello".getBytes("UTF-8");

        String sign = cn.p7Sign(message, "CERT_PRE_ID_P12");
        System.out.println("p7Sign: " + sign);
        System.out.println("verifySignWithCert: " + cn.verifySignWithCert(message, sign, "CERT_PRE_ID_P12"));

        byte[] cipher = cn.encryptWithCert("CERT_ENCRYPT_KEY_P12", message);
        System.out.println("encryptWithCert: " + Hex.toHexString(cipher));
        System.out.println("decryptWithCert: " + new String(cn.decryptWithCert("CERT_ENCRYPT_KEY_P12", cipher), "UTF-8"));

        // 密钥组: 96 bytes, which must hold the bytes 01 and 02
        byte[] keyGroup = new byte[96];
        // Index values 0x00 to 0x5F fill the group, which puts the required 01 at index 1 and 02
        // at index 2.
        for (int i = 0; i < keyGroup.length; i++) {
            keyGroup[i] = (byte) i;
        }
        byte[] envelope = cn.pkcs7Encrypt(keyGroup, "CERT_SESSION_KEY_P12");
        System.out.println("pkcs7Encrypt: " + Hex.toHexString(envelope));
        // The transaction id "1234" is hex text that drives the derivation from the key group
        // carried in the envelope.
        System.out.println("decryptKey: " + Hex.toHexString(cn.decryptKey(envelope, "CERT_SESSION_KEY_P12", "1234")));

        byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
        // 32 hex zeros decode to 16 zero bytes, one SM4 block.
        String iv = "00000000000000000000000000000000";
        byte[] sm4Cipher = cn.symmetryEncrypt(key, CNInterfaceimpl.ALG_FLAG_SM4, CNInterfaceimpl.ALG_MODE_CBC, iv, message, true);
        System.out.println("symmetryEncrypt: " + Hex.toHexString(sm4Cipher));
        System.out.println("symmetryDecrypt: " + new String(cn.symmetryDecrypt(key, CNInterfaceimpl.ALG_FLAG_SM4,
                CNInterfaceimpl.ALG_MODE_CBC, iv, sm4Cipher, true), "UTF-8"));

        String mac = cn.calculateMAC(key, CNInterfaceimpl.ALG_FLAG_SM4, CNInterfaceimpl.MAC_FLAG_PBOC3_0, iv, message);
        System.out.println("calculateMAC: " + mac);
        System.out.println("verifyMAC: " + cn.verifyMAC(key, CNInterfaceimpl.ALG_FLAG_SM4, CNInterfaceimpl.MAC_FLAG_PBOC3_0, iv, message, mac));

        // Passing the public key yields the SM2 signed hash rather than plain SM3, and the null id
        // selects the default id.
        System.out.println("digest: " + Hex.toHexString(cn.digest(message, "SM3", cn.getPubKeyWithCert("CERT_PRE_ID_P12"), null)));
    }
}
