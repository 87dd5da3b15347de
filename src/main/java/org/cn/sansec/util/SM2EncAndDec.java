/*
 * Converts between the two SM2 cipher text layouts. The old form is Bouncy Castle SM2Engine's
 * default C1||C2||C3 output, with a fresh SecureRandom used on each encryption. The standard form
 * re-slices that output into a DER SM2Cipher. Decryption rebuilds C1||C2||C3 from the DER form and
 * calls the old decryption.
 */
package org.cn.sansec.util;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2加解密: the standard cipher text is the GM/T 0009 SM2Cipher (x, y, hash, cipher) in DER;
 * the old one is C1||C2||C3.
 */
public class SM2EncAndDec {

    public static byte[] sm2Encrypt(byte[] plain, PublicKey publicKey) throws Exception {
        // C1 is 04||x||y at 65 bytes, C2 has the same length as the plain text, and C3 is the
        // 32-byte SM3 hash.
        byte[] c1c2c3 = sm2EncryptOld(plain, publicKey);
        // For a 12-byte plain text the total is 65 + 12 + 32 = 109, so C3 starts at 77 and C2
        // spans bytes 65 to 76.
        int c3Start = c1c2c3.length - 32;
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Byte 0, the 04 prefix, is skipped; the unsigned BigIntegers become INTEGERs, which drop
        // any leading zero bytes.
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c1c2c3, 1, 33))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c1c2c3, 33, 65))));
        // The hash comes before the cipher text in SM2Cipher, the reverse of their order in
        // C1||C2||C3.
        v.add(new DEROctetString(Arrays.copyOfRange(c1c2c3, c3Start, c1c2c3.length)));
        v.add(new DEROctetString(Arrays.copyOfRange(c1c2c3, 65, c3Start)));
        return new DERSequence(v).getEncoded(ASN1Encoding.DER);
    }

    public static byte[] sm2Decrypt(byte[] cipher, PrivateKey privateKey) throws Exception {
        ASN1Sequence seq = ASN1Sequence.getInstance(cipher);
        // Leading zeros dropped by INTEGER are restored here by padding x and y back to 32 bytes
        // each.
        byte[] x = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue());
        byte[] y = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue());
        byte[] c3 = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
        byte[] c2 = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
        // Rebuilds the 04||x||y||C2||C3 layout that the engine decrypts; a C3 mismatch makes the
        // engine throw.
        return sm2DecryptOld(Arrays.concatenate(new byte[]{0x04}, x, y, Arrays.concatenate(c2, c3)), privateKey);
    }

    public static byte[] sm2EncryptOld(byte[] plain, PublicKey publicKey) throws Exception {
        SM2Engine engine = new SM2Engine();
        engine.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(publicKey), new SecureRandom()));
        return engine.processBlock(plain, 0, plain.length);
    }

    public static byte[] sm2DecryptOld(byte[] cipher, PrivateKey privateKey) throws Exception {
        SM2Engine engine = new SM2Engine();
        engine.init(false, ECUtil.generatePrivateKeyParameter(privateKey));
        return engine.processBlock(cipher, 0, cipher.length);
    }
}
