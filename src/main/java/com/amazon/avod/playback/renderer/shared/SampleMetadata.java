package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URL;
import java.nio.ByteBuffer;

/**
 * This object contains metadata and sample information that will be provided to a native video (or audio) renderer. The video
 * rendering engine will consume sample data using the metadata available in this object. This metadata is not specific to
 * encrypted content but will be used by encrypted contents as well for native decryption.
 *
 */
public class SampleMetadata {

    // Size of the sample data in @mSampleData, in bytes.
    private final int mSize;

    /**
     * Never null: both constructors reject a null type.
     */
    private final SampleType mSampleType;

    /**
     * Every public factory except the raw-encryption one sets this to 0.
     */
    private final int mSampleCodecDataLength;

    // Presentation Time in microseconds.
    private final long mPresentationTimeUs;

    // Sample flags(only for C++ processing)
    private final int mFlags;

    // Bitrate of the current sample
    private final int mSampleBitrate;

    // It will hold the url
    private final URL mFragmentUrl;

    /**
     * Not final because clearSampledata drops it. The array is kept by reference, not copied.
     */
    private byte[] mCodecData;

    /**
     * The sample data associated with this metadata object.
     */
    private ByteBuffer mSampleData;

    /**
     * The sample encryption data associated with this metadata object.
     * This field is non-null only if DRM is attached to this metadata object.
     */
    private final SampleEncryptionInfo mSampleEncryptionInfo;

    /**
     * Metadata required from C++ to process this sample.
     * This field is non-null only if DRM is attached to this metadata object.
     */
    private ByteBuffer mEncryptionMetaData;

    /**
     * Not final because clearSampledata resets it to 0.
     */
    private int mEncryptionMetadataLength;

    /**
     * SampleMetadata constructor with optional sample encryption info.
     *
     * @param size                 Size of the sample data in @sampleDataBuffer, in bytes
     * @param presentationTimeUs   Presentation Time in microseconds
     * @param flags                Sample flags(only for C++ processing)
     * @param sampleType           Sample StreamType
     * @param sampleCodecDataLength Codec Data Length
     * @param sampleEncryptionInfo The sample encryption data associated with this metadata object, This field is null for non-encrypted content
     * @param sampleBitrate        Bitrate of the current sample
     * @param sampleCodecData      Codec Data
     * @param sampleData           Sample associated with this metadata object.
     * @param fragmentUrl          It will hold the url
     */
    @SuppressFBWarnings(justification = "To enforce immutability of codec data array, it is best to either clone it or use ImmutableList, "
            + "but then we will be copying it every time we need to use it, which is extra allocation at a time where we care greatly about performance",
            value = "EI_EXPOSE_REP2")
    private SampleMetadata(final int size,
                           final long presentationTimeUs,
                           final int flags,
                           final SampleType sampleType,
                           final int sampleCodecDataLength,
                           final SampleEncryptionInfo sampleEncryptionInfo,
                           final int sampleBitrate,
                           final byte[] sampleCodecData,
                           final ByteBuffer sampleData,
                           final URL fragmentUrl) {
        // Stores the argument only after rejecting null.
        mSampleType = Preconditions.checkNotNull(sampleType, "sampleType");
        mSize = size;
        mPresentationTimeUs = presentationTimeUs;
        mFlags = flags;
        mSampleCodecDataLength = sampleCodecDataLength;
        mSampleEncryptionInfo = sampleEncryptionInfo;
        mSampleBitrate = sampleBitrate;
        mCodecData = sampleCodecData;
        mSampleData = sampleData;
        // This constructor never sets raw encryption metadata. At most one of
        // mSampleEncryptionInfo and mEncryptionMetaData is non-null after construction.
        mEncryptionMetaData = null;
        mEncryptionMetadataLength = 0;
        mFragmentUrl = fragmentUrl;
    }

