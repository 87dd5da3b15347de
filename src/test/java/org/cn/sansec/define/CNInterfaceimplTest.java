/*
 * JUnit tests of CNInterfaceimpl. Before each test three slots are loaded: PRE_ID and ENCRYPT_KEY
 * from one PFX, SESSION_KEY from a second one. The tests check round trips, GM versus plain CMS
 * identifiers, a known SM4 vector, both MAC forms, the layout of key derivation, and the exact
 * error messages for bad input. Results are cross-checked against SM4Utils, SM2EncAndDec, SM2Util
 * and a hand-computed SM2 verification equation.
 */
package org.cn.sansec.define;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.cn.sansec.str.GMV1CMSSignatureAlgorithmNameGenerator;
import org.cn.sansec.util.PublicUtil;
import org.cn.sansec.util.SM2EncAndDec;
import org.cn.sansec.util.SM2Util;
import org.cn.sansec.util.SM4Utils;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class CNInterfaceimplTest {

    private static final String PFX = "src/test/resources/test.pfx";
    /**
     * A second PFX puts a different certificate in one slot, so verification against the wrong
     * slot can be shown to fail.
     */
    private static final String OTHER_PFX = "src/test/resources/test2.pfx";
    private static final String PIN = "123456";
    private static final String PRE_ID = "CERT_PRE_ID_P12";
    private static final String SESSION_KEY = "CERT_SESSION_KEY_P12";
    private static final String ENCRYPT_KEY = "CERT_ENCRYPT_KEY_P12";
    // GB/T 32907 example: key and plain text are the same block
    private static final byte[] SM4_KEY = Hex.decode("0123456789abcdeffedcba9876543210");
    private static final String SM4_CIPHER = "681edf34d206965e86b3e94f536e4246";
    /**
     * 32 hex zeros are one zero block of 16 bytes.
     */
    private static final String ZERO_IV = "00000000000000000000000000000000";
    /**
     * 12 bytes is not a block multiple, so padded cases grow it to 16.
     */
    private static final byte[] PLAIN = "bank message".getBytes();

    private final CNInterfaceimpl cn = new CNInterfaceimpl();
    /**
     * 96 bytes is the key group length that deriveKey accepts; 95 is refused.
     */
    private final byte[] keyGroup = new byte[96];

    @Before
    public void loadSlots() throws Exception {
        cn.initLoadCert(PFX, PIN, PRE_ID);
        cn.initLoadCert(OTHER_PFX, PIN, SESSION_KEY);
        cn.initLoadCert(PFX, PIN, ENCRYPT_KEY);
        for (int i = 0; i < keyGroup.length; i++) {
            keyGroup[i] = (byte) i;
        }
    }

    /**
     * The message is compared exactly, and any Exception subtype counts as a failure.
     */
    private static void assertFails(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    @Test
    public void eachSlotHoldsItsPfxCertificate() throws Exception {
        assertEquals("CN=test", cn.getX509Certificate(cn.getCertWithType(PRE_ID)).getSubjectDN().getName());
        assertEquals("CN=test2", cn.getX509Certificate(cn.getCertWithType(SESSION_KEY)).getSubjectDN().getName());
        // Both slots were loaded from the same PFX, so they return the same certificate text.
        assertEquals(cn.getCertWithType(PRE_ID), cn.getCertWithType(ENCRYPT_KEY));
    }

    @Test
    public void pubKeyIsTheCertificatesPoint() throws Exception {
        X509Certificate cert = cn.getX509Certificate(cn.getCertWithType(SESSION_KEY));
        // getEncoded(false) gives the uncompressed point, and getPubKeyWithCert must be exactly
        // its Base64.
        byte[] point = ((BCECPublicKey) cert.getPublicKey()).getQ().getEncoded(false);
        assertArrayEquals(point, Base64.decode(cn.getPubKeyWithCert(SESSION_KEY)));
    }

    @Test
    public void signsWithGmIdentifiersAndVerifies() throws Exception {
        String sign = cn.p7Sign(PLAIN, PRE_ID);
        // With the flag left unset, the signature's content type is the GM/T 0010 signedData
        // rather than the CMS one.
        assertEquals(GMV1CMSSignatureAlgorithmNameGenerator.signedData,
                ContentInfo.getInstance(Base64.decode(sign)).getContentType());
        // A standard CMS parser has to read the signature, and its signer must name SM3 as the
        // digest.
        SignerInformation signer = new CMSSignedData(Base64.decode(sign)).getSignerInfos().getSigners().iterator().next();
        assertEquals(GMObjectIdentifiers.sm3.getId(), signer.getDigestAlgOID());
        assertTrue(cn.verifySignWithCert(PLAIN, sign, PRE_ID));
    }

    @Test
    public void signsWithPlainCmsIdentifiersWhenFlagged() throws Exception {
        // flag is static and shared by every instance, so it is cleared in finally to keep other
        // tests on GM identifiers.
        CNInterfaceimpl.flag = true;
        try {
            byte[] sign = cn.p7SignByte(PLAIN, SESSION_KEY);
            assertEquals(CMSObjectIdentifiers.signedData, ContentInfo.getInstance(sign).getContentType());
            assertTrue(cn.verifySignWithCertByte(PLAIN, sign, SESSION_KEY));
        } finally {
            CNInterfaceimpl.flag = false;
        }
    }

    @Test
    public void verificationRefusesOtherPlainAndOtherCertificate() throws Exception {
        final byte[] sign = cn.p7SignByte(PLAIN, SESSION_KEY);
        // A mismatch is reported by throwing IOException, not by returning false.
        assertThrows(IOException.class, () -> cn.verifySignWithCertByte("other".getBytes(), sign, SESSION_KEY));
        // PRE_ID holds a different certificate from the signer's.
        assertThrows(IOException.class, () -> cn.verifySignWithCertByte(PLAIN, sign, PRE_ID));
    }

    @Test
    public void encryptsWithCertAsSm2Cipher() throws Exception {
        byte[] cipher = cn.encryptWithCert(ENCRYPT_KEY, PLAIN);
        // The DER SM2Cipher has four elements: x, y, hash and cipher text.
        assertEquals(4, ASN1Sequence.getInstance(cipher).size());
        assertArrayEquals(PLAIN, cn.decryptWithCert(ENCRYPT_KEY, cipher));
    }

    @Test
    public void envelopeOfSlotOpensWithSlot() throws Exception {
        byte[] envelope = cn.pkcs7Encrypt(keyGroup, ENCRYPT_KEY);
        assertEquals(GMV1CMSSignatureAlgorithmNameGenerator.envelopedData, ContentInfo.getInstance(envelope).getContentType());
        assertArrayEquals(keyGroup, cn.pkcs7Decrypt(envelope, ENCRYPT_KEY));
    }

    @Test
    public void envelopeOfCertificateOpensWithPrivateKeyInEitherCipherForm() throws Exception {
        X509Certificate cert = cn.getX509Certificate(cn.getCertWithType(ENCRYPT_KEY));
        // The private key is read straight from the PFX with the key pair check enabled.
        PrivateKey privateKey = SM2Util.parseStrPfx(PublicUtil.readFileByBytes(PFX), PIN, false, true).getPrivateKey();
        // Both values of the flag must round trip when the same flag is used for enveloping and
        // opening.
        for (boolean standard : new boolean[]{true, false}) {
            byte[] envelope = cn.pkcs7Encrypt(cert, keyGroup, standard);
            assertArrayEquals(keyGroup, cn.pkcs7Decrypt(privateKey, envelope, standard));
        }
    }

    @Test
    public void envelopeOfReadyCipherTextsOpensWithSlot() throws Exception {
        X509Certificate cert = cn.getX509Certificate(cn.getCertWithType(ENCRYPT_KEY));
        // 96 bytes is six whole blocks, so ECB needs no padding; the SM2 cipher wraps the SM4 key
        // itself.
        byte[] sm4Cipher = SM4Utils.encryptBySm4Ecb(keyGroup, SM4_KEY, false);
        byte[] sm2Cipher = SM2EncAndDec.sm2Encrypt(SM4_KEY, cert.getPublicKey());
        byte[] envelope = cn.pkcs7Encrypt(cert, sm4Cipher, sm2Cipher, null);
        assertArrayEquals(keyGroup, cn.pkcs7Decrypt(envelope, ENCRYPT_KEY));
    }

    @Test
    public void envelopeOfNoKeyGroupIsRefused() throws Exception {
        // A key group without the 01 and 02 bytes is enveloped without complaint, but refused when
        // opened.
        final byte[] envelope = cn.pkcs7Encrypt(new byte[96], ENCRYPT_KEY);
        assertFails("密钥组格式错误", () -> cn.pkcs7Decrypt(envelope, ENCRYPT_KEY));
    }

    @Test
    public void sm4EcbAndCbcWithAndWithoutPadding() throws Exception {
        // With an empty IV string for mode "1" and a zero IV for mode "2" the same vector is
        // expected, since one CBC block over a zero IV equals the ECB block.
        assertEquals(SM4_CIPHER, Hex.toHexString(cn.symmetryEncrypt(SM4_KEY, "2", "1", "", SM4_KEY, false)));
        assertEquals(SM4_CIPHER, Hex.toHexString(cn.symmetryEncrypt(SM4_KEY, "2", "2", ZERO_IV, SM4_KEY, false)));
        assertArrayEquals(SM4_KEY, cn.symmetryDecrypt(SM4_KEY, "2", "1", "", Hex.decode(SM4_CIPHER), false));
        byte[] iv = Hex.decode("000102030405060708090a0b0c0d0e0f");
        byte[] cipher = cn.symmetryEncryptByte(SM4_KEY, "2", "2", iv, PLAIN, true);
        // The 12-byte PLAIN text pads to a single block.
        assertEquals(16, cipher.length);
        assertArrayEquals(PLAIN, cn.symmetryDecryptByte(SM4_KEY, "2", "2", iv, cipher, true));
    }

    @Test
    public void symmetryRefusesBadIvFlagsAnd3des() {
        // "0011" decodes to 2 bytes, not the 16 that SM4 needs.
        assertFails("invalid iv with sym alg: SM4", () -> cn.symmetryEncrypt(SM4_KEY, "2", "2", "0011", PLAIN, true));
        assertFails("Unsupported alg flag: 9", () -> cn.symmetryDecrypt(SM4_KEY, "9", "1", "", PLAIN, true));
        assertFails("Unsupported alg mode: 3", () -> cn.symmetryEncrypt(SM4_KEY, "2", "3", "", PLAIN, true));
        // Algorithm flag "1" is refused as not implemented.
        assertFails("un impl alg!", () -> cn.symmetryEncryptByte(SM4_KEY, "1", "1", null, PLAIN, true));
    }

    @Test
    public void macAnsiX99AndPboc30() throws Exception {
        // one block with a zero IV: the X9.9 MAC is the block's SM4 cipher
        assertEquals(SM4_CIPHER, cn.calculateMAC(SM4_KEY, "2", "1", ZERO_IV, SM4_KEY));
        // Because the data is already a whole block, the expected value appends a full 80 00…00
        // block, CBC-encrypts 32 bytes under a zero IV and keeps the last block.
        String pboc = cn.calculateMAC(SM4_KEY, "2", "2", ZERO_IV, SM4_KEY);
        byte[] padded = Arrays.copyOf(SM4_KEY, 32);
        padded[16] = (byte) 0x80;
        byte[] cbc = SM4Utils.encryptBySM4Cbc(padded, SM4_KEY, new byte[16], false);
        assertEquals(Hex.toHexString(Arrays.copyOfRange(cbc, 16, 32)), pboc);
        assertTrue(cn.verifyMAC(SM4_KEY, "2", "2", ZERO_IV, SM4_KEY, pboc));
        // Different data makes verification return false rather than throw.
        assertFalse(cn.verifyMAC(SM4_KEY, "2", "2", ZERO_IV, PLAIN, pboc));
        byte[] mac = cn.calculateMACByte(SM4_KEY, "2", "1", new byte[16], PLAIN);
        assertTrue(cn.verifyMACByte(SM4_KEY, "2", "1", new byte[16], PLAIN, mac));
    }

    @Test
    public void macRefusesEmptyDataBadFlagsAnd3des() {
        // Empty MAC data is refused before any cipher work.
        assertFails("mac data is null!", () -> cn.calculateMAC(SM4_KEY, "2", "1", ZERO_IV, new byte[0]));
        assertFails("Unsupported mac alg: 3", () -> cn.calculateMACByte(SM4_KEY, "2", "3", new byte[16], PLAIN));
        // Flag "1" is refused on the verify path as well.
        assertFails("un impl alg!", () -> cn.verifyMACByte(SM4_KEY, "1", "1", new byte[8], PLAIN, PLAIN));
    }

    @Test
    public void derivesKeyGroupFromHexAndFullTransId() throws Exception {
        // 32 zero bytes ending in 12 34 must derive the same key as the hex text "1234", so the
        // hex is right-aligned into 32 bytes.
        byte[] transid = new byte[32];
        transid[30] = 0x12;
        transid[31] = 0x34;
        byte[] derived = cn.deriveKey(keyGroup, transid, 1, "2", "1", new byte[16]);
        assertArrayEquals(derived, cn.deriveKey(keyGroup, "1234", 1));
        // The first derived key is SM4-ECB of the block ending in 12 34, under key group bytes 3
        // to 18.
        byte[] xor = new byte[16];
        xor[14] = 0x12;
        xor[15] = 0x34;
        byte[] key1 = SM4Utils.encryptBySm4Ecb(xor, Arrays.copyOfRange(keyGroup, 3, 19), false);
        assertArrayEquals(key1, Arrays.copyOfRange(derived, 0, 16));
        // Derived bytes 48 to 63 are key group bytes 67 to 82, copied unchanged.
        assertArrayEquals(Arrays.copyOfRange(keyGroup, 67, 83), Arrays.copyOfRange(derived, 48, 64));
    }

    @Test
    public void deriveKeyRefusesBadTransIdAndKeyGroup() {
        // 'x' and 'z' are not hex digits.
        assertFails("transID  格式错误", () -> cn.deriveKey(keyGroup, "12xz", 1));
        assertFails("invalid mKeyGroup length", () -> cn.deriveKey(new byte[95], "1234", 1));
    }

    @Test
    public void decryptKeyDerivesFromEnvelope() throws Exception {
        byte[] envelope = cn.pkcs7Encrypt(keyGroup, SESSION_KEY);
        // decryptKey must equal opening the envelope and then calling deriveKey with deriveNum 1.
        assertArrayEquals(cn.deriveKey(keyGroup, "abcd", 1), cn.decryptKey(envelope, SESSION_KEY, "abcd"));
    }

    @Test
    public void digestIsSm3OrTheSm2SignedHash() throws Exception {
        // With no public key, digest is plain SM3; "abc" is the standard test input.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(cn.digest("abc".getBytes(), "SM3", null, null)));
        // e from digest must satisfy the SM2 verification equation of a signature made with the default id
        PrivateKey privateKey = SM2Util.parseStrPfx(PublicUtil.readFileByBytes(PFX), PIN, false, true).getPrivateKey();
        // The JCA signature uses the default user id, the same one that digest uses when given a
        // null id.
        Signature signature = Signature.getInstance("SM3WithSM2");
        signature.initSign(privateKey);
        signature.update(PLAIN);
        ASN1Sequence rs = ASN1Sequence.getInstance(signature.sign());
        BigInteger r = ASN1Integer.getInstance(rs.getObjectAt(0)).getValue();
        BigInteger s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
        String publicKey = cn.getPubKeyWithCert(PRE_ID);
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        BigInteger n = sm2.getN();
        ECPoint q = sm2.getCurve().decodePoint(Base64.decode(publicKey));
        // SM2 verification: with t = (r + s) mod n, (x1, y1) = sG + tQ, and r must equal (e + x1)
        // mod n.
        ECPoint x1y1 = sm2.getG().multiply(s).add(q.multiply(r.add(s).mod(n))).normalize();
        // A null id selects the default id, so e must be the very hash that was signed.
        BigInteger e = new BigInteger(1, cn.digest(PLAIN, "SM3", publicKey, null));
        assertEquals(r, e.add(x1y1.getAffineXCoord().toBigInteger()).mod(n));
    }

    @Test
    public void slotErrors() {
        assertFails("invalid cert type!", () -> cn.initLoadCert(PFX, PIN, "CERT_OTHER"));
        assertFails("pin or path is empty!", () -> cn.initLoadCert("", PIN, PRE_ID));
        assertFails("please init load cert!", () -> new CNInterfaceimpl().getCertWithType(PRE_ID));
        // A wrong pin fails while the PKCS12 keystore loads, and that failure surfaces as
        // IOException.
        assertThrows(IOException.class, () -> cn.initLoadCert(PFX, "654321", PRE_ID));
        // Only SM3 is accepted as hashAlg.
        assertFails("un impl alg!", () -> cn.digest(PLAIN, "SHA256", null, null));
    }
}
