/*
 * Provides SM2 signing and enveloping, SM3 digests, SM4 encryption and SM4 MACs behind
 * CNInterface, using three key/certificate slots that are filled from PFX files. initLoadCert
 * parses a PFX into the slot named by a cert-type string. Every certificate-based method then
 * fetches that slot through getStr, which throws until the slot has been loaded, so loading must
 * come first. The symmetric and MAC methods keep no state: they map flag strings "1"/"2" to
 * algorithm and mode names and check IV lengths. decryptKey chains pkcs7Decrypt (96-byte key
 * group) into deriveKey (64-byte derived group); the static flag and sm2p256v1 domain parameters
 * are shared by all instances.
 */
package org.cn.sansec.define;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.OriginatorInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultCMSSignatureEncryptionAlgorithmFinder;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.cn.sansec.str.GMV1CMSSignatureAlgorithmNameGenerator;
import org.cn.sansec.str.GMV1DigestCalculatorProvider;
import org.cn.sansec.str.KeyStoreValidStr;
import org.cn.sansec.util.GMSM2Signer;
import org.cn.sansec.util.PublicUtil;
import org.cn.sansec.util.SM2EncAndDec;
import org.cn.sansec.util.SM2Util;
import org.cn.sansec.util.SM4Utils;
import org.cn.sansec.util.mac.SM4MacUtils;

public class CNInterfaceimpl implements CNInterface {

    /**
     * Internal algorithm and mode names. The public flag codes below are translated into these by
     * getMacAlg, getSymAlg and getSymAlgMode, and the branches compare against these names rather
     * than against the raw flags.
     */
    private static final String PBOC3_0 = "PBOC3.0";
    private static final String ANSI9_9 = "ANSI9.9";

    private static final String ALG_SM4 = "SM4";
    private static final String ALG_3DES = "3DES";

    private static final String MODE_ECB = "ECB";
    private static final String MODE_CBC = "CBC";

    // 3des
    public static final String ALG_FLAG_3DES = "1";
    // sm4
    public static final String ALG_FLAG_SM4 = "2";

    /**
     * Caller-facing MAC codes: "1" selects the ANSI9.9 computation and "2" the PBOC3.0 one; any
     * other value makes getMacAlg throw.
     */
    public static final String MAC_FLAG_ANSI9_9 = "1";
    public static final String MAC_FLAG_PBOC3_0 = "2";


    /**
     * Caller-facing mode codes mapped by getSymAlgMode: "1" is ECB and "2" is CBC.
     */
    public static final String ALG_MODE_ECB = "1";    //ECB
    public static final String ALG_MODE_CBC = "2";    //CBC

    /**
     * One slot per accepted cert type, each null until initLoadCert fills it. getStr turns a null
     * slot into a "please init load cert!" exception.
     */
    private KeyStoreValidStr preIdStr;
    private KeyStoreValidStr sessionKeyStr;
    private KeyStoreValidStr encryptKeyStr;
    /**
     * Sixty-four '0' characters. deriveKey takes a prefix of this to left-pad a short
     * transaction-id hex string to 64 characters.
     */
    static String transIdStr = "0000000000000000000000000000000000000000000000000000000000000000";


    /**
     * Static, so it affects every instance. When true, p7SignByte returns the Bouncy Castle
     * encoding unchanged and skips rebuilding it with GM object identifiers.
     */
    public static boolean flag = false;

