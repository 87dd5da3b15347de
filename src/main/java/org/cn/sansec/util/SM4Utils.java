/*
 * SM4 in ECB or CBC mode over Bouncy Castle's SM4Engine. All four entry points go through process,
 * which chooses a PKCS#7-padded or an unpadded buffered cipher, runs the whole input in a single
 * pass and trims the output buffer to the bytes actually written.
 */
package org.cn.sansec.util;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4: padding true is PKCS#7 padding; false is none, and the data must fill whole 16-byte blocks.
 */
public class SM4Utils {

    public static byte[] encryptBySm4Ecb(byte[] data, byte[] key, boolean padding) throws InvalidCipherTextException {
        // ECB uses the raw engine with the 16-byte key alone; encrypting and decrypting use the
        // same parameters.
        return process(true, new SM4Engine(), new KeyParameter(key), padding, data);
    }

    public static byte[] decryptBySm4Ecb(byte[] data, byte[] key, boolean padding) throws InvalidCipherTextException {
        return process(false, new SM4Engine(), new KeyParameter(key), padding, data);
    }

    public static byte[] encryptBySM4Cbc(byte[] data, byte[] key, byte[] iv, boolean padding) throws InvalidCipherTextException {
        // In CBC the IV must be one 16-byte block.
        return process(true, new CBCBlockCipher(new SM4Engine()), new ParametersWithIV(new KeyParameter(key), iv), padding, data);
    }

    public static byte[] decryptBySm4Cbc(byte[] data, byte[] key, byte[] iv, boolean padding) throws InvalidCipherTextException {
        return process(false, new CBCBlockCipher(new SM4Engine()), new ParametersWithIV(new KeyParameter(key), iv), padding, data);
    }

    private static byte[] process(boolean encrypt, BlockCipher engine, CipherParameters params, boolean padding, byte[] data)
            throws InvalidCipherTextException {
        // Without padding, doFinal throws when the input is not a multiple of 16 bytes.
        BufferedBlockCipher cipher = padding ? new PaddedBufferedBlockCipher(engine) : new BufferedBlockCipher(engine);
        cipher.init(encrypt, params);
        // getOutputSize is an upper bound. Decrypting 16 padded bytes reserves 16, and the padding
        // removed leaves fewer.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        length += cipher.doFinal(out, length);
        // Trims to the real length; for example, a 12-byte plain text encrypts to 16 bytes and
        // decrypts back to 12.
        return Arrays.copyOf(out, length);
    }
}
