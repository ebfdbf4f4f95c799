/*
 * Reads and rewrites compressed video data held in ByteArray ranges: it names codecs, classifies
 * frames as key, inter or disposable, and reads picture sizes from Sorenson H.263 headers, AVC and
 * HEVC sequence parameter sets and VP8/VP9 frame headers, packing width and height into one int
 * with packSize. For AVC and HEVC it parses and builds decoder configuration records (AvcConfig,
 * HevcConfig) that hold lists of parameter-set NAL units, and converts NAL unit streams between
 * 4-byte length prefixes and 00 00 00 01 start codes. The SPS size parsers first strip emulation
 * prevention bytes with unescapeRbsp, then walk the bits through a BitReader from newBitReader
 * using readExpGolomb and readSignedGolomb. Nothing is shared between calls, but
 * lengthPrefixedToAnnexB and annexBToLengthPrefixed write into the caller's array.
 */
package app.rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.VideoCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Codec names, frame types and codec-specific configuration utilities.
 */
public final class CodecUtils {

    /** Byte sequence that prefixes NAL units in byte stream format. */
    public static final byte[] START_CODE = { 0x00, 0x00, 0x00, 0x01 };

    /** Byte sequence that appears in the Theora configuration packet. */
    public static final byte[] THEORA_MAGIC = { 't', 'h', 'e', 'o', 'r', 'a' };

    public CodecUtils() {
        super();
    }

    /**
     * Provides a human-readable name for the specified codec ID.
     */
    public static String codecName(int codecId) {
        // Any codec id without a case below leaves this null, so callers get null for unknown
        // codecs.
        String name = null;

        switch (codecId) {

        case VideoCodec.H261:
            name = "H.261";
            break;

        case VideoCodec.H262:
            name = "MPEG2 Part 2 (H.262)";
            break;

        case VideoCodec.H263:
            name = "H.263";
            break;

        case VideoCodec.H264:
            name = "H.264";
            break;

        case VideoCodec.H265:
            name = "H.265";
            break;

        case VideoCodec.MJPEG:
            name = "MJPEG";
            break;

        case VideoCodec.MPEG1:
            name = "MPEG1";
            break;

        case VideoCodec.MPEG4:
            name = "MPEG4 Part 2";
            break;

        case VideoCodec.MRLE:
            name = "Microsoft RLE";
            break;

        case VideoCodec.QRLE:
            name = "QuickTime RLE";
            break;

        case VideoCodec.SCREEN_VIDEO_1:
            name = "Flash Screen Video 1";
            break;

        case VideoCodec.SCREEN_VIDEO_2:
            name = "Flash Screen Video 2";
            break;

        case VideoCodec.H263_SORENSON:
            name = "H.263 Sorenson";
            break;

        case 21786894:
            name = "Theora";
            break;

        case VideoCodec.TSCC:
            name = "Techsmith Screen Capture Codec";
            break;

        case VideoCodec.VP8:
            name = "VP8";
            break;

        case VideoCodec.VP9:
            name = "VP9";
            break;

        case VideoCodec.YCBCR:
            name = "YCbCr";
            break;

        default:
            break;
        }

        return name;
    }

    /** Packs video size (width and height). */
    public static int packSize(int width, int height) {
        // Width goes to the high 16 bits and height to the low 16, each cut to 16 bits first; for
        // example 640x480 packs to 0x028001E0.
        return (width & 0xffff) << 16 | (height & 0xffff);
    }