    /**
     * @param size                 Size of the sample data in @sampleDataBuffer, in bytes
     * @param presentationTimeUs   Presentation Time in microseconds
     * @param flags                Sample flags(only for C++ processing)
     * @param sampleType           Sample StreamType
     * @param sampleCodecDataLength Codec Data Length
     * @param sampleEncryptionInfo The sample encryption data associated with this metadata object, this field is null for non-encrypted content
     * @param sampleBitrate        Bitrate of the current sample
     * @param sampleCodecData      Codec Data
     * @param sampleData           Sample associated with this metadata object.
     * @param fragmentUrl          It will hold the url
     * @return A new sample metadata object holding a copy of the sample encryption data.
     */
    private static SampleMetadata newSampleMetaData(final int size,
                                                    final long presentationTimeUs,
                                                    final int flags,
                                                    final SampleType sampleType,
                                                    final int sampleCodecDataLength,
                                                    final SampleEncryptionInfo sampleEncryptionInfo,
                                                    final int sampleBitrate,
                                                    final byte[] sampleCodecData,
                                                    final ByteBuffer sampleData,
                                                    final URL fragmentUrl) {
        // Stays null for unencrypted content, so the constructor then stores no encryption info.
        SampleEncryptionInfo copiedSampleEncryptionInfo = null;

        // Perform a deep copy of the sample encryption data.
        if (sampleEncryptionInfo != null) {
            // A null region array or null IV in the given info fails here with a
            // NullPointerException. An empty array yields an empty copy.
            final EncryptedBufferRegion[] originalEncryptedRegions = sampleEncryptionInfo.mEncryptedRegions;
            final EncryptedBufferRegion[] copiedEncryptedRegions = new EncryptedBufferRegion[originalEncryptedRegions.length];
            for (int i = 0; i < originalEncryptedRegions.length; i++) {
                // Each region is rebuilt from its offset and length, so later changes to the
                // caller's regions do not reach this object.
                copiedEncryptedRegions[i] = new EncryptedBufferRegion(originalEncryptedRegions[i].getOffset(), originalEncryptedRegions[i]
                        .getLength());
            }

            final byte[] originalIv = sampleEncryptionInfo.mInitializationVector;
            final byte[] copiedIv = new byte[originalIv.length];
            // The full IV array is copied, while the IV length below is taken as reported and not
            // derived from the array.
            System.arraycopy(originalIv, 0, copiedIv, 0, originalIv.length);

            final int initializationVectorLength = sampleEncryptionInfo.getInitializationVectorLength();

            copiedSampleEncryptionInfo = new SampleEncryptionInfo(copiedEncryptedRegions, copiedIv, initializationVectorLength);
        }

        // The codec array and sample buffer are passed by reference; only the encryption info is
        // copied.
        return new SampleMetadata(size, presentationTimeUs, flags, sampleType, sampleCodecDataLength,
                copiedSampleEncryptionInfo, sampleBitrate, sampleCodecData, sampleData, fragmentUrl);
    }

    /**
     * @param size                 Size of the sample data in @sampleDataBuffer, in bytes
     * @param presentationTimeUs   Presentation Time in microseconds
     * @param flags                Sample flags(only for C++ processing)
     * @param sampleType           Sample StreamType
     * @param sampleCodecDataLength Codec Data Length
     * @param sampleEncryptionInfo The sample encryption data associated with this metadata object
     * @param sampleBitrate        Bitrate of the current sample
     * @param fragmentUrl          It will hold the url
     * @return A new sample metadata object with just the necessary consistent information. The NULL checking is handled here.
     */
    public static SampleMetadata newSampleMetaDataWithEncryptionInfo(final int size,
                                                                     final long presentationTimeUs,
                                                                     final int flags,
                                                                     final SampleType sampleType,
                                                                     final int sampleCodecDataLength,
                                                                     final SampleEncryptionInfo sampleEncryptionInfo,
                                                                     final int sampleBitrate,
                                                                     final URL fragmentUrl) {
        // Unlike the private factory, this one requires encryption info. Codec data and sample
        // data are left null.
        Preconditions.checkNotNull(sampleEncryptionInfo, "sampleEncryptionInfo");
        return newSampleMetaData(size, presentationTimeUs, flags, sampleType, sampleCodecDataLength,
                sampleEncryptionInfo, sampleBitrate, null, null, fragmentUrl);
    }