    static {
        // Registers the Bouncy Castle provider once, at class load. The unnamed lookups
        // ("SM3WithSM2", "SM4" key generator and cipher) and the explicit "BC" provider names used
        // below depend on this registration.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Validates the type before the path and pin, so an unknown type is reported even when the
     * path is missing. A null certType throws NullPointerException from certTypeValid. An empty
     * pin passes this check, because only null is rejected. Loading the same type again replaces
     * the earlier slot content.
     */
    @Override
    public void initLoadCert(String path, String pin, String certType) throws Exception {
        if (!certTypeValid(certType)) {
            throw new Exception("invalid cert type!");
        }
        if (path == null || path.isEmpty() || pin == null) {
            throw new Exception("pin or path is empty!");
        }
        byte[] bytes = PublicUtil.readFileByBytes(path);
        KeyStoreValidStr keyStoreValidStr = SM2Util.parseStrPfx(bytes, pin, false, true);
        if (keyStoreValidStr == null) {
            throw new Exception("parse pfx error!");
        }
        // The default branch cannot be reached here, because certTypeValid has already limited
        // certType to these three strings.
        switch (certType) {
            case "CERT_PRE_ID_P12":
                this.preIdStr = keyStoreValidStr;
                break;
            case "CERT_SESSION_KEY_P12":
                this.sessionKeyStr = keyStoreValidStr;
                break;
            case "CERT_ENCRYPT_KEY_P12":
                this.encryptKeyStr = keyStoreValidStr;
                break;
            default:
                throw new Exception("invalid cert type!");
        }

    }

    /**
     * Base64 text form of p7SignByte; the result encoding and failure cases are the same.
     */
    @Override
    public String p7Sign(byte[] plain, String certType) throws Exception {
        return new String(Base64.encode(p7SignByte(plain, certType)));
    }

    /**
     * Builds an attached CMS SignedData over plain with SM3WithSM2, using the slot's private key.
     * The signer certificate is embedded in the structure. Unless flag is set, it then rewrites
     * the algorithm identifiers and content types with GM object identifiers and returns the DER
     * encoding.
     */
    @Override
    public byte[] p7SignByte(byte[] plain, String certType) throws Exception {
        KeyStoreValidStr keyStoreValidStr = getStr(certType);
        List<X509Certificate> certificateArrayList = new ArrayList<>();
        certificateArrayList.add((X509Certificate) keyStoreValidStr.getCertificate());



        JcaCertStore certs = new JcaCertStore(certificateArrayList);
        ContentSigner signer = new JcaContentSignerBuilder("SM3WithSM2").build(keyStoreValidStr.getPrivateKey());
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // Direct signature means no signed attributes are added, so the signature covers only the
        // content. That is why the identifiers can be replaced afterwards while the signature
        // bytes are reused unchanged.
        gen.addSignerInfoGenerator(
                new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build(),
                        new DefaultCMSSignatureEncryptionAlgorithmFinder())
                        .setDirectSignature(
                                true)
                        .build(signer, new JcaX509CertificateHolder((X509Certificate) keyStoreValidStr.getCertificate())));
        gen.addCertificates(certs);
        CMSProcessableByteArray cmsProcessableByteArray = new CMSProcessableByteArray(plain);
        // Passing true encapsulates plain inside the structure, and the rebuild step below reads
        // it back from getEncapContentInfo.
        CMSSignedData sigData = gen.generate(cmsProcessableByteArray, true);

        ContentInfo contentInfo = sigData.toASN1Structure();
        if (flag) {
            return contentInfo.getEncoded(ASN1Encoding.DER);
        }

        // rebuild the signed data with GM (SM3/SM2) algorithm identifiers
        SignedData contentSignedData = (SignedData) contentInfo.getContent();
        ASN1Set signerInfos = contentSignedData.getSignerInfos();
        ASN1Set crLs = contentSignedData.getCRLs();
        ASN1EncodableVector digestAlgsNew = new ASN1EncodableVector();
        ASN1EncodableVector signerInfosNew = new ASN1EncodableVector();

        // Each SignerInfo keeps its SID, attributes and signature bytes. Only the digest algorithm
        // becomes SM3 and the signature algorithm becomes sm2sign, both with NULL parameters.
        // digestAlgsNew collects the new SM3 identifiers so the outer digestAlgorithms set matches
        // the signers.
        for (ASN1Encodable signerInfo : signerInfos) {
            SignerInfo signerInfoTmp = (SignerInfo) signerInfo;
            SignerInfo signerInfoNew = new SignerInfo(signerInfoTmp.getSID(),
                    new AlgorithmIdentifier(GMObjectIdentifiers.sm3,
                            DERNull.INSTANCE),
                    signerInfoTmp.getAuthenticatedAttributes(),
                    new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign,
                            DERNull.INSTANCE),
                    signerInfoTmp.getEncryptedDigest(),
                    signerInfoTmp.getUnauthenticatedAttributes());
            signerInfosNew.add(signerInfoNew);
            digestAlgsNew.add(signerInfoNew.getDigestAlgorithm());

        }

        // The original content octets are re-wrapped under the data type from
        // GMV1CMSSignatureAlgorithmNameGenerator, and the outer ContentInfo uses that class's
        // signedData type. Certificates and CRLs are carried over as they are.
        ContentInfo encInfo = new ContentInfo(GMV1CMSSignatureAlgorithmNameGenerator.data, contentSignedData.getEncapContentInfo().getContent());
        SignedData signedDataNew = new SignedData(new DERSet(digestAlgsNew), encInfo, contentSignedData.getCertificates(), crLs, new DERSet(signerInfosNew));
        ContentInfo contentInfoNew = new ContentInfo(GMV1CMSSignatureAlgorithmNameGenerator.signedData, signedDataNew);

