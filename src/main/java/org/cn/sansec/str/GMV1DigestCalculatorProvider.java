/*
 * Builds a DigestCalculatorProvider for verifying signed data. It wraps the JCA provider and swaps
 * an hmac_sm3 identifier for plain sm3 before the lookup, so the digest computed for such a signer
 * info is SM3; every other identifier passes through unchanged.
 */
package org.cn.sansec.str;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Digest calculators for verifying signed data: a signer info that names hmac_sm3 as its digest is read as SM3.
 */
public class GMV1DigestCalculatorProvider {

    public DigestCalculatorProvider build() throws OperatorCreationException {
        final DigestCalculatorProvider bcProvider = new JcaDigestCalculatorProviderBuilder().build();
        return new DigestCalculatorProvider() {
            @Override
            public DigestCalculator get(AlgorithmIdentifier digestAlgorithmIdentifier) throws OperatorCreationException {
                // Without this swap the lookup would look for a calculator under the hmac_sm3
                // identifier and not compute plain SM3.
                if (GMObjectIdentifiers.hmac_sm3.equals(digestAlgorithmIdentifier.getAlgorithm())) {
                    return bcProvider.get(new AlgorithmIdentifier(GMObjectIdentifiers.sm3));
                }
                return bcProvider.get(digestAlgorithmIdentifier);
            }
        };
    }
}