    /**
     * @param size                  Size of the sample data
     * @param presentationTimeUs    Presentation Time in microseconds
     * @param flags                 Sample flags(only for C++ processing)
     * @param sampleType            Sample StreamType
     * @param sampleCodecDataLength Codec Data Length
     * @param sampleEncryptionInfo  The sample encryption data associated with this metadata object
     * @param sampleBitrate         Bitrate of the current sample
     * @param sampleCodecData       Codec Data
     * @param sampleData            Associated with this metadata object.
     * @param fragmentUrl           It will hold the url
     * @return A new sample metadata object with just the necessary consistent information. The NULL checking is handled here.
     */
    public static SampleMetadata newSampleMetaDataWithEncryptionInfo(final int size,
                                                                     final long presentationTimeUs,
                                                                     final int flags,
                                                                     final SampleType sampleType,
                                                                     final int sampleCodecDataLength,
                                                                     final SampleEncryptionInfo sampleEncryptionInfo,
                                                                     final int sampleBitrate,
                                                                     final byte[] sampleCodecData,
                                                                     final ByteBuffer sampleData,
                                                                     final URL fragmentUrl) {
        // Requires encryption info. It is deep-copied; the codec array and sample buffer are kept
        // by reference.
        Preconditions.checkNotNull(sampleEncryptionInfo, "sampleEncryptionInfo");
        return newSampleMetaData(size, presentationTimeUs, flags, sampleType, sampleCodecDataLength,
                sampleEncryptionInfo, sampleBitrate, sampleCodecData, sampleData, fragmentUrl);
    }

    /**
     * @param size                  Size of the sample data
     * @param presentationTimeUs    Presentation Time in microseconds
     * @param flags                 Sample flags(only for C++ processing)
     * @param sampleType            Sample StreamType
     * @param sampleCodecDataLength Codec Data Length
     * @param encryptionMetaData    The raw encryption data required from C++ to process this sample.
     * @param encryptionMetaDataLength The length of the raw encryption data.
     * @param sampleBitrate         Bitrate of the current sample
     * @param sampleCodecData       Codec Data
     * @param sampleData            Encrypted sample associated with this metadata object.
     * @param fragmentUrl           It will hold the url
     * @return A new sample metadata object with just the necessary consistent information. The NULL checking is handled here.
     */
    public static SampleMetadata newSampleMetaDataWithRawEncryptionInfo(final int size,
                                                                        final long presentationTimeUs,
                                                                        final int flags,
                                                                        final SampleType sampleType,
                                                                        final int sampleCodecDataLength,
                                                                        final ByteBuffer encryptionMetaData,
                                                                        final int encryptionMetaDataLength,
                                                                        final int sampleBitrate,
                                                                        final byte[] sampleCodecData,
                                                                        final ByteBuffer sampleData,
                                                                        final URL fragmentUrl) {
        // Rejected here and again by the constructor, so a null buffer never produces an instance.
        Preconditions.checkNotNull(encryptionMetaData, "encryptionMetaData");
        // The metadata buffer is stored as given, not copied. Its contents must not change before
        // the native side reads them.
        return new SampleMetadata(size, presentationTimeUs, flags, sampleType, sampleCodecDataLength, encryptionMetaData,
                encryptionMetaDataLength, sampleBitrate, sampleCodecData, sampleData, fragmentUrl);
    }

    /**
     * @param size                  Size of the sample data
     * @param presentationTimeUs    Presentation Time in microseconds
     * @param flags                 Sample flags(only for C++ processing)
     * @param sampleType            Sample StreamType
     * @param sampleBitrate         Bitrate of the current sample
     * @param fragmentUrl           It will hold the url
     * @return A new sample metadata object for unencrypted content.
     */
    public static SampleMetadata newSampleMetaData(final int size,
                                                   final long presentationTimeUs,
                                                   final int flags,
                                                   final SampleType sampleType,
                                                   final int sampleBitrate,
                                                   final URL fragmentUrl) {
        // No codec data, sample data or encryption info. The codec data length is 0.
        return newSampleMetaData(size, presentationTimeUs, flags, sampleType, 0, null, sampleBitrate, null, null, fragmentUrl);
    }

    /**
     * @param size                  Size of the sample data
     * @param presentationTimeUs    Presentation Time in microseconds
     * @param flags                 Sample flags(only for C++ processing)
     * @param sampleType            Sample StreamType
     * @param sampleBitrate         Bitrate of the current sample
     * @param sampleCodecData       Codec Data
     * @param sampleData            Sample associated with this metadata object.
     * @param fragmentUrl           It will hold the url
     * @return A new sample metadata object for unencrypted content.
     */
    public static SampleMetadata newSampleMetaData(final int size,
                                                   final long presentationTimeUs,
                                                   final int flags,
                                                   final SampleType sampleType,
                                                   final int sampleBitrate,
                                                   final byte[] sampleCodecData,
                                                   final ByteBuffer sampleData,
                                                   final URL fragmentUrl) {
        // Codec data length is always 0 here, even when codec bytes are passed in.
        return newSampleMetaData(size, presentationTimeUs, flags, sampleType, 0, null, sampleBitrate, sampleCodecData, sampleData,
                fragmentUrl);
    }

