/*
 * Computes 16-byte SM4 CBC MACs by padding the data to whole 16-byte blocks, encrypting it through
 * SM4Utils with the given key and initial vector, and keeping the final cipher block; the two
 * methods differ only in padding and input checks.
 */
package org.cn.sansec.util.mac;

import org.cn.sansec.util.SM4Utils;

public class SM4MacUtils {


    public static byte[] calculateANSIX9_9Sm4MAC(byte[] data, byte[] key, byte[] icv) throws Exception {
        // 字节分组
        int dataLength = data.length;
        int lastLength = dataLength % 16;
        // Rounds up to whole blocks, so 20 bytes give lastLength 4 and 2 blocks (32 bytes) with
        // the tail left zero.
        int blockCount = (dataLength / 16) + (lastLength > 0 ? 1 : 0);
        byte[] dataForDeal = new byte[blockCount * 16];
        System.arraycopy(data, 0, dataForDeal, 0, dataLength);
        // 进行sm4运算
        byte[] bytes = SM4Utils.encryptBySM4Cbc(dataForDeal, key, icv, false);
        // 拿到最后一轮cbc的结果就是mac值
        if (blockCount > 1) {
            byte[] result = new byte[16];
            // The final CBC block depends on every earlier block, so it serves as the MAC.
            System.arraycopy(bytes, bytes.length - 16, result, 0, 16);
            return result;
        } else {
            // 只有一组
            return bytes;
        }
    }

    public static byte[] calculatePbocSm4MAC(byte[] data, byte[] key, byte[] icv) throws Exception {
        if (key == null || data == null) {
            throw new Exception("data or key is null.");
        }
        if (key.length != 16) {
            throw new Exception("key length is not 16 byte.");
        }
        // 字节分组
        int dataLength = data.length;
        // A block is always added for the 0x80 marker, so 16 bytes of data become 32, with 0x80 at
        // index 16.
        int blockCount = (dataLength / 16) + 1;
        byte[] dataForDeal = new byte[blockCount * 16];
        System.arraycopy(data, 0, dataForDeal, 0, dataLength);
        dataForDeal[dataLength] = (byte) 0x80;
        // 进行sm4运算
        byte[] bytes = SM4Utils.encryptBySM4Cbc(dataForDeal, key, icv, false);
        // 拿到最后一轮cbc的结果就是mac值
        if (blockCount > 1) {
            byte[] result = new byte[16];
            System.arraycopy(bytes, bytes.length - 16, result, 0, 16);
            return result;
        } else {
            // 只有一组
            return bytes;
        }
    }
}