    /**
     * Returns the frame type: 1 = key frame, 2 = inter frame, 4 = disposable inter frame, -1 = unknown.
     */
    public static int frameType(int codecId, ByteArray data) {
        // H.264 and H.265 walk the length-prefixed NAL units until one of them decides the type;
        // the other codecs read fixed header bits, and codecs without a case give -1.
        switch (codecId) {

        case VideoCodec.H264: {
            int offset = 0;
            while (offset < data.length) {
                int naluOffset = data.offset + offset;
                // Each NAL unit starts with a 4-byte length, and its header byte sits right after
                // it, at naluOffset + 4.
                int naluLength = ByteIo.readUint32(data.array, naluOffset);
                int naluType = data.array[naluOffset + 4] & 31; // upper bits are forbidden_zero_bit and NRI
                // Example: header byte 0x65 masks to 5 and gives 1 (key frame); 0x41 masks to 1
                // and gives 2 (inter frame); any other type moves on to the next unit.
                switch (naluType) {
                case 1:
                    return 2;
                case 5:
                    return 1;
                default:
                    // A length of 1, a negative length (from a value above Integer.MAX_VALUE) or
                    // one that runs past the data ends the walk, and the method returns -1.
                    if (naluLength == 1 || naluLength < 0 || naluLength > data.length - offset - 4) {
                        break;
                    }
                    offset += naluLength + 4; // NALUs are length-prefixed
                    continue;
                }
                break;
            }
            return -1;
        }

        case VideoCodec.H265: {
            int offset = 0;
            while (offset < data.length) {
                int naluOffset = data.offset + offset;
                int naluLength = ByteIo.readUint32(data.array, naluOffset);
                // The HEVC type sits in bits 1..6 of the first header byte, and the mask drops the
                // sign bits of the shift; for example 0x26 >> 1 is 19 and gives a key frame, while
                // 0x02 >> 1 is 1 and gives an inter frame.
                int naluType = data.array[naluOffset + 4] >> 1 & 63;
                switch (naluType) {
                case 0:
                case 1:
                    return 2;
                case 19:
                case 20:
                case 21:
                    return 1;
                default:
                    // Same stop rule as for H.264: a bad length ends the walk with -1.
                    if (naluLength == 1 || naluLength < 0 || naluLength > data.length - offset - 4) {
                        break;
                    }
                    offset += naluLength + 4; // NALUs are length-prefixed
                    continue;
                }
                break;
            }
            return -1;
        }

        case VideoCodec.MJPEG:
            // Every MJPEG frame counts as a key frame, and the data is not read.
            return 1;

        // The first 4 bytes are skipped, then each block is a 2-byte size and its bytes; one
        // zero-size block is enough to report an inter frame, otherwise the frame is a key frame.
        case VideoCodec.SCREEN_VIDEO_1: {
            int blockSize;
            for (int offset = 4; offset < data.length; offset += 2 + blockSize) { // the size, then the block
                blockSize = ByteIo.readUint16(data.array, data.offset + offset);
                if (blockSize == 0) {
                    return 2;
                }
            }
            return 1;
        }

        case VideoCodec.SCREEN_VIDEO_2: {
            int blockSize;
            // Same walk as Screen Video 1, but the block list starts after 5 header bytes.
            for (int offset = 5; offset < data.length; offset += 2 + blockSize) { // the size, then the block
                blockSize = ByteIo.readUint16(data.array, data.offset + offset);
                if (blockSize == 0) {
                    return 2;
                }
            }
            return 1;
        }

        case VideoCodec.H263_SORENSON:
            // Two bits are taken from byte 4 (bits 5 and 6); for example 0x40 gives (64 >> 5) & 3
            // = 2 and so 4, a disposable inter frame.
            switch ((data.array[data.offset + 4] & 0xff) >> 5 & 3) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 4;
            default:
                return -1;
            }

        case VideoCodec.VP8: {
            // The lowest bit of the first byte is 0 for a key frame; for example 0x9d gives 1 and
            // so an inter frame.
            int frameTypeBit = data.array[data.offset + 0] & 1;
            return frameTypeBit == 0 ? 1 : 2;
        }

        case VideoCodec.VP9: {
            // Walks the start of the VP9 uncompressed header up to the frame-type bit, in the same
            // steps that readVp9Size takes.
            BitReader r = newBitReader(data);
            r.readBits(2); // frame marker
            // The profile is read low bit first; profile 3 carries one extra reserved bit that has
            // to be skipped so that the later bits line up.
            if (r.readBit() + (r.readBit() << 1) == 3) {
                r.skipBits(1);
            }
            // When show_existing_frame is set, the 3 bits after it are skipped before the
            // frame-type bit is read.
            if (r.readBit() == 1) {
                r.skipBits(3);
            }
            // A frame_type bit of 0 means a key frame.
            return r.readBit() == 0 ? 1 : 2;
        }

        default:
            return -1;
        }
    }

    public static boolean isKeyFrame(int codecId, ByteArray data) {
        // The unknown result (-1) and the disposable result (4) both count as not a key frame.
        return frameType(codecId, data) == 1;
    }

    /*
     * Sorenson H.263 *******************************************************
     */

    public static int readFrameSize(byte[] data) {
        return parseFrameSize(new ByteArray(data));
    }

    /**
     * Returns the size coded in a Sorenson H.263 video picture header.
     *
     * @param data
     *            Sorenson H.263 picture header.
     * @return packed size consisting of width and height.
     * @see CodecUtils#readFrameSize(byte[])
     */
    public static int parseFrameSize(ByteArray data) {
        // The fields before the size take 17 + 5 + 8 = 30 bits, so the 3-bit size type is at bits
        // 30..32.
        BitReader r = newBitReader(data);

        // only needed for size itself
        /* int frameStartCode = */
        r.readBits(17); // offset=0..16

        /* int version = */
        r.readBits(5); // offset=17..21

        /* int temporalReference = */
        r.readBits(8); // offset=22..29

        // ~ size
        int width = 0;
        int height = 0;
        // Types 0 and 1 carry explicit sizes; types 2..6 map to the fixed sizes below; for example
        // type 3 gives 176x144.
        int sizeType = r.readBits(3); // offset=30..32
        switch (sizeType) {

        case 0:
            // custom size (one byte each for width and height)
            width = r.readByte(); // offset=33..40
            height = r.readByte(); // offset=41..48
            break;

        case 1:
            // custom size (two bytes each for width and height)
            int w1 = r.readByte(); // offset=33..40
            int w2 = r.readByte(); // offset=41..48
            int h1 = r.readByte(); // offset=49..56
            int h2 = r.readByte(); // offset=57..64
            // The two bytes are joined high byte first; for example w1 = 0x02 and w2 = 0x80 give
            // 640.
            width = (w1 << 8) + w2;
            height = (h1 << 8) + h2;
            break;
        case 2:
            width = 352;
            height = 288;
            break;
        case 3:
            width = 176;
            height = 144;
            break;
        case 4:
            width = 128;
            height = 96;
            break;
        case 5:
            width = 320;
            height = 240;
            break;
        case 6:
            width = 160;
            height = 120;
            break;
        // case 7: forbidden
        default:
            // Type 7 and any value not handled leave width and height at 0, so the packed result
            // is 0.
            break;
        }

        return CodecUtils.packSize(width, height);
    }

    /*
     * AVC ******************************************************************
     */

    public static final class AvcConfig {

        /**
         * Fields of an AVC decoder configuration record; nalLengthSizeMinusOne 3 means each NAL
         * unit in the stream carries a 4-byte length.
         */
        public final int profile; // AVCProfileIndication
        public final int compatibility;
        public final int level;
        public final int nalLengthSizeMinusOne; // +1 == NAL length

        /**
         * Raw SPS and PPS NAL units without length prefixes, stored as given to the constructor.
         */
        public final byte[][] spsList;
        public final byte[][] ppsList;

        public AvcConfig(byte[] sps, byte[] pps) {
            // Profile, compatibility and level are taken from bytes 1..3 of the SPS, the bytes
            // after its one-byte NAL header, and 4-byte NAL lengths are assumed.
            this(sps[1] & 0xff, sps[2] & 0xff, sps[3], 3, new byte[][] { sps }, new byte[][] { pps });
        }

        public AvcConfig(byte[][] spsList, byte[][] ppsList) {
            // The first SPS in the list supplies profile, compatibility and level, so spsList
            // needs at least one entry.
            this(spsList[0][1] & 0xff, spsList[0][2] & 0xff, spsList[0][3], 3, spsList, ppsList);
        }

        public AvcConfig(int profile, int compatibility, int level, int nalLengthSizeMinusOne, byte[][] spsList, byte[][] ppsList) {
            this.profile = profile;
            this.compatibility = compatibility;
            this.level = level;
            this.nalLengthSizeMinusOne = nalLengthSizeMinusOne;
            this.spsList = spsList;
            this.ppsList = ppsList;
        }
    }

    public static AvcConfig parseAvcConfig(ByteArray data) {
        byte[] a = data.array;
        // Skips the configurationVersion byte at data.offset.
        int i = data.offset + 1; // version

        int profile = a[i++] & 0xff; // AVCProfileIndication
        int compatibly = a[i++] & 0xff;
        int level = a[i++] & 0xff;
        // Only the low 2 bits count; the 6 bits above them are reserved.
        int nalLengthSizeMinusOne = a[i++] & 3; // usually = 3 (4 bytes)

        // The SPS count is the low 5 bits, so at most 31 SPS can be listed.
        int spsSize = a[i++] & 31;
        byte[][] spsList = new byte[spsSize][];

        for (int j = 0; j < spsList.length; j++) {

            // Each entry is a 2-byte length followed by that many bytes of NAL unit, and the
            // entries follow one another with no gap.
            int spsLength = ByteIo.readUint16(a, i);
            spsList[j] = ByteIo.copyBytes(a, i + 2, spsLength);

            i += spsLength + 2;
        }

        // Unlike the SPS count, the PPS count uses the whole byte.
        int ppsSize = a[i++] & 0xff;
        byte[][] ppsList = new byte[ppsSize][];

        for (int j = 0; j < ppsList.length; j++) {

            int ppsLength = ByteIo.readUint16(a, i);
            ppsList[j] = ByteIo.copyBytes(a, i + 2, ppsLength);

            i += ppsLength + 2;
        }

        // No bounds are checked along the way, so a truncated record makes the array reads above
        // throw.
        return new AvcConfig(profile, compatibly, level, nalLengthSizeMinusOne, spsList, ppsList);
    }

    public static byte[] buildAvcConfig(AvcConfig cfg) {
        // Seven fixed bytes (version, profile, compatibility, level, length size, SPS count, PPS
        // count), plus 2 length bytes per unit, plus the unit bytes; for example one 20-byte SPS
        // and one 4-byte PPS give 7 + 4 + 24 = 35 bytes.
        byte[] config = new byte[7 + 2 * (cfg.spsList.length + cfg.ppsList.length) + (int) ByteArrays.totalLength(cfg.spsList)
                + (int) ByteArrays.totalLength(cfg.ppsList)];

        int i = 0;
        config[i++] = 1;
        config[i++] = (byte) cfg.profile;
        config[i++] = (byte) cfg.compatibility;
        config[i++] = (byte) cfg.level;
        // 6 reserved bits set, then lengthSizeMinusOne
        config[i++] = (byte) (0xfc + cfg.nalLengthSizeMinusOne);
        // The count is added into the low 5 bits, so more than 31 SPS would overflow into the
        // reserved bits.
        config[i++] = (byte) (0xe0 + cfg.spsList.length); // 3 reserved bits set, then the SPS count
        for (int j = 0; j < cfg.spsList.length; j++) {
            byte[] sps = cfg.spsList[j];
            i += ByteIo.writeUint16(config, i, sps.length);
            System.arraycopy(sps, 0, config, i, sps.length);
            i += sps.length;
        }
        // The count is written as a single byte, so at most 255 PPS fit.
        config[i++] = (byte) cfg.ppsList.length; // pps list count
        for (int j = 0; j < cfg.ppsList.length; j++) {
            byte[] pps = cfg.ppsList[j];
            i += ByteIo.writeUint16(config, i, pps.length);
            System.arraycopy(pps, 0, config, i, pps.length);
            i += pps.length;
        }

        return config;
    }

    // Extracts all SPS and PPS as 4-byte length-prefixed NAL units
    public static byte[] convertToLengthPrefixed(byte[] config) {
        return convertToLengthPrefixed(new ByteArray(config));
    }

    // Extracts all SPS and PPS as 4-byte length-prefixed NAL units
    public static byte[] convertToLengthPrefixed(ByteArray data) {
        // Parses the record, then writes every SPS and then every PPS, each after a 4-byte length.
        AvcConfig cfg = parseAvcConfig(data);
        // 4 length bytes per unit plus the unit bytes; for example a 20-byte SPS and a 4-byte PPS
        // give 8 + 24 = 32 bytes.
        byte[] nalUnits = new byte[4 * (cfg.spsList.length + cfg.ppsList.length) + (int) ByteArrays.totalLength(cfg.spsList)
                + (int) ByteArrays.totalLength(cfg.ppsList)];

        int i = 0;
        for (int j = 0; j < cfg.spsList.length; j++) {
            byte[] sps = cfg.spsList[j];
            i += ByteIo.writeUint32(nalUnits, i, sps.length);
            System.arraycopy(sps, 0, nalUnits, i, sps.length);
            i += sps.length;
        }
        for (int j = 0; j < cfg.ppsList.length; j++) {
            byte[] pps = cfg.ppsList[j];
            i += ByteIo.writeUint32(nalUnits, i, pps.length);
            System.arraycopy(pps, 0, nalUnits, i, pps.length);
            i += pps.length;
        }

        return nalUnits;
    }

    public static byte[] buildAvcConfig(byte[] sps, byte[] pps) {
        return buildAvcConfig(new AvcConfig(sps, pps));
    }

    public static byte[] buildAvcConfig(byte[][] spsList, byte[][] ppsList) {
        return buildAvcConfig(new AvcConfig(spsList, ppsList));
    }

    public static byte[] buildAvcConfig(ByteArray sps, ByteArray pps) {
        return buildAvcConfig(ByteArrays.toBytes(sps), ByteArrays.toBytes(pps));
    }

    public static byte[] buildAvcConfig(ByteArray[] spsList, ByteArray[] ppsList) {
        return buildAvcConfig(ByteArrays.toByteArrays(spsList), ByteArrays.toByteArrays(ppsList));
    }

    /*
     * SPS ******************************************************************
     */

    public static ByteArray getSps(byte[] config) {
        return getSps(new ByteArray(config));
    }

    // Only the first SPS is provided
    public static ByteArray getSps(ByteArray config) {
        // Throws if the record lists no SPS, because spsList[0] does not exist then.
        AvcConfig avcc = parseAvcConfig(config);
        return new ByteArray(avcc.spsList[0]);
    }

    /*
     * PPS ******************************************************************
     */

    public static ByteArray getPps(byte[] config) {
        return getPps(new ByteArray(config));
    }

    // Only the first PPS is provided
    public static ByteArray getPps(ByteArray config) {
        // Throws if the record lists no PPS.
        AvcConfig avcc = parseAvcConfig(config);
        return new ByteArray(avcc.ppsList[0]);
    }

    public static int parseAvcSpsSize(byte[] config, int[] crop) {
        return parseAvcSpsSize(new ByteArray(config), crop);
    }

    /**
     * Returns the packed picture size coded in the first SPS of an AVC configuration.
     * If crop is not null, it receives the top, left, bottom and right cropping.
     */
    public static int parseAvcSpsSize(ByteArray config, int[] crop) {
        // Emulation prevention bytes are removed first; otherwise every 00 00 03 in the SPS would
        // shift the bit positions of all later fields.
        BitReader r = newBitReader(unescapeRbsp(getSps(config)));
        r.readByte(); // nal unit header
        int profileIdc = r.readByte();
        r.readByte(); // constraint flags
        r.readByte(); // level_idc
        readExpGolomb(r); // seq_parameter_set_id

        // Only these profile_idc values carry the chroma, bit depth and scaling matrix fields,
        // which must be consumed before the common fields that follow.
        switch (profileIdc) {
        case 44:
        case 83:
        case 86:
        case 100:
        case 110:
        case 122:
        case 244: {
            // A chroma_format_idc of 3 adds one more flag bit before the bit depths.
            int chromaFormatIdc = readExpGolomb(r);
            if (chromaFormatIdc == 3) {
                r.readBit(); // separate_colour_plane_flag
            }
            readExpGolomb(r); // bit_depth_luma_minus8
            readExpGolomb(r); // bit_depth_chroma_minus8
            r.readBit(); // qpprime_y_zero_transform_bypass_flag
            if (r.readBit() != 0) { // seq_scaling_matrix_present_flag
                // 8 lists, or 12 when chroma_format_idc is 3; the first 6 have 16 entries and the
                // rest have 64, and a list is present only when its own flag bit is 1.
                int scalingListCount = chromaFormatIdc != 3 ? 8 : 12;
                for (int i = 0; i < scalingListCount; i++) {
                    if (r.readBit() != 0) {
                        if (i < 6) {
                            skipScalingList(r, 16);
                        } else {
                            skipScalingList(r, 64);
                        }
                    }
                }
            }
            break;
        }
        default:
            break;
        }

        readExpGolomb(r); // log2_max_frame_num_minus4
        // Type 0 adds one field and type 1 adds a cycle of offsets whose length is read first; any
        // other type adds nothing.
        switch (readExpGolomb(r)) { // pic_order_cnt_type
        case 0: {
            readExpGolomb(r); // log2_max_pic_order_cnt_lsb_minus4
            break;
        }
        case 1: {
            r.readBit(); // delta_pic_order_always_zero_flag
            readExpGolomb(r); // offset_for_non_ref_pic
            readExpGolomb(r); // offset_for_top_to_bottom_field
            int refFramesInPicOrderCntCycle = readExpGolomb(r);
            for (int i = 0; i < refFramesInPicOrderCntCycle; i++) {
                readExpGolomb(r); // offset_for_ref_frame
            }
            break;
        }
        default:
            break;
        }

        readExpGolomb(r); // max_num_ref_frames
        r.readBit(); // gaps_in_frame_num_value_allowed_flag
        int picWidthInMbsMinus1 = readExpGolomb(r);
        int picHeightInMapUnitsMinus1 = readExpGolomb(r);
        // When frame_mbs_only_flag is 0 the height counts field pairs, so the height formula below
        // is doubled and one more flag bit follows.
        int frameMbsOnlyFlag = r.readBit();
        if (frameMbsOnlyFlag == 0) {
            r.readBit(); // mb_adaptive_frame_field_flag
        }
        r.readBit(); // direct_8x8_inference_flag

        int cropX = 0;
        int cropY = 0;
        // The cropping fields are read only when crop is given; with a null crop nothing is
        // subtracted and the size is the full macroblock size.
        if (crop != null) {
            if (r.readBit() == 0) { // frame_cropping_flag
                crop[0] = 0;
                crop[1] = 0;
                crop[2] = 0;
                crop[3] = 0;
            } else {
                // Each offset is doubled before it is stored, and the values are written in the
                // order left, right, top, bottom.
                crop[1] = readExpGolomb(r) << 1; // left
                crop[3] = readExpGolomb(r) << 1; // right
                crop[0] = readExpGolomb(r) << 1; // top
                crop[2] = readExpGolomb(r) << 1; // bottom
            }
            cropX = crop[1] + crop[3];
            cropY = crop[0] + crop[2];
        }

        // Example: pic_width_in_mbs_minus1 = 119 gives 120 * 16 = 1920;
        // pic_height_in_map_units_minus1 = 67 with frame_mbs_only_flag = 1 gives 68 * 16 = 1088; a
        // bottom offset of 4 becomes 8 and leaves 1080.
        return packSize((picWidthInMbsMinus1 + 1) * 16 - cropX, (2 - frameMbsOnlyFlag) * (picHeightInMapUnitsMinus1 + 1) * 16 - cropY);
    }

    /**
     * Consumes the delta-coded entries of one scaling list so that the reader moves past it; the
     * values are worked out but not returned.
     */
    private static void skipScalingList(BitReader r, int size) {
        int[] scalingList = new int[size];
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                // The + 256 and & 0xff wrap the sum into 0..255; for example lastScale 8 and delta
                // -8 give 0, after which no more bits are read and every later entry repeats
                // lastScale.
                nextScale = lastScale + readSignedGolomb(r) + 256 & 0xff;
            }
            scalingList[j] = nextScale == 0 ? lastScale : nextScale;
            lastScale = scalingList[j];
        }
    }

    /*
     * VPS ******************************************************************
     */

    /**
     * Gets the first Video Parameter Set (VPS).
     */
    public static ByteArray getVps(byte[] data) {
        return getVps(new ByteArray(data));
    }

    /**
     * Gets the first Video Parameter Set (VPS).
     */
    public static ByteArray getVps(ByteArray data) {
        // Throws if the HEVC record has no VPS, since getVps then returns an empty array.
        HevcConfig cfg = parseHevcConfig(data);
        byte[][] vpss = cfg.getVps();
        return new ByteArray(vpss[0]);
    }

    /*
     * NAL units ************************************************************
     */

    /**
     * Splits 4-byte length-prefixed NAL units.
     *
     * @param data
     *            ByteArray containing NAL units.
     * @return array of NAL units.
     */
    public static ByteArray[] splitNalUnits(ByteArray data) {
        // Walks the 4-byte length prefixes and collects a ByteArray for each unit's body.
        List<ByteArray> aus = new ArrayList<ByteArray>(8);

        int i = 0;
        while (i < data.length) {
            int r = data.offset + i; // reference point
            int n = ByteIo.readUint32(data.array, r);
            // Stops at the first length that is negative or runs past the data, so trailing bytes
            // that are not a whole unit are left out.
            if (n < 0 || n > data.length - i - 4) {
                break;
            }
            // Example: 00 00 00 02 AA BB 00 00 00 01 CC gives two units, AA BB and CC.
            aus.add(new ByteArray(data.array, r + 4, n));
            i += n + 4;
        }

        return aus.toArray(new ByteArray[aus.size()]);
    }

    /**
     * Replaces each 4-byte length prefix with a start code, in place.
     *
     * @param data
     *            ByteArray containing NAL units.
     * @return original data.
     */
    public static ByteArray lengthPrefixedToAnnexB(ByteArray data) {
        // A start code and a 4-byte length prefix have the same size, so rewriting each prefix as
        // the value 1 keeps every offset where it was and needs no copy.
        int i = 0;
        while (i < data.length) {
            int r = data.offset + i; // reference point
            int n = ByteIo.readUint32(data.array, r);
            ByteIo.writeUint32(data.array, r, 1);
            if (n < 0 || n > data.length - i - 4) {
                break;
            }
            i += n + 4;
        }
        return data;
    }

    /*
     * Byte-stream format ***************************************************
     */

    /**
     * Replaces the 4-byte start codes of byte stream format (Annex B) NAL units
     * with 4-byte length prefixes, in place.
     *
     * @param data
     *            ByteArray containing NAL units.
     */
    public static ByteArray annexBToLengthPrefixed(ByteArray data) {
        // Input that does not begin with a 4-byte start code is returned as it is.
        if (!ByteArrays.startsWith(data.array, data.offset, START_CODE)) {
            return data;
        }

        // Each pass looks for the next start code from one byte after the current one, so it
        // cannot find the same one again.
        int startCodeOffset = findStartCode(data.array, data.offset, data.length);
        while (startCodeOffset >= 0) {
            int pos = startCodeOffset + 1;
            int nextStartCodeOffset = findStartCode(data.array, pos, data.offset + data.length - pos);
            int nalUnitEnd = nextStartCodeOffset < 0 ? data.offset + data.length : nextStartCodeOffset;
            // Example: 00 00 00 01 AA BB 00 00 00 01 CC has start codes at 0 and 6, so the lengths
            // written are 6 - 4 = 2 and 11 - 10 = 1.
            int n = nalUnitEnd - (startCodeOffset + 4);
            ByteIo.writeUint32(data.array, startCodeOffset, n);
            startCodeOffset = nextStartCodeOffset;
        }

        return data;
    }

    // Returns the position of the first 00 00 00 01 start code, or -1
    public static int findStartCode(byte[] a, int off, int len) {
        // Counts the run of zero bytes; only a 01 after three or more zeros matches, so 3-byte 00
        // 00 01 codes are not found.
        int consecutiveZeros = 0;
        for (int i = 0; i < len; i++) {
            byte b = a[off + i];
            switch (b) {
            case 0:
                consecutiveZeros++;
                break;
            // When the 01 does not close a start code, control falls through to default and resets
            // the zero count.
            case 1:
                if (consecutiveZeros >= 3) {
                    // The match points three bytes before the 01; for example 00 00 00 00 01 at 0
                    // returns 1, so an extra leading zero stays with the bytes before it.
                    return off + i - 3;
                }
            default:
                consecutiveZeros = 0;
            }
        }
        return -1;
    }

    public static HevcConfig parseHevcConfig(ByteArray data) {
        // The fixed part is version (skipped), 12 general bytes, 2 bytes of segmentation, 4
        // one-byte fields, 2 bytes of frame rate, the flags byte and the array count, 23 bytes in
        // all.
        byte[] a = data.array;
        int i = data.offset + 1; // version

        byte[] generalConfig = ByteArrays.toBytes(new ByteArray(a, i, 12));
        i += 12;

        // Only the low 12 bits are kept; the top 4 are reserved.
        int minSpatialSegmentation = ByteIo.readUint16(a, i) & 0xfff;
        i += 2;

        int parallelismType = a[i++] & 3;
        int chromaFormat = a[i++] & 3;
        int bitDepthLumaMinus8 = a[i++] & 7;
        int bitDepthChromaMinus8 = a[i++] & 7;

        int avgFrameRate = ByteIo.readUint16(a, i);
        i += 2;

        // The whole byte is kept and written back as it is by buildHevcConfig.
        int nalLengthFlags = a[i++] & 0xff;
        int numNalUnitArrays = a[i++] & 0xff;

        Map<Integer, byte[][]> nalUnitsByType = new OrderedMap<Integer, byte[][]>();
        for (int j = 0; j < numNalUnitArrays; j++) {

            // The top two bits of the array header byte are dropped, leaving the 6-bit NAL unit
            // type used as the map key.
            int type = a[i++] & 63; // 00111111

            byte[][] nalUnits = new byte[ByteIo.readUint16(a, i)][];
            i += 2;

            for (int k = 0; k < nalUnits.length; k++) {
                int length = ByteIo.readUint16(a, i);
                nalUnits[k] = ByteIo.copyBytes(a, i + 2, length);
                i += length + 2;
            }

            // If a type occurs twice, Map.put replaces the earlier array, so only the last one is
            // kept.
            nalUnitsByType.put(type, nalUnits);
        }

        return new HevcConfig(generalConfig, minSpatialSegmentation, parallelismType, chromaFormat, bitDepthLumaMinus8, bitDepthChromaMinus8,
                avgFrameRate, nalLengthFlags, nalUnitsByType);
    }

    public static byte[] buildHevcConfig(HevcConfig cfg) {
        // Example: single-unit arrays holding a 24-byte VPS, a 40-byte SPS and a 7-byte PPS give
        // 23 + 3 * 3 + (26 + 42 + 9) = 109 bytes.
        int size = 23; // the fields before the arrays, then 3 bytes an array and 2 a NAL unit before it
        for (byte[][] nalUnits : cfg.nalUnitsByType.values()) {
            size += 3;
            for (byte[] nalUnit : nalUnits) {
                size += 2 + nalUnit.length;
            }
        }
        byte[] config = new byte[size];

        int i = 0;
        // 8 bits: configurationVersion
        config[i++] = 1;
        // sizeof(uint8_t) * 12: general_*
        System.arraycopy(cfg.generalConfig, 0, config, i, cfg.generalConfig.length);
        // i moves on by exactly 12, so generalConfig has to be 12 bytes long for the fields after
        // it to land in place.
        i += 12;
        // Segmentation, parallelism type and frame rate go out as zero whatever cfg holds.
        i += ByteIo.writeUint16(config, i, 0xf000); // 4 reserved bits + min_spatial_segmentation_idc = 0
        config[i++] = (byte) 0xfc; // 6 reserved bits + parallelismType = 0
        config[i++] = (byte) (0xfc | cfg.chromaFormat & 3);
        config[i++] = (byte) (0xf8 | cfg.bitDepthLumaMinus8 & 7); // 5 reserved bits + bitDepthLumaMinus8
        config[i++] = (byte) (0xf8 | cfg.bitDepthChromaMinus8 & 7); // 5 reserved bits + bitDepthChromaMinus8
        i += ByteIo.writeUint16(config, i, 0); // avgFrameRate = 0
        config[i++] = (byte) cfg.nalLengthFlags;
        // The array count is one byte, so at most 255 types can be written.
        config[i++] = (byte) cfg.nalUnitsByType.size();

        for (Map.Entry<Integer, byte[][]> nalUnitsByType : cfg.nalUnitsByType.entrySet()) {

            int nalUnitType = nalUnitsByType.getKey();

            byte[][] nalUnits = nalUnitsByType.getValue();

            config[i++] = (byte) nalUnitType;
            i += ByteIo.writeUint16(config, i, nalUnits.length);
            for (int j = 0; j < nalUnits.length; j++) {
                byte[] nalUnit = nalUnits[j];
                i += ByteIo.writeUint16(config, i, nalUnit.length);
                System.arraycopy(nalUnit, 0, config, i, nalUnit.length);
                i += nalUnit.length;
            }
        }

        return ByteArrays.toBytes(new ByteArray(config, 0, i));
    }

    public static byte[] buildHevcConfig(byte[] vps, byte[] sps, byte[] pps) {
        // int[0]: chromaFormat, int[1]: bitDepthLumaMinus8, int[2]:
        // bitDepthChromaMinus8
        int[] meta = new int[2 + 12 + 2];

        // Parses the SPS only to fill meta[0..2] with chroma format and bit depths; the size and
        // crop are not used.
        parseHevcSpsSize2(new ByteArray(sps), null, meta);

        ByteArray vpsRbsp = unescapeRbsp(new ByteArray(vps)); // the profile_tier_level bytes may hold 00 00 03
        // Offset 6 skips the 2-byte NAL header and the 4 bytes of VPS fields before
        // profile_tier_level, whose first 12 bytes are the general fields.
        byte[] generalConfig = ByteArrays.toBytes(new ByteArray(vpsRbsp.array, vpsRbsp.offset + 6, 12));
        int minSpatialSegmentation = 0;
        int parallelismType = 0;
        int chromaFormat = meta[0]; // from sps
        int bitDepthLumaMinus8 = meta[1]; // from sps
        int bitDepthChromaMinus8 = meta[2]; // from sps
        int avgFrameRate = 0;

        int lengthSizeMinusOne = 3; // 4 bytes
        // Byte 3 of the raw VPS holds max_sub_layers_minus1 in bits 1..3 and the nesting flag in
        // bit 0.
        int maxSubLayersMinus1 = vps[3] >> 1 & 7; // vps_max_sub_layers_minus1
        // Combined below into one byte; for example max_sub_layers_minus1 = 0 and nesting 1 give
        // (1 << 3) + (1 << 2) + 3 = 0x0f.
        int temporalIdNested = vps[3] & 1; // vps_temporal_id_nesting_flag
        // numTemporalLayers (3 bits), temporalIdNested (1 bit), lengthSizeMinusOne (2 bits)
        int nalLengthFlags = ((maxSubLayersMinus1 + 1) << 3) + (temporalIdNested << 2) + lengthSizeMinusOne;

        Map<Integer, byte[][]> nalUnitsByType = new OrderedMap<Integer, byte[][]>();
        // Types 32, 33 and 34 are the keys that HevcConfig's getVps, getSps and getPps look up.
        nalUnitsByType.put(32, new byte[][] { vps });
        nalUnitsByType.put(33, new byte[][] { sps });
        nalUnitsByType.put(34, new byte[][] { pps });

        HevcConfig cfg = new HevcConfig(generalConfig, minSpatialSegmentation, parallelismType, chromaFormat, bitDepthLumaMinus8, bitDepthChromaMinus8,
                avgFrameRate, nalLengthFlags, nalUnitsByType);

        return buildHevcConfig(cfg);
    }

    public static final class HevcConfig {

        /**
         * Values mirror the fields read by parseHevcConfig; generalConfig holds the 12 general
         * profile, tier and level bytes.
         */
        public final byte[] generalConfig;
        public final int minSpatialSegmentation;
        public final int parallelismType;
        public final int chromaFormat;
        public final int bitDepthLumaMinus8;
        public final int bitDepthChromaMinus8;
        public final int avgFrameRate;
        public final int nalLengthFlags;
        /**
         * Maps a NAL unit type to the units of that type, stored without length prefixes.
         */
        public final Map<Integer, byte[][]> nalUnitsByType;

        public HevcConfig(byte[] generalConfig, int minSpatialSegmentation, int parallelismType, int chromaFormat, int bitDepthLumaMinus8,
                int bitDepthChromaMinus8, int avgFrameRate, int nalLengthFlags, Map<Integer, byte[][]> nalUnitsByType) {
            this.generalConfig = generalConfig;
            this.minSpatialSegmentation = minSpatialSegmentation;
            this.parallelismType = parallelismType;
            this.chromaFormat = chromaFormat;
            this.bitDepthLumaMinus8 = bitDepthLumaMinus8;
            this.bitDepthChromaMinus8 = bitDepthChromaMinus8;
            this.avgFrameRate = avgFrameRate;
            this.nalLengthFlags = nalLengthFlags;
            this.nalUnitsByType = nalUnitsByType;
        }

        public byte[][] getVps() {
            return getNalUnits(32);
        }

        public byte[][] getSps() {
            return getNalUnits(33);
        }

        public byte[][] getPps() {
            return getNalUnits(34);
        }

        private byte[][] getNalUnits(int nalUnitType) {
            byte[][] nalUnits = nalUnitsByType.get(nalUnitType);
            // An absent type gives an empty array, not null, so callers that read [0] get an index
            // exception instead.
            return nalUnits == null ? new byte[0][] : nalUnits;
        }
    }

    public static ByteArray getSps2(byte[] data) {
        return getSps2(new ByteArray(data));
    }

    /**
     * Takes an HEVC configuration record and returns its first SPS; throws if there is none.
     */
    public static ByteArray getSps2(ByteArray data) {
        HevcConfig cfg = parseHevcConfig(data);
        byte[][] spss = cfg.getSps();
        return new ByteArray(spss[0]);
    }

    public static ByteArray getPps2(byte[] data) {
        return getPps2(new ByteArray(data));
    }

    /**
     * Takes an HEVC configuration record and returns its first PPS; throws if there is none.
     */
    public static ByteArray getPps2(ByteArray data) {
        HevcConfig cfg = parseHevcConfig(data);
        byte[][] ppss = cfg.getPps();
        return new ByteArray(ppss[0]);
    }

    public static int parseHevcSpsSize(byte[] config, int[] crop) {
        // The byte[] form also expects a whole configuration record, not a bare SPS.
        return parseHevcSpsSize(new ByteArray(config), crop, null);
    }

    public static int parseHevcSpsSize(ByteArray config, int[] crop) {
        return parseHevcSpsSize2(getSps2(config), crop, null);
    }

    public static int parseHevcSpsSize(ByteArray config, int[] crop, int[] meta) {
        return parseHevcSpsSize2(getSps2(config), crop, meta);
    }

    /**
     * Unlike the overloads above, this takes a bare SPS NAL unit including its 2-byte header.
     */
    public static int parseHevcSpsSize2(ByteArray sps, int[] crop, int[] meta) {
        ByteArray nalUnit = unescapeRbsp(sps);
        BitReader r = newBitReader(nalUnit);
        // nal unit header
        r.skipBits(1 + 6 + 6 + 3);

        r.readBits(4); // sps_video_parameter_set_id
        // This is max_sub_layers_minus1 + 1, and it sets how much sub-layer data follows.
        int spsLayer = r.readBits(3) + 1;
        r.readBit(); // sps_temporal_id_nesting_flag

        // general profile, tier and level
        r.skipBits(2 + 1 + 5 + 32 + 48 + 8);

        int maxSubLayersMinus1 = spsLayer - 1;
        if (maxSubLayersMinus1 > 0) {
            // (60 + 7) / 8 is 8 slots, enough for up to 7 sub-layers.
            int[] subLayerProfilePresentFlag = new int[(60 + 7) / 8];
            int[] subLayerLevelPresentFlag = new int[(60 + 7) / 8];
            // Each sub-layer has two flag bits, profile-present then level-present, packed with
            // the first sub-layer highest.
            int subLayerPresentFlags = r.readBits(maxSubLayersMinus1 * 2);
            // skip reserved zero bits
            r.skipBits(2 * (8 - maxSubLayersMinus1));
            // Example: with 2 sub-layers and flags 0b1001, sub-layer 0 reads (9 >> 2) & 3 = 2
            // (profile only) and sub-layer 1 reads 9 & 3 = 1 (level only).
            for (int i = 0; i < maxSubLayersMinus1; i++) {
                int k = 2 * (maxSubLayersMinus1 - 1 - i) & 30;
                int sub_layer = (subLayerPresentFlags >> k) & 3;
                subLayerProfilePresentFlag[i] = (sub_layer >> 1 & 1);
                subLayerLevelPresentFlag[i] = (sub_layer >> 0 & 1);
            }
            for (int i = 0; i < maxSubLayersMinus1; i++) {
                if (subLayerProfilePresentFlag[i] != 0) {
                    // Skips the 88 bits of a sub-layer profile.
                    r.skipBits(88);
                }
                if (subLayerLevelPresentFlag[i] != 0) {
                    r.skipBits(8); // sub_layer_level_idc
                }
            }
        }

        readExpGolomb(r); // sps_seq_parameter_set_id

        int chromaFormatIdc = readExpGolomb(r);

        int separateColourPlaneFlag = 0;
        if (chromaFormatIdc == 3) {
            separateColourPlaneFlag = r.readBit();
        }
        // HEVC codes the size in luma samples directly, so no macroblock arithmetic is needed.
        int picWidthInLumaSamples = readExpGolomb(r);
        int picHeightInLumaSamples = readExpGolomb(r);

        int picConfWinLeftOffset = 0;
        int picConfWinRightOffset = 0;
        int picConfWinTopOffset = 0;
        int picConfWinBottomOffset = 0;

        int conformanceWindowFlag = r.readBit();
        if (conformanceWindowFlag != 0) {
            picConfWinLeftOffset = readExpGolomb(r);
            picConfWinRightOffset = readExpGolomb(r);
            picConfWinTopOffset = readExpGolomb(r);
            picConfWinBottomOffset = readExpGolomb(r);
        }
        int bitDepthLumaMinus8 = readExpGolomb(r);
        int bitDepthChromaMinus8 = readExpGolomb(r);

        // The offsets are doubled and stored as top, left, bottom, right, the same order the AVC
        // parser uses.
        if (crop != null) {
            if (conformanceWindowFlag == 0) {
                crop[0] = 0;
                crop[1] = 0;
                crop[2] = 0;
                crop[3] = 0;
            } else {
                crop[0] = picConfWinTopOffset << 1;
                crop[1] = picConfWinLeftOffset << 1;
                crop[2] = picConfWinBottomOffset << 1;
                crop[3] = picConfWinRightOffset << 1;
            }
        }

        // meta gets chroma_format_idc and both bit depths in slots 0..2 when it is given.
        if (meta != null) {
            meta[0] = chromaFormatIdc;
            meta[1] = bitDepthLumaMinus8;
            meta[2] = bitDepthChromaMinus8;
        }

        // The conformance window is not subtracted here; callers get it only through crop.
        return packSize(picWidthInLumaSamples, picHeightInLumaSamples);
    }

    public static int readSignedGolomb(BitReader r) {
        int ue = readExpGolomb(r);
        // Maps the unsigned code to a signed value: 0, 1, 2, 3, 4 become 0, 1, -1, 2, -2, odd
        // codes positive and even ones negative.
        int se = (ue >> 1) + (ue & 1);
        return se * ((((ue & 1) << 1) - 1));
    }

    public static int readExpGolomb(BitReader r) {
        // Counts the zero bits before the first 1, then reads that many more bits; for example
        // 00101 has 2 zeros and then 01, giving 3 + 1 = 4, and a single 1 bit gives 0.
        int a = 0; // number of leading zero bits
        while (true) {
            if (r.readBit() != 0) {
                break;
            }
            ++a;
        }
        return a == 0 ? 0 : (1 << a) - 1 + r.readBits(a);
    }

    public static BitReader newBitReader(ByteArray data) {
        return new ByteArrayBitReader(data);
    }

    public static ByteArray[] splitNalUnits2(ByteArray data) {
        // Same as splitNalUnits.
        return splitNalUnits(data);
    }

    public static ByteArray lengthPrefixedToAnnexB2(ByteArray data) {
        return lengthPrefixedToAnnexB(data);
    }

    public static ByteArray annexBToLengthPrefixed2(ByteArray data) {
        return annexBToLengthPrefixed(data);
    }

    public static ByteArray unescapeRbsp(ByteArray data) {
        // Allocates a new buffer only when bytes have to be dropped.
        return unescapeRbsp(data, null);
    }

    // Removes emulation prevention bytes (0x03 after two zeros) and trailing zeros
    public static ByteArray unescapeRbsp(ByteArray data, byte[] buf) {
        // One pass records where each 03 after two or more zeros sits, and counts the zeros at the
        // very end, which are trimmed.
        int zeroCount = 0;
        int dropCount = 0;
        List<Integer> droppableBytes = null;

        for (int i = data.offset, end = data.offset + data.length; i < end; i++) {
            byte b = data.array[i];
            switch (b) {
            case 0x00:
                zeroCount++;
                break;
            case 0x03:
                if (zeroCount > 1) {
                    if (droppableBytes == null) {
                        droppableBytes = new ArrayList<Integer>();
                    }
                    droppableBytes.add(Integer.valueOf(i));
                    dropCount++;
                }
                // The zero count restarts after any 03, so 00 00 03 00 00 03 drops both 03 bytes.
                zeroCount = 0;
                break;
            default:
                zeroCount = 0;
            }
        }

        // With nothing to drop no copy is made: the same data comes back, shortened only by its
        // trailing zeros.
        if (droppableBytes == null) {
            if (zeroCount != 0) {
                return new ByteArray(data.array, data.offset, data.length - zeroCount);
            }
            return data;
        }

        int rbspLength = data.length - dropCount - zeroCount;
        // A given buf must hold at least rbspLength bytes; the result is always written from index
        // 0.
        if (buf == null) {
            buf = new byte[rbspLength];
        }

        // An end marker placed before the trailing zeros makes the loop copy the last run as well
        // and leave those zeros out.
        droppableBytes.add(Integer.valueOf(data.offset + data.length - zeroCount));

        int n = 0;
        int k = data.offset;

        for (Integer elem : droppableBytes) {
            int j = elem.intValue();
            // Copies the bytes between the previous drop and this one, then moves past the dropped
            // byte; for example 00 00 03 01 becomes 00 00 01.
            int runLength = j - k;
            System.arraycopy(data.array, k, buf, n, runLength);
            n += runLength;
            k = j + 1;
        }

        return new ByteArray(buf, 0, rbspLength);
    }

    public static int readVp8Size(byte[] data) {
        return readVp8Size(new ByteArray(data));
    }

    public static int readVp8Size(ByteArray data) {
        // Reads the 16-bit fields at offsets 6 and 8 of a VP8 key frame header and keeps the low
        // 14 bits of each; the top 2 bits are the scaling bits.
        return packSize(ByteIo.readUint16Le(data.array, data.offset + 6) & 0x3fff,
                ByteIo.readUint16Le(data.array, data.offset + 8) & 0x3fff);
    }

    public static int readVp9Size(byte[] data) {
        return readVp9Size(new ByteArray(data));
    }

    // Returns -1 unless the frame is a key frame
    public static int readVp9Size(ByteArray data) {
        // Walks the VP9 uncompressed header in the same steps as frameType, then continues to the
        // frame size of a key frame.
        BitReader br = newBitReader(data);

        br.readBits(2); // frame marker
        int profile = br.readBit() + (br.readBit() << 1);
        if (profile == 3) {
            br.skipBits(1); // reserved zero
        }

        if (br.readBit() == 1) { // show_existing_frame
            br.skipBits(3);
        }

        if (br.readBit() != 0) { // 0=key frame
            return -1;
        }

        br.readBit(); // show_frame
        br.readBit(); // error_resilient_mode

        // The 24-bit sync code is skipped without being checked.
        br.readBits(24); // frame sync code

        if (profile >= 2) {
            br.readBit(); // ten_or_twelve_bit
        }

        // Any colour space other than 7 is followed by a range bit, plus 3 more bits for profiles
        // 1 and 3; colour space 7 adds 1 bit for those profiles.
        if (br.readBits(3) != 7) { // color_space
            br.readBit(); // color_range
            if (profile == 1 || profile == 3) {
                br.skipBits(3);
            }
        } else if (profile == 1 || profile == 3) {
            br.skipBits(1);
        }

        // Both dimensions are stored minus one, so a field value of 1919 gives 1920.
        int frameWidth = 1 + br.readBits(16);
        int frameHeight = 1 + br.readBits(16);

        return packSize(frameWidth, frameHeight);
    }
}