    /**
     * SampleMetadata constructor for content with raw encryption metadata.
     *
     * @param size                  Size of the sample data
     * @param presentationTimeUs    Presentation Time in microseconds
     * @param flags                 Sample flags(only for C++ processing)
     * @param sampleType            Sample StreamType
     * @param sampleCodecDataLength Codec Data Length
     * @param encryptionMetaData    The encryption sample data associated with this metadata object.
     * @param encryptionMetaDataLength     The length of the encryption sample data.
     * @param sampleBitrate         Bitrate of the current sample
     * @param sampleCodecData       Codec Data
     * @param sampleData            Encrypted sample associated with this metadata object.
     * @param fragmentUrl           It will hold the url
     */
    @SuppressFBWarnings(justification = "To enforce immutability of codec data array, it is best to either clone it or use ImmutableList, "
            + "but then we will be copying it every time we need to use it, which is extra allocation at a time where we care greatly about performance",
            value = "EI_EXPOSE_REP2")
    public SampleMetadata(final int size,
                           final long presentationTimeUs,
                           final int flags,
                           final SampleType sampleType,
                           final int sampleCodecDataLength,
                           final ByteBuffer encryptionMetaData,
                           final int encryptionMetaDataLength,
                           final int sampleBitrate,
                           final byte[] sampleCodecData,
                           final ByteBuffer sampleData,
                           final URL fragmentUrl) {
        mSampleType = Preconditions.checkNotNull(sampleType, "sampleType");
        mSize = size;
        mPresentationTimeUs = presentationTimeUs;
        mFlags = flags;
        mSampleCodecDataLength = sampleCodecDataLength;
        // Raw-metadata instances always hold a non-null buffer until clearSampledata runs.
        mEncryptionMetaData = Preconditions.checkNotNull(encryptionMetaData, "encryptionMetaData");
        mEncryptionMetadataLength = encryptionMetaDataLength;
        mSampleBitrate = sampleBitrate;
        mCodecData = sampleCodecData;
        mSampleData = sampleData;
        // Raw metadata and structured encryption info are mutually exclusive.
        mSampleEncryptionInfo = null;
        mFragmentUrl = fragmentUrl;
    }

    /**
     * Drops references to the codec, sample and metadata buffers. Size, flags, timestamp, bitrate
     * and encryption info stay readable; the buffer getters return null afterwards.
     */
    public void clearSampledata(){
        mSampleData = null;
        mCodecData = null;
        mEncryptionMetaData = null;
        mEncryptionMetadataLength = 0;
    }

    @SuppressFBWarnings(justification = "To enforce immutability of this array, it is best to either clone it or use ImmutableList, "
            + "but then we will be copying it every time we need to use it, which is extra allocation at a time where we care greatly about performance",
            value = "EI_EXPOSE_REP")
    public byte[] getCodecData() {
        // Returns the stored array itself; changes by the caller are seen by every holder of this
        // object.
        return mCodecData;
    }

    public int getFlags() {
        return mFlags;
    }

    public URL getFragmentUrl() {
        return mFragmentUrl;
    }

    public long getPresentationTimeUs() {
        return mPresentationTimeUs;
    }

    public ByteBuffer getRawEncryptionMetaData() {
        return mEncryptionMetaData;
    }

    public int getRawEncryptionMetaDataLength() {
        return mEncryptionMetadataLength;
    }

    public int getSampleBitrate() {
        return mSampleBitrate;
    }

    public int getSampleCodecDataLength() {
        return mSampleCodecDataLength;
    }

    /**
     * Null after clearSampledata, and also when created by a factory that takes no sample data.
     */
    public ByteBuffer getSampleData() {
        return mSampleData;
    }

    public SampleEncryptionInfo getSampleEncryptionInfo() {
        return mSampleEncryptionInfo;
    }

    public SampleType getSampleType() {
        return mSampleType;
    }

    public int getSize() {
        return mSize;
    }
}
