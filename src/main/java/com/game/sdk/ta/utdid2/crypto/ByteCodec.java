/*
 * Stand-in: AesCipher passes its key and IV through decode to hide them. This one hands the bytes
 * back unchanged, so AesCipher uses the bytes it holds as they are.
 */
package com.game.sdk.ta.utdid2.crypto;

public class ByteCodec {
    public static byte[] decode(byte[] bytes) {
        return bytes;
    }
}
