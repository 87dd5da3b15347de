package org.cn.sansec.util;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.util.encoders.Base64;
import org.cn.sansec.str.KeyStoreValidStr;

public class SM2Util {

    /**
     * 解析PFX.
     *
     * @param pfx          the PFX file, or its Base64 text when isBase64 is true
     * @param pin          the PFX password
     * @param isBase64     the bytes are the Base64 text of the PFX
     * @param checkKeyPair check that the private key belongs to the certificate's public key
     * @return the key entry's private key and certificate; null when there is no key entry or the check fails
     */
    public static KeyStoreValidStr parseStrPfx(byte[] pfx, String pin, boolean isBase64, boolean checkKeyPair) throws Exception {
        if (isBase64) {
            pfx = Base64.decode(pfx);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
        keyStore.load(new ByteArrayInputStream(pfx), pin.toCharArray());
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!keyStore.isKeyEntry(alias)) {
                continue;
            }
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pin.toCharArray());
            Certificate certificate = keyStore.getCertificate(alias);
            if (checkKeyPair) {
                ECPrivateKeyParameters key = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(privateKey);
                if (!key.getParameters().getG().multiply(key.getD())
                        .equals(((ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(certificate.getPublicKey())).getQ())) {
                    return null;
                }
            }
            return new KeyStoreValidStr(privateKey, certificate);
        }
        return null;
    }
}