        return contentInfoNew.getEncoded(ASN1Encoding.DER);
    }

    /**
     * Envelopes plainText for the slot's own certificate, using the standard SM2 ciphertext path
     * (isStandardCipher = true).
     */
    @Override
    public byte[] pkcs7Encrypt(byte[] plainText, String certType) throws Exception {
        KeyStoreValidStr keyStoreValidStr = getStr(certType);
        return pkcs7Encrypt((X509Certificate) keyStoreValidStr.getCertificate(), plainText, true);
    }


    /**
     * @param cert
     * @param sm4_cipher
     * @param sm2_Encrypt
     * @param iv
     * @return pkcs7 format
     * @throws Exception
     */
    @Override
    public byte[] pkcs7Encrypt(X509Certificate cert, byte[] sm4_cipher,
                               byte[] sm2_Encrypt, byte[] iv) throws Exception {

        // Only assembles structures: sm4_cipher is stored as SM4-ECB encrypted content and
        // sm2_Encrypt as the single recipient's encrypted key. The output has the same layout as
        // the three-argument pkcs7Encrypt, with no originator info and no unprotected attributes.
        ASN1ObjectIdentifier asn1ObjectIdentifier = GMObjectIdentifiers.sms4_ecb;

        AlgorithmIdentifier algorithmIdentifier =
                new AlgorithmIdentifier(asn1ObjectIdentifier);
        DEROctetString sm4CipherDerOctetString =
                new DEROctetString(sm4_cipher);

        //加密对象
        EncryptedContentInfo eci = new EncryptedContentInfo(
                GMV1CMSSignatureAlgorithmNameGenerator.data, algorithmIdentifier,
                sm4CipherDerOctetString);

        OriginatorInfo originatorInfo = null;
        ASN1Set unprotectedAttrSet = null;
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        // The recipient is identified by issuer and serial number, and its key-encryption
        // algorithm identifier is copied from the certificate's subject public key info.
        Certificate certificate = new JcaX509CertificateHolder(cert).toASN1Structure();
        RecipientIdentifier recipientIdentifier = new RecipientIdentifier(
                new IssuerAndSerialNumber(certificate));
        RecipientInfo recipientInfo = new RecipientInfo(
                new KeyTransRecipientInfo(
                        recipientIdentifier,
                        certificate.getTBSCertificate().getSubjectPublicKeyInfo().getAlgorithm(),

                        new DEROctetString(sm2_Encrypt)));

        recipientInfos.add(recipientInfo);
        ContentInfo contentInfo = new ContentInfo(
                GMV1CMSSignatureAlgorithmNameGenerator.envelopedData,
                new EnvelopedData(originatorInfo, new DERSet(recipientInfos),
                        eci, unprotectedAttrSet));
        return contentInfo.getEncoded(ASN1Encoding.DER);
    }

    /**
     * Generates a fresh SM4 key for each call, encrypts plainText with it and SM2-encrypts the key
     * to cert's public key. It returns a DER EnvelopedData with one recipient, which pkcs7Decrypt
     * with the matching private key and the same isStandardCipher value can open.
     */
    public byte[] pkcs7Encrypt(X509Certificate cert, byte[] plainText, boolean isStandardCipher) throws Exception {

        String secretAlg = ALG_SM4;
        ASN1ObjectIdentifier asn1ObjectIdentifier = GMObjectIdentifiers.sms4_ecb;

        KeyGenerator keyGen = KeyGenerator.getInstance(secretAlg);
        // A 128-bit key is 16 bytes, which is the length pkcs7Decrypt later uses as the SM4 key
        // after SM2 decryption.
        keyGen.init(128);
        SecretKey encKey = keyGen.generateKey();

        // With NoPadding, plainText length must be a multiple of the 16-byte SM4 block, otherwise
        // doFinal throws. For example, 96 bytes is accepted and 100 bytes fails.
        Cipher cipher = Cipher.getInstance(secretAlg + "/" + MODE_ECB + "/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, encKey, new SecureRandom());
        byte[] sm4_cipher = cipher.doFinal(plainText);

        AlgorithmIdentifier algorithmIdentifier =
                new AlgorithmIdentifier(asn1ObjectIdentifier);
        DEROctetString sm4CipherDerOctetString =
                new DEROctetString(sm4_cipher);

        //加密对象
        EncryptedContentInfo eci = new EncryptedContentInfo(
                GMV1CMSSignatureAlgorithmNameGenerator.data, algorithmIdentifier,
                sm4CipherDerOctetString);
        byte[] sm2Encrypt;
        // Selects SM2EncAndDec.sm2Encrypt or sm2EncryptOld. The receiver must decrypt with the
        // matching sm2Decrypt or sm2DecryptOld choice.
        if (isStandardCipher){
            sm2Encrypt = SM2EncAndDec.sm2Encrypt(encKey.getEncoded(), cert.getPublicKey());
        }else {
             sm2Encrypt = SM2EncAndDec.sm2EncryptOld(encKey.getEncoded(), cert.getPublicKey());
        }

        OriginatorInfo originatorInfo = null;
        ASN1Set unprotectedAttrSet = null;
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        Certificate certificate = new JcaX509CertificateHolder(cert).toASN1Structure();
        RecipientIdentifier recipientIdentifier = new RecipientIdentifier(
                new IssuerAndSerialNumber(certificate));
        RecipientInfo recipientInfo = new RecipientInfo(
                new KeyTransRecipientInfo(
                        recipientIdentifier,
                        certificate.getTBSCertificate().getSubjectPublicKeyInfo().getAlgorithm(),

                        new DEROctetString(sm2Encrypt)));

        recipientInfos.add(recipientInfo);
        ContentInfo contentInfo = new ContentInfo(
                GMV1CMSSignatureAlgorithmNameGenerator.envelopedData,
                new EnvelopedData(originatorInfo, new DERSet(recipientInfos),
                        eci, unprotectedAttrSet));
        return contentInfo.getEncoded(ASN1Encoding.DER);
    }


    /**
     * Base64-decodes sign and delegates. plain may be null to check only the signature, and a null
     * certType skips the keystore-certificate comparison.
     */
    @Override
    public boolean verifySignWithCert(byte[] plain, String sign, String certType) throws Exception {
        return verifySignWithCertByte(plain, Base64.decode(sign.getBytes()), certType);
    }

    /**
     * Verifies every signer in a CMS SignedData against the certificate embedded for it, using GM
     * name and digest providers. When certType is given, the signer certificate must equal the
     * loaded slot certificate, and when plain is given, its digest must match the signer's content
     * digest. Mismatches on those two checks throw IOException instead of returning false.
     */
    @Override
    public boolean verifySignWithCertByte(byte[] plain, byte[] sign, String certType) throws Exception {
        boolean verify = false;

        CMSSignedData cms = new CMSSignedData(sign);

        Store store = cms.getCertificates();

        SignerInformationStore signers = cms.getSignerInfos();

        Collection c = signers.getSigners();

        Iterator it = c.iterator();

        while (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();

            // The certificate is found only in the CMS structure itself, matched by the signer's
            // SID. The loaded keystore certificate is not used for this lookup.
            Collection certCollection = store.getMatches(signer.getSID());

            Iterator certIt = certCollection.iterator();
            // A signer with no matching embedded certificate makes the whole result false, even if
            // earlier signers verified.
            if (!certIt.hasNext()) {
                return false;
            }

            X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
            X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);
            SignerInformationVerifier signerInformationVerifier =
                    new SignerInformationVerifier(new GMV1CMSSignatureAlgorithmNameGenerator(),
                            new DefaultSignatureAlgorithmIdentifierFinder(),
                            new JcaContentVerifierProviderBuilder().build(cert),
                            new GMV1DigestCalculatorProvider().build());
            if (signer.verify(signerInformationVerifier)) {
                verify = true;
            } else {
                // Without plain the fallback check cannot run. The method returns what has been
                // accumulated so far, which can be true if an earlier signer verified.
                if (plain == null) {
                    return verify;
                }
                // retry with r and s re-encoded as positive integers
                byte[] signature = signer.getSignature();
                // Fallback for a two-integer (r, s) signature. Each value's bytes get a leading
                // zero, and the signature is checked directly over plain.
                ASN1Sequence seq = (ASN1Sequence) ASN1Primitive.fromByteArray(signature);
                if (seq.size() == 2) {
                    BigInteger r = ((ASN1Integer) seq.getObjectAt(0)).getValue();
                    BigInteger s = ((ASN1Integer) seq.getObjectAt(1)).getValue();
                    byte[] br = r.toByteArray();
                    byte[] bs = s.toByteArray();
                    // Prepending a zero byte makes the value read as non-negative. Bytes 0x80
                    // 0x01, read as -32767, become 0x00 0x80 0x01 = 32769, while an already
                    // positive value stays the same.
                    byte[] nr = new byte[br.length + 1];
                    byte[] ns = new byte[bs.length + 1];
                    System.arraycopy(br, 0, nr, 1, br.length);
                    System.arraycopy(bs, 0, ns, 1, bs.length);
                    ASN1EncodableVector v = new ASN1EncodableVector();
                    v.add(new ASN1Integer(new BigInteger(nr)));
                    v.add(new ASN1Integer(new BigInteger(ns)));
                    byte[] signatureData = new DERSequence(v).getEncoded(ASN1Encoding.DER);

                    // Uses the JCA SM3WithSM2 signature from the registered provider with the
                    // certificate's public key. A failure here returns false at once.
                    Signature sm3WithSM2 = Signature.getInstance("SM3WithSM2");

                    sm3WithSM2.initVerify(cert.getPublicKey());
                    sm3WithSM2.update(plain);
                    verify = sm3WithSM2.verify(signatureData);

                    if (!verify) {
                        return verify;
                    }
                }
            }
            // Reached only after this signer verified. A different certificate from the one in the
            // named slot is an error rather than a false result.
            if (certType != null) {
                KeyStoreValidStr keyStoreValidStr = getStr(certType);
                if (!cert.equals(keyStoreValidStr.getCertificate())) {
                    throw new IOException("Certificate not equal int pkcs7 and keystore:" + certType);
                }
            }
            // Recomputes plain's digest with the signer's digest algorithm through the verifier's
            // calculator. It must equal the digest recorded for the signer, otherwise an
            // IOException shows both values in hex.
            if (plain != null) {
                byte[] contentDigest = signer.getContentDigest();
                DigestCalculator digestCalculator = signerInformationVerifier.getDigestCalculator(signer.getDigestAlgorithmID());
                OutputStream outputStream = digestCalculator.getOutputStream();
                outputStream.write(plain);
                outputStream.close();
                byte[] digest = digestCalculator.getDigest();

                if (!Arrays.equals(contentDigest, digest))
                    throw new IOException("Digest Not Equal PKCS7 In:" + new String(Hex.encode(contentDigest)) + "Plain IN:" + new String(Hex.encode(digest)));
            }
        }
        // False if the store holds no signers; otherwise the result of the last signer processed.
        return verify;
    }

    /**
     * Returns the Base64 of the public point Q's encoding, not of a SubjectPublicKeyInfo. The
     * slot's public key must be a Bouncy Castle EC key, or the cast fails.
     */
    @Override
    public String getPubKeyWithCert(String certType) throws Exception {
        KeyStoreValidStr keyStoreValidStr = getStr(certType);
        byte[] encoded = ((BCECPublicKey) keyStoreValidStr.getPublicKey()).getQ().getEncoded();
        return PublicUtil.base64encode(encoded);
    }

    /**
     * SM2-encrypts plain with the slot's public key. An empty certType or empty plain is rejected
     * before the slot lookup.
     */
    @Override
    public byte[] encryptWithCert(String certType, byte[] plain) throws Exception {
        if (certType == null || certType.length() == 0) {
            throw new Exception("certType  is null!");
        }
        if (plain == null || plain.length == 0) {
            throw new Exception("plain  is null!");
        }
        KeyStoreValidStr keyStoreValidStr = getStr(certType);
        PublicKey pubKey = keyStoreValidStr.getPublicKey();
        return SM2EncAndDec.sm2Encrypt(plain, pubKey);
    }

    /**
     * Counterpart of encryptWithCert: SM2-decrypts with the slot's private key using the standard
     * sm2Decrypt path.
     */
    @Override
    public byte[] decryptWithCert(String certType, byte[] cipher) throws Exception {
        if (certType == null || certType.length() == 0) {
            throw new Exception("certType  is null!");
        }
        if (cipher == null || cipher.length == 0) {
            throw new Exception("cipher is null!");
        }
        KeyStoreValidStr keyStoreValidStr = getStr(certType);
        PrivateKey priKey = keyStoreValidStr.getPrivateKey();
        return SM2EncAndDec.sm2Decrypt(cipher, priKey);

    }



    /**
     * The IV is hex text and is decoded even in ECB mode, so it must still be valid hex there.
     */
    @Override
    public byte[] symmetryEncrypt(byte[] key, String algFlag, String algMode, String iv, byte[] plain, boolean isPadding) throws Exception {
        return symmetryEncryptByte(key, algFlag, algMode, Hex.decode(iv), plain, isPadding);
    }

    /**
     * Only SM4 returns a result: ECB ignores iv, and CBC first requires a 16-byte iv through
     * getIv. isPadding is passed through to SM4Utils unchanged.
     */
    @Override
    public byte[] symmetryEncryptByte(byte[] key, String algFlag, String algMode, byte[] iv, byte[] plain, boolean isPadding) throws Exception {
        String symAlg = getSymAlg(algFlag);
        String symAlgMode = getSymAlgMode(algMode);
        if (symAlg.equals(ALG_SM4)) {
            if (symAlgMode.equals(MODE_ECB)) {
                return SM4Utils.encryptBySm4Ecb(plain, key, isPadding);
            }
            if (symAlgMode.equals(MODE_CBC)) {
                byte[] iv1 = getIv(symAlg, iv);
                return SM4Utils.encryptBySM4Cbc(plain, key, iv1, isPadding);
            }
        }
        // Reached by the 3DES flag, which getSymAlg accepts but no branch above handles.
        throw new Exception("un impl alg!");

    }

    /**
     * Hex-decodes the IV and delegates to symmetryDecryptByte, so the same mode rules apply.
     */
    @Override
    public byte[] symmetryDecrypt(byte[] key, String algFlag, String algMode, String iv, byte[] cipher, boolean isPadding) throws Exception {
        return symmetryDecryptByte(key, algFlag, algMode, Hex.decode(iv), cipher, isPadding);

    }

    /**
     * Mirrors symmetryEncryptByte: ECB ignores iv, CBC needs a 16-byte iv, and isPadding must
     * match the value used when encrypting.
     */
    @Override
    public byte[] symmetryDecryptByte(byte[] key, String algFlag, String algMode, byte[] iv, byte[] cipher, boolean isPadding) throws Exception {
        String symAlg = getSymAlg(algFlag);
        String symAlgMode = getSymAlgMode(algMode);
        if (symAlg.equals(ALG_SM4)) {
            if (symAlgMode.equals(MODE_ECB)) {
                return SM4Utils.decryptBySm4Ecb(cipher, key, isPadding);
            }
            if (symAlgMode.equals(MODE_CBC)) {
                byte[] iv1 = getIv(symAlg, iv);
                return SM4Utils.decryptBySm4Cbc(cipher, key, iv1, isPadding);
            }
        }
        throw new Exception("un impl alg!");

    }




    /**
     * Returns the SM4 MAC as hex text. The IV is parsed and length-checked before the data, so a
     * bad IV is reported even when the data is empty.
     */
    @Override
    public String calculateMAC(byte[] key, String algFlag, String macFlag, String iv, byte[] macData1) throws Exception {
        String macAlg = getMacAlg(macFlag);
        String symAlg = getSymAlg(algFlag);
        byte[] iv1 = getIv(symAlg, iv);


        if (macData1 == null||macData1.length == 0) {
            throw new Exception("mac data is null!");
        }
        byte[] bytes;
        // Both MAC types need the SM4 flag. Flag "1" (3DES) passes getSymAlg and then ends in the
        // exception.
        if (macAlg.equals(PBOC3_0) && ALG_SM4.equals(symAlg)) {
            bytes = SM4MacUtils.calculatePbocSm4MAC(macData1, key, iv1);
            return PublicUtil.byteToHexString(bytes);
        } else if (macAlg.equals(ANSI9_9) && ALG_SM4.equals(symAlg)) {
            bytes = SM4MacUtils.calculateANSIX9_9Sm4MAC(macData1, key, iv1);
            return PublicUtil.byteToHexString(bytes);
        } else {
            throw new Exception("un impl alg!");
        }
    }


    /**
     * Same selection as calculateMAC, but takes the IV as bytes and returns the raw MAC bytes
     * instead of hex.
     */
    @Override
    public byte[] calculateMACByte(byte[] key, String algFlag, String macFlag, byte[] iv, byte[] macData1) throws Exception {
        String macAlg = getMacAlg(macFlag);
        String symAlg = getSymAlg(algFlag);
        byte[] iv1 = getIv(symAlg, iv);

        if (macData1 == null||macData1.length == 0) {
            throw new Exception("mac data is null!");
        }
        byte[] bytes;
        if (macAlg.equals(PBOC3_0) && ALG_SM4.equals(symAlg)) {
            bytes = SM4MacUtils.calculatePbocSm4MAC(macData1, key, iv1);
            return bytes;
        } else if (macAlg.equals(ANSI9_9) && ALG_SM4.equals(symAlg)) {
            bytes = SM4MacUtils.calculateANSIX9_9Sm4MAC(macData1, key, iv1);
            return bytes;
        } else {
            throw new Exception("un impl alg!");
        }
    }

    /**
     * Recomputes the MAC and compares it with the hex-decoded mac. Unlike calculateMAC, empty
     * macData is not rejected here but passed on to SM4MacUtils.
     */
    @Override
    public boolean verifyMAC(byte[] key, String algFlag, String macFlag, String iv, byte[] macData, String mac) throws Exception {
        byte[] bytes;
        byte[] bytes1;
        String macAlg = getMacAlg(macFlag);
        String symAlg = getSymAlg(algFlag);
        byte[] iv1 = getIv(symAlg, iv);

        if (macAlg.equals(PBOC3_0) && ALG_SM4.equals(symAlg)) {
            bytes = SM4MacUtils.calculatePbocSm4MAC(macData, key, iv1);
           bytes1 = PublicUtil.hexStringToByte(mac);
        } else if (macAlg.equals(ANSI9_9) && ALG_SM4.equals(symAlg)) {
            bytes = SM4MacUtils.calculateANSIX9_9Sm4MAC(macData, key, iv1);
            bytes1 = PublicUtil.hexStringToByte(mac);
        } else {
            throw new Exception("un impl alg!");
        }
        // Arrays.equals also returns false when the lengths differ, so a truncated mac does not
        // verify.
        return Arrays.equals(bytes, bytes1);
    }

    /**
     * Byte-array form of verifyMAC: the expected mac is compared as given, with no hex decoding.
     */
    @Override
    public boolean verifyMACByte(byte[] key, String algFlag, String macFlag, byte[] iv, byte[] macData, byte[] mac) throws Exception {
        byte[] bytes;

        String macAlg = getMacAlg(macFlag);
        String symAlg = getSymAlg(algFlag);
        byte[] iv1 = getIv(symAlg, iv);

        if (macAlg.equals(PBOC3_0) && ALG_SM4.equals(symAlg)) {
            bytes = SM4MacUtils.calculatePbocSm4MAC(macData, key, iv1);
        } else if (macAlg.equals(ANSI9_9) && ALG_SM4.equals(symAlg)) {
            bytes = SM4MacUtils.calculateANSIX9_9Sm4MAC(macData, key, iv1);
        } else {
            throw new Exception("un impl alg!");
        }
        return Arrays.equals(bytes, mac);
    }

    /**
     * Accepts only the three slot names. Calling equals on type means a null type throws
     * NullPointerException rather than returning false.
     */
    private static boolean certTypeValid(String type) {
        return type.equals("CERT_ENCRYPT_KEY_P12") ||
                type.equals("CERT_SESSION_KEY_P12") ||
                type.equals("CERT_PRE_ID_P12");
    }


    /**
     * Single lookup used by every certificate-based method. It fails on an unknown type and on a
     * slot that initLoadCert has not filled yet.
     */
    private KeyStoreValidStr getStr(String certType) throws Exception {
        KeyStoreValidStr storeValidStr;
        if (!certTypeValid(certType)) {
            throw new Exception("invalid cert type!");
        }
        switch (certType) {
            case "CERT_PRE_ID_P12":
                storeValidStr = this.preIdStr;
                break;
            case "CERT_SESSION_KEY_P12":
                storeValidStr = this.sessionKeyStr;
                break;
            case "CERT_ENCRYPT_KEY_P12":
                storeValidStr = this.encryptKeyStr;
                break;
            default:
                throw new Exception("invalid cert type!");
        }
        if (storeValidStr == null) {
            throw new Exception("please init load cert!");
        }
        return storeValidStr;
    }


    /**
     * "1" maps to ANSI9.9, "2" to PBOC3.0, and anything else, including null, throws.
     */
    private static String getMacAlg(String macAlg) throws Exception {
        if (MAC_FLAG_ANSI9_9.equals(macAlg)) {
            return ANSI9_9;
        } else if (MAC_FLAG_PBOC3_0.equals(macAlg)) {
            return PBOC3_0;
        } else {
            throw new Exception("Unsupported mac alg: " + macAlg);
        }
    }

    private static byte[] getMacData(String macDataBase64String) throws Exception {
        byte[] bytes = PublicUtil.base64decode(macDataBase64String);
        if (bytes == null || bytes.length == 0) {
            throw new Exception("mac data is null!");
        }
        return bytes;
    }

    /**
     * "1" maps to 3DES, "2" to SM4, and anything else throws. Callers still branch only on SM4.
     */
    private static String getSymAlg(String algFlag) throws Exception {
        if (ALG_FLAG_3DES.equals(algFlag)) {
            return ALG_3DES;
        } else if (ALG_FLAG_SM4.equals(algFlag)) {
            return ALG_SM4;
        } else {
            throw new Exception("Unsupported alg flag: " + algFlag);
        }
    }

    /**
     * Parses hex text with PublicUtil, then applies the same length rule as the byte form.
     */
    private static byte[] getIv(String symAlg, String ivString) throws Exception {
        byte[] bytes = PublicUtil.hexStringToByte(ivString);
        return getIv(symAlg, bytes);
    }

    /**
     * The IV must match the block size: 8 bytes for 3DES and 16 for SM4. A null IV is rejected for
     * both.
     */
    private static byte[] getIv(String symAlg, byte[] bytes) throws Exception {
        if (symAlg.equals(ALG_3DES)) {
            if (bytes == null || bytes.length != 8) {
                throw new Exception("invalid iv with sym alg: " + symAlg);
            }
            return bytes;
        } else if (symAlg.equals(ALG_SM4)) {
            if (bytes == null || bytes.length != 16) {
                throw new Exception("invalid iv with sym alg: " + symAlg);
            }
            return bytes;
        }else{
            throw new Exception("unknown sym alg: " + symAlg);
        }
    }

    /**
     * "1" maps to ECB, "2" to CBC, and any other value throws.
     */
    private static String getSymAlgMode(String algMode) throws Exception {
        if (ALG_MODE_ECB.equals(algMode)) {
            return MODE_ECB;
        } else if (ALG_MODE_CBC.equals(algMode)) {
            return MODE_CBC;
        } else {
            throw new Exception("Unsupported alg mode: " + algMode);
        }
    }

    /**
     * Opens an envelope made by pkcs7Encrypt: SM2-decrypts the first recipient's key, then
     * SM4-ECB-decrypts the content. The result must be 96 bytes, the key-group length deriveKey
     * requires, and must pass a content check on its hex text.
     */
    public byte[] pkcs7Decrypt(PrivateKey privateKey,
                               byte[] pkcs7EnvelopedData, boolean isStandardCipher) throws Exception {

        ContentInfo contentInfo = ContentInfo.getInstance(pkcs7EnvelopedData);
        EnvelopedData envData = EnvelopedData.getInstance(contentInfo.getContent());
        ASN1Set recipientInfos = envData.getRecipientInfos();
        if (recipientInfos.size() <= 0) {
            throw new IOException("envData.getRecipientInfos empty");
        }
        // Only the first recipient is used, and it must be a key-transport recipient or the cast
        // fails.
        RecipientInfo info = RecipientInfo.getInstance(recipientInfos.getObjectAt(0));
        KeyTransRecipientInfo recipInfo =
                (KeyTransRecipientInfo) info.getInfo();
        ASN1OctetString encryptedKey = recipInfo.getEncryptedKey();
        byte[] octets1 = encryptedKey.getOctets();

        byte[] sm2Decrypt;
        // Must match the isStandardCipher choice used when the envelope was built.
        if (isStandardCipher){
            sm2Decrypt = SM2EncAndDec.sm2Decrypt(octets1, privateKey);
        }else {
            sm2Decrypt = SM2EncAndDec.sm2DecryptOld(octets1, privateKey);
        }


        EncryptedContentInfo encInfo = envData.getEncryptedContentInfo();

        AlgorithmIdentifier encAlg = encInfo.getContentEncryptionAlgorithm();

        ASN1ObjectIdentifier algorithm = encAlg.getAlgorithm();

        byte[] octets = encInfo.getEncryptedContent().getOctets();

        SecretKeySpec secretKeySpec = new SecretKeySpec(sm2Decrypt,
                algorithm.getId());
        // The only content algorithm accepted is the SM4-ECB identifier that both pkcs7Encrypt
        // overloads write.
        if (algorithm.equals(GMObjectIdentifiers.sms4_ecb)) {

            Cipher cipher = Cipher.getInstance("SM4/ECB/NoPadding");

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);


            byte[] keygroups = cipher.doFinal(octets);

            // Requires exactly 96 decrypted bytes whose hex form contains both "01" and "02";
            // otherwise an IOException is thrown.
            if (keygroups.length != 96 ||
                    !Hex.toHexString(keygroups).contains("01") ||
                    !Hex.toHexString(keygroups).contains("02")) {
                throw new IOException("密钥组格式错误");
            }
            return keygroups;

        } else {
            throw new InvalidAlgorithmParameterException("Invalid algorithm:" + algorithm);
        }
    }

    /**
     * Opens an envelope with the slot's private key using the standard SM2 path.
     */
    @Override
    public byte[] pkcs7Decrypt(byte[] cipher, String certType) throws Exception {
        KeyStoreValidStr keyStoreValidStr = getStr(certType);
        return pkcs7Decrypt(keyStoreValidStr.getPrivateKey(), cipher,true);
    }

    /**
     * Normalises a transaction-id hex string to 32 bytes, then derives with one fixed SM4-ECB
     * setting. Every failure in this block, including a null string, is rethrown as the same
     * format error.
     */
    @Override
    public byte[] deriveKey(byte[] mKeyGroup, String transid16str, int deriveNum) throws Exception {

        byte[] transid = null;
        try {
            String hexPattern = "^[A-Fa-f0-9]*$";

            // The string must be 1 to 128 characters and contain only hex digits.
            if (transid16str.length() == 0 || transid16str.length() > 128 || !transid16str.matches(hexPattern)) {
                throw new Exception("transID  " + "格式错误");
            }
            // left-pad with zeros or truncate to 64 hex characters
            StringBuffer stringBuffer = new StringBuffer();
            // Shorter strings are left-padded with zeros, and 64 or more characters are cut to the
            // first 64. For example, "ABCD" becomes 60 zeros followed by "ABCD", and a
            // 100-character string keeps its first 64 characters.
            if (transid16str.length() < 64) {

                stringBuffer = stringBuffer.append(transIdStr.substring(0, 64 - transid16str.length()));
            } else {
                transid16str = transid16str.substring(0, 64);
            }

            transid16str = stringBuffer + transid16str;
            if (transid16str.length() == 63) {
                transid16str = "0" + transid16str;
            }

            // Sixty-four hex characters decode to the 32 bytes the byte-array deriveKey requires.
            transid = Hex.decode(transid16str);
        } catch (Exception e) {
            throw new Exception("transID  " + "格式错误");

        }

        // A 16-byte zero array is passed as the IV argument.
        return deriveKey(mKeyGroup, transid, deriveNum, ALG_FLAG_SM4, ALG_MODE_ECB, new byte[16]);
    }

    /**
     * Takes two 16-byte master keys and two 16-byte IVs from a 96-byte key group. A 32-byte
     * transaction id is folded to 16 bytes, and each key is re-keyed deriveNum times. Returns 64
     * bytes: key1, iv1, key2, iv2.
     */
    @Override
    public byte[] deriveKey(byte[] mKeyGroup, byte[] transid,
                            int deriveNum, String algFlag, String algMode, byte[] iv) throws Exception {

        if (mKeyGroup == null || mKeyGroup.length != 96) {
            throw new Exception("invalid mKeyGroup length");
        }
        if (transid == null || transid.length != 32) {
            throw new Exception("invalid transid length");
        }

        if (deriveNum <= 0) {
            throw new Exception("invalid deriveNum count");
        }


        // Layout read from the group: key1 at bytes 3–18, iv1 at 19–34, key2 at 51–66, iv2 at
        // 67–82. Bytes 0–2, 35–50 and 83–95 are not used.
        byte[] masterKey1 = Arrays.copyOfRange(mKeyGroup, 3, 19);
        byte[] iv1 = Arrays.copyOfRange(mKeyGroup, 19, 35);
        byte[] masterKey2 = Arrays.copyOfRange(mKeyGroup, 51, 67);
        byte[] iv2 = Arrays.copyOfRange(mKeyGroup, 67, 83);
        byte[] deriveKey = new byte[16];

        // XORs the two halves of transid. For example, transid[0]=0x12 and transid[16]=0x34 give
        // deriveKey[0]=0x26.
        for (int i = 0; i < 16; i++) {
            deriveKey[i] = (byte) (transid[i] ^ transid[i + 16]);
        }

        byte[] key1 = masterKey1;
        byte[] key2 = masterKey2;

        // Each round encrypts the folded id under the previous key, so with deriveNum=2, key1 =
        // E(E(masterKey1, d), d). No padding keeps each key at 16 bytes.
        for (int i = 0; i < deriveNum; i++) {
            key1 = SM4Utils.encryptBySm4Ecb(deriveKey, key1, false);
            key2 = SM4Utils.encryptBySm4Ecb(deriveKey, key2, false);
        }

        // The IVs are copied unchanged from the group; only the two keys are derived.
        byte[] deriveKeyGroup = new byte[64];
        System.arraycopy(key1, 0, deriveKeyGroup, 0, 16);
        System.arraycopy(iv1, 0, deriveKeyGroup, 16, 16);
        System.arraycopy(key2, 0, deriveKeyGroup, 32, 16);
        System.arraycopy(iv2, 0, deriveKeyGroup, 48, 16);

        return deriveKeyGroup;

    }

    /**
     * Envelope decryption followed by a single derivation round. The 96-byte group from
     * pkcs7Decrypt feeds deriveKey directly.
     */
    @Override
    public byte[] decryptKey(byte[] cipher, String certType, String transid16str) throws Exception {
        byte[] pkcs7Decrypt = pkcs7Decrypt(cipher, certType);
        byte[] deriveKey = deriveKey(pkcs7Decrypt, transid16str, 1);


        return deriveKey;
    }


    /**
     * Shared sm2p256v1 domain (curve, G, N) used by digest to wrap a caller's public key.
     */
    private static ECDomainParameters ecDomainParameters = null;

    /**
     * Must stay above the static block, because static initialisers run in text order and the
     * block reads this field.
     */
    private static X9ECParameters x9ECParameters = GMNamedCurves.getByName("sm2p256v1");

    static {
        ecDomainParameters = new ECDomainParameters(x9ECParameters.getCurve(), x9ECParameters.getG(), x9ECParameters.getN());
    }

    /**
     * Only SM3 is accepted, in any letter case. With a public key, it returns the digest that
     * GMSM2Signer produces once initialised for verification with that key and a user ID. Without
     * one, it returns a plain SM3 hash of plain.
     */
    @Override
    public byte[] digest(byte[] plain, String hashAlg, String publicKey, byte[] id) throws Exception {
        if (!"SM3".equalsIgnoreCase(hashAlg)) {
            throw new Exception("un impl alg!");
        }

        if (publicKey != null && publicKey.length() > 0) {
            BCECPublicKey publicKeyFromString = PublicUtil.getPublicKeyFromString(publicKey);

            ECPublicKeyParameters ecPublicKeyParameters = new ECPublicKeyParameters(publicKeyFromString.getQ(), ecDomainParameters);

            // A fixed default user ID, used when id is null or empty.
            byte[] userID = Hex.decode("31323334353637383132333435363738");
            if (id != null && id.length > 0) {
                userID = id;
            }
            // The signer is set up only to produce the digest; no signature is created or checked.
            GMSM2Signer sm2Signer = new GMSM2Signer(PlainDSAEncoding.INSTANCE);

            sm2Signer.init(false, new ParametersWithID(ecPublicKeyParameters, userID));
            sm2Signer.update(plain, 0, plain.length);
            return sm2Signer.digestDoFinal();
        } else {
            //no publickey
            SM3Digest sm3Digest = new SM3Digest();
            // Plain SM3 over plain, giving a 32-byte result.
            sm3Digest.update(plain, 0, plain.length);
            byte[] digest = new byte[sm3Digest.getDigestSize()];
            sm3Digest.doFinal(digest, 0);
            return digest;
        }


    }

    /**
     * Same SM4 selection as symmetryEncryptByte, but iv1 goes to SM4Utils without the 16-byte
     * getIv check.
     */
    public byte[] symmetryEncrypt(byte[] key, String algFlag, String algMode, byte[] iv1, byte[] plain, boolean withPadding) throws Exception {
        String symAlg = getSymAlg(algFlag);
        String symAlgMode = getSymAlgMode(algMode);

        if (symAlg.equals(ALG_SM4)) {
            if (symAlgMode.equals(MODE_ECB)) {
                return SM4Utils.encryptBySm4Ecb(plain, key, withPadding);
            }
            if (symAlgMode.equals(MODE_CBC)) {
                return SM4Utils.encryptBySM4Cbc(plain, key, iv1, withPadding);
            }
        }
        throw new Exception("un impl alg!");
    }

    /**
     * Parses Base64 DER text into an X.509 certificate with the Bouncy Castle provider.
     */
    @Override
    public X509Certificate getX509Certificate(String cert) throws CertificateException, NoSuchProviderException {
        CertificateFactory cf = CertificateFactory.getInstance("x.509","BC");
        // The java.util basic decoder is used, so Base64 text containing line breaks or other
        // non-alphabet characters throws IllegalArgumentException.
        byte[] decode = java.util.Base64.getDecoder().decode(cert);
        InputStream is = new ByteArrayInputStream(decode);
        java.security.cert.Certificate certificate = cf.generateCertificate(is);
        return (X509Certificate)certificate;
    }

    /**
     * Returns the Base64 of the slot certificate's encoded form; the slot must be loaded first.
     */
    @Override
    public String getCertWithType(String certType) throws Exception {
        KeyStoreValidStr keyStoreValidStr = getStr(certType);

        return PublicUtil.base64encode(keyStoreValidStr.getCertificate().getEncoded());
    }
}
