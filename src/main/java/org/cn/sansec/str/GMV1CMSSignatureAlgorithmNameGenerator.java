/*
 * Turns a signer info's digest and signature algorithm pair into a JCA signature name, so that CMS
 * verification can check GM/T 0010 signatures. An SM3 or hmac_sm3 digest combined with sm2sign
 * maps to "SM3WITHSM2"; every other pair goes to Bouncy Castle's default generator. The class also
 * holds the GM/T 0010 content types, which the tests expect as the ContentInfo type of signatures
 * and envelopes.
 */
package org.cn.sansec.str;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;

/**
 * Names the signature of a GM/T 0010 signer info, and holds the GM/T 0010 content types.
 */
public class GMV1CMSSignatureAlgorithmNameGenerator implements CMSSignatureAlgorithmNameGenerator {

    public static final ASN1ObjectIdentifier data = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    public static final ASN1ObjectIdentifier signedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
    public static final ASN1ObjectIdentifier envelopedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");

    private final CMSSignatureAlgorithmNameGenerator defaultGenerator = new DefaultCMSSignatureAlgorithmNameGenerator();

    @Override
    public String getSignatureName(AlgorithmIdentifier digestAlg, AlgorithmIdentifier encryptionAlg) {
        ASN1ObjectIdentifier digest = digestAlg.getAlgorithm();
        // hmac_sm3 is accepted as the digest here too, matching GMV1DigestCalculatorProvider,
        // which computes plain SM3 for it.
        if ((digest.equals(GMObjectIdentifiers.sm3) || digest.equals(GMObjectIdentifiers.hmac_sm3))
                && encryptionAlg.getAlgorithm().equals(GMObjectIdentifiers.sm2sign)) {
            return "SM3WITHSM2";
        }
        // Any other pairing, CMS or GM, is resolved by the default name table.
        return defaultGenerator.getSignatureName(digestAlg, encryptionAlg);
    }
}
