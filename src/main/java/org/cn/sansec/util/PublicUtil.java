/*
 * Stateless static helpers: reading a file, Base64 and hex conversion through Bouncy Castle's
 * encoders, and rebuilding an SM2 public key object. getPublicKeyFromString takes the Base64 of an
 * encoded point on sm2p256v1, the form that the tests expect getPubKeyWithCert to return, and
 * wraps it as a BC EC public key.
 */
package org.cn.sansec.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class PublicUtil {

    public static byte[] readFileByBytes(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    public static String base64encode(byte[] data) {
        return Base64.toBase64String(data);
    }

    public static byte[] base64decode(String data) {
        return Base64.decode(data);
    }

    public static String byteToHexString(byte[] bytes) {
        return Hex.toHexString(bytes);
    }

    public static byte[] hexStringToByte(String hex) {
        return Hex.decode(hex);
    }

    /**
     * @param publicKey Base64 of the uncompressed SM2 point (curve sm2p256v1)
     */
    public static BCECPublicKey getPublicKeyFromString(String publicKey) {
        // The curve, generator, order and cofactor of sm2p256v1 come from Bouncy Castle's GM named
        // curves.
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        ECParameterSpec spec = new ECParameterSpec(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
        // decodePoint checks that the point lies on the curve and throws if it does not; the
        // uncompressed form is 04||x||y, 65 bytes in all.
        ECPublicKeySpec keySpec = new ECPublicKeySpec(x9.getCurve().decodePoint(base64decode(publicKey)), spec);
        // The provider configuration is passed because the key is built directly rather than
        // through a KeyFactory.
        return new BCECPublicKey("EC", keySpec, BouncyCastleProvider.CONFIGURATION);
    }
}
