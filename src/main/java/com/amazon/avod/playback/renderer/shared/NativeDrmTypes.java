/*
 * Defines flag values, fixed sizes and a metadata class with public fields that describe DRM extra
 * data shared with the native layer. Nothing here has behaviour, so any change must keep matching
 * what the native side expects.
 */
package com.amazon.avod.playback.renderer.shared;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class NativeDrmTypes {
    public static final int EXTRA_DATA_FLAG_NONE = 0;
    public static final int EXTRA_DATA_FLAG_IV_DATA = 2131755012;

    public static final int SIZEOF_BASIC_EXTRADATA_BLOCK = 20;
    public static final int SIZEOF_DRM_METADATA_BLOCK = 45;
    public static final int SIZEOF_AIVEXT_IVDATA = 17;
    public static final int SIZEOF_AIVEXT_ENCRYPTION_METADATA = 25;

    /**
     * The class has fields only and no methods. The annotation stops FindBugs from flagging the
     * fields as unread, since no Java code here reads them.
     */
    @SuppressFBWarnings(
        value="UUF_UNUSED_FIELD",
        justification="Those fields are actually used in native layer")
    public static class DRMMetadataBlock {
        public int nSize;
        public int nVersion;
        public int nPortIndex;
        public int encryptionSize;
        public long qwBlockOffset;
        public byte bByteOffset;
        public long qwInitializationVector;
        public int nDataSize;
        public int eType;
        public int encryptionOffset;
    }
}
