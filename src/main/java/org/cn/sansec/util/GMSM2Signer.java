/*
 * An SM2 signer that keeps a second SM3 running alongside the parent. After init it holds Z, the
 * GB/T 32918 user hash, and update then feeds every message chunk to both the parent and this
 * digest. digestDoFinal therefore returns e = SM3(Z||M), the value that was signed or verified.
 * SM3Digest.doFinal resets the digest, so e can be read once per init.
 */
package org.cn.sansec.util;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2签名, which also gives the hash it signs: e = SM3(Z||M), Z = SM3(ENTL||ID||a||b||xG||yG||xA||yA) (GB/T 32918).
 */
public class GMSM2Signer extends SM2Signer {

    private final SM3Digest eDigest = new SM3Digest();

    public GMSM2Signer(DSAEncoding encoding) {
        super(encoding);
    }

    /**
     * @param param a ParametersWithID around the key (and its random source, for signing)
     */
    @Override
    public void init(boolean forSigning, CipherParameters param) {
        super.init(forSigning, param);
        // param must be a ParametersWithID, otherwise the cast throws; the parent's init has
        // already run by this point.
        ParametersWithID withID = (ParametersWithID) param;
        CipherParameters key = withID.getParameters();
        // When signing, the key comes wrapped with its random source, so that wrapper is removed.
        if (key instanceof ParametersWithRandom) {
            key = ((ParametersWithRandom) key).getParameters();
        }
        ECDomainParameters ecParams = ((ECKeyParameters) key).getParameters();
        // A verifying key supplies Q directly; for a private key the public point is rebuilt as
        // d·G and normalized, so its affine coordinates can be read.
        ECPoint pubPoint = key instanceof ECPublicKeyParameters ? ((ECPublicKeyParameters) key).getQ()
                : ecParams.getG().multiply(((ECPrivateKeyParameters) key).getD()).normalize();
        byte[] userID = withID.getID();
        // ENTL is the ID length in bits, written as two bytes with the high byte first; for
        // example, a 16-byte ID gives 128, which is 00 80.
        int entl = userID.length * 8;
        eDigest.reset();
        eDigest.update((byte) (entl >> 8));
        eDigest.update((byte) entl);
        eDigest.update(userID, 0, userID.length);
        // Each field element encodes to the fixed field length, so every part of Z has the same
        // width.
        for (ECFieldElement element : new ECFieldElement[]{ecParams.getCurve().getA(), ecParams.getCurve().getB(),
                ecParams.getG().getAffineXCoord(), ecParams.getG().getAffineYCoord(),
                pubPoint.getAffineXCoord(), pubPoint.getAffineYCoord()}) {
            byte[] encoded = element.getEncoded();
            eDigest.update(encoded, 0, encoded.length);
        }
        byte[] z = new byte[eDigest.getDigestSize()];
        eDigest.doFinal(z, 0);
        // doFinal has reset the digest, so Z is fed back in as the prefix of e = SM3(Z||M).
        eDigest.update(z, 0, z.length);
    }

    @Override
    public void update(byte[] in, int off, int len) {
        // Both digests must see exactly the same bytes, otherwise e would not match what the
        // parent signs.
        super.update(in, off, len);
        eDigest.update(in, off, len);
    }

    /**
     * @return e = SM3(Z||M) of what was given since init
     */
    public byte[] digestDoFinal() {
        // Finishing resets eDigest, so a second call without a new init does not return e again.
        byte[] e = new byte[eDigest.getDigestSize()];
        eDigest.doFinal(e, 0);
        return e;
    }
}
