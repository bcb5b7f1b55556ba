/*
 * Holds two 32-byte SHA-256 digests, one for a debug signing certificate and one for a release
 * signing certificate. ArEffectClientImpl compares them with Arrays.equals against digests of
 * package certificates.
 */
package com.velnenor.areffect;

/** SHA-256 hashes of trusted core application signing certificates. */
final class SignatureHashes {
    private static final byte[] debugSignatureHash = {
            0x15, 0x63, 0x52, 0x01, -102, 0x4c, -69, 0x75,
            0x6e, 0x52, -13, -6, -45, 0x2e, 0x74, 0x41,
            -63, 0x43, -17, 0x7d, 0x65, -16, 0x35, -104,
            -68, -64, -31, -124, 0x6d, 0x2e, 0x2c, -5,
    };
    private static final byte[] releaseSignatureHash = {
            -46, -92, 0x5a, 0x6d, -69, -64, -123, 0x48,
            -106, 0x36, 0x04, -80, 0x14, -79, 0x16, 0x0e,
            0x02, -82, -102, -53, 0x4e, 0x53, 0x24, -14,
            0x46, -30, -107, 0x69, -18, -4, 0x0c, 0x31,
    };

    /**
     * Returns the stored array itself, not a copy.
     */
    public static byte[] getDebugSignatureHash() {
        return debugSignatureHash;
    }

    public static byte[] getReleaseSignatureHash() {
        return releaseSignatureHash;
    }
}
