/*
 * Builds codec headers bit by bit with Bits, escape, b and cat, then checks VideoCodec's and
 * CodecUtils' parsers and converters against the values those headers encode: frame sizes, crop
 * offsets, decoder-configuration records, NAL-unit framing and key-frame detection. Bits packs
 * fields most significant bit first and emits a byte each time eight bits collect; rbsp then
 * writes the stop bit and pads to a byte boundary. escape adds emulation prevention bytes, so
 * parsers are given escaped input like that in a stream rather than raw RBSP. AudioCodecTest
 * reuses b, cat and Bits.
 */
package com.quanoria.uv.media.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.rtmp.CodecUtils;

import com.quanoria.io.ByteArray;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** Inputs bit-packed by hand from the H.264, H.265, VP8, VP9 and Sorenson H.263 syntax. */
class VideoCodecTest {

    /** Bits, most significant first; ue(v)/se(v) exp-Golomb. */
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Bits waiting to complete the current byte.
         */
        private int cur;
        /**
         * How many bits are pending in cur, from 0 to 7 between calls.
         */
        private int n;

        Bits u(int bits, long v) {
            for (int i = bits - 1; i >= 0; i--) {
                // Takes bit i of v from the top down, so u(3, 5) appends 1, 0, 1; bits of v above
                // the given width are dropped.
                cur = cur << 1 | (int) (v >>> i & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits ue(long v) {
            // len is the bit length of v + 1; len - 1 zeros followed by v + 1 give the code, e.g.
            // ue(3): 4 is 100, so 00100, and ue(0) is a single 1.
            int len = 64 - Long.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits se(long v) {
            // Positive values map to odd codes and the rest to even: se(1) is ue(1), se(-1) ue(2),
            // se(-8) ue(16).
            return ue(v > 0 ? 2 * v - 1 : -2 * v);
        }

        Bits b(int... bytes) {
            for (int x : bytes) {
                // Only the low eight bits of each int are written.
                u(8, x);
            }
            return this;
        }

        /** rbsp_stop_one_bit and alignment. */
        byte[] rbsp() {
            // The stop bit always goes out, then zeros up to the byte boundary: after 3 bits of a
            // byte, the stop bit and 4 zeros; if already aligned, a whole 0x80 byte.
            u(1, 1);
            while (n != 0) {
                u(1, 0);
            }
            // Returns every byte written so far; the buffer is not reset.
            return out.toByteArray();
        }
    }

    static byte[] b(int... v) {
        // Each int is cut to its low byte, so values such as 0xFF fit.
        byte[] a = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            a[i] = (byte) v[i];
        }
        return a;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }

    /** Inserts emulation prevention bytes: 00 00 0x (x <= 3) becomes 00 00 03 0x. */
    static byte[] escape(byte[] rbsp) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int zeros = 0;
        for (byte x : rbsp) {
            // After two zero bytes any byte from 0 to 3 gets a 3 in front and the zero run
            // restarts: 00 00 00 01 becomes 00 00 03 00 01.
            if (zeros >= 2 && (x & 0xff) <= 3) {
                o.write(3);
                zeros = 0;
            }
            o.write(x);
            zeros = x == 0 ? zeros + 1 : 0;
        }
        return o.toByteArray();
    }

    /**
     * Used raw inside the VPS and as the expected general profile-tier-level in the configuration
     * record; the H.265 SPS writes the same bytes inline.
     */
    static final byte[] PTL = b(0x01, 0x60, 0, 0, 0, 0x90, 0, 0, 0, 0, 0, 0x5D); // Main, level 3.1

    @Test
    void h264ConfigurationAndSpsSize() {
        // High profile, scaling list 0 present, POC type 1 with a large offset (forces
        // emulation prevention), 120x68 macroblocks cropped by 8 rows at the bottom
        Bits w = new Bits().b(0x67, 100, 0, 40).ue(0).ue(1).ue(0).ue(0).u(1, 0).u(1, 1);
        w.u(1, 1).se(-8).u(7, 0).ue(0).ue(1).u(1, 0).se(1 << 24).se(-3).ue(2).se(1).se(-1);
        w.ue(4).u(1, 0).ue(119).ue(67).u(1, 1).u(1, 1).u(1, 1).ue(0).ue(0).ue(0).ue(4).u(1, 0);
        byte[] raw = w.rbsp();
        byte[] sps = escape(raw);
        // Longer output proves that se(1 << 24), coded as ue(2^25 - 1) and so starting with 25
        // zero bits, made escape insert at least one byte.
        assertTrue(sps.length > raw.length);
        byte[] pps = b(0x68, 0xEE, 0x3C, 0x80);

        byte[] config = VideoCodec.getH264CodecConfig(new ByteArray(sps), new ByteArray(pps));
        // The expected record copies the SPS bytes 100, 0, 40 after version 1 and stores each
        // parameter set escaped behind a 16-bit length.
        assertArrayEquals(cat(b(1, 100, 0, 40, 0xFF, 0xE1, 0, sps.length), sps, b(1, 0, pps.length), pps), config);
        // getH264Sps gives back the SPS escaped, as stored.
        assertEquals(new ByteArray(sps), VideoCodec.getH264Sps(config));
        assertEquals(new ByteArray(pps), VideoCodec.getH264Pps(new ByteArray(config)));
        // Here each parameter set gets a 4-byte length prefix instead.
        assertArrayEquals(cat(b(0, 0, 0, sps.length), sps, b(0, 0, 0, pps.length), pps), VideoCodec.getH264CodecConfigNals(config));

        int[] crop = new int[4];
        // ue(119) and ue(67) are minus-one counts, so 120 x 16 = 1920 by 68 x 16 = 1088; the
        // bottom offset ue(4), in units of two rows for chroma format 1, removes 8 rows, giving
        // 1080.
        assertEquals("1920x1080", VideoCodec.getInfo(VideoCodec.getH264Info(config, crop)));
        // The 8 lands in the third slot, the bottom crop.
        assertArrayEquals(new int[] { 0, 0, 8, 0 }, crop);

        // Baseline, POC type 0, interlaced (frame_mbs_only_flag 0): 45x18 map units of two fields
        byte[] sps2 = new Bits().b(0x67, 66, 0xC0, 30).ue(0).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(44).ue(17).u(1, 0).u(1, 0)
                .u(1, 1).u(1, 0).u(1, 0).rbsp();
        // Width is 45 x 16 = 720; with frame_mbs_only_flag 0 each of the 18 map units spans two
        // fields, so 18 x 16 x 2 = 576; buildAvcConfig first wraps the raw SPS and the PPS into a
        // record.
        assertEquals(CodecUtils.packSize(720, 576), VideoCodec.getH264Info(CodecUtils.buildAvcConfig(sps2, pps)));
    }

    @Test
    void h265ConfigurationAndSpsSize() {
        // VPS and SPS with two sub-layers (sub_layer_level_present_flag[0] = 1), as sent escaped
        byte[] vps = escape(cat(b(0x40, 0x01, 0x0C, 0x03, 0xFF, 0xFF), PTL, b(0x40, 0, 0x5A, 0xC0)));
        Bits w = new Bits().b(0x42, 0x01, 0x03).b(0x01, 0x60, 0, 0, 0, 0x90, 0, 0, 0, 0, 0, 0x5D).b(0x40, 0, 0x5A);
        // Writes id 0, chroma format 1, 1920 by 1088 luma samples, a conformance window with
        // bottom offset 4, then bit depths of 8.
        byte[] sps = escape(w.ue(0).ue(1).ue(1920).ue(1088).u(1, 1).ue(0).ue(0).ue(0).ue(4).ue(0).ue(0).rbsp());
        byte[] pps = b(0x44, 0x01, 0xC1, 0x72, 0xB4, 0x62, 0x40);

        byte[] config = VideoCodec.getH265CodecConfig(new ByteArray(vps), new ByteArray(sps), new ByteArray(pps));
        // unescaped general PTL; 4:2:0, 8 bits; 2 temporal layers, nested, 4-byte lengths
        byte[] expected = cat(b(1), PTL, b(0xF0, 0, 0xFC, 0xFD, 0xF8, 0xF8, 0, 0, 0x17, 3), b(32, 0, 1, 0, vps.length), vps,
                b(33, 0, 1, 0, sps.length), sps, b(34, 0, 1, 0, pps.length), pps);
        // Parameter sets appear in VPS, SPS, PPS order under NAL types 32, 33 and 34, each as one
        // NAL with a 16-bit length, all kept escaped.
        assertArrayEquals(expected, config);
        assertEquals(new ByteArray(vps), VideoCodec.getH265Vps(config));
        assertEquals(new ByteArray(sps), VideoCodec.getH265Sps(new ByteArray(config)));
        assertEquals(new ByteArray(pps), VideoCodec.getH265Pps(new ByteArray(config)));

        int[] crop = new int[4];
        // pic_width/height_in_luma_samples; conformance window in luma samples
        assertEquals("1920x1088", VideoCodec.getInfo(VideoCodec.getH265Info(new ByteArray(config), crop)));
        // The bottom offset 4 times two rows gives 8, while the reported size stays 1920x1088.
        assertArrayEquals(new int[] { 0, 0, 8, 0 }, crop);
    }

    @Test
    void nalUnitConversionsAndKeyFrames() {
        byte[] annexB = b(0, 0, 0, 1, 0x67, 0xAA, 0, 0, 0, 1, 0x68, 0xBB, 0xCC, 0, 0, 0, 1, 0x65, 0x88, 0x84, 0x00, 0x21);
        // Two bytes ahead of the data check that conversion starts at the ByteArray's offset and
        // leaves earlier bytes untouched.
        byte[] buf = cat(b(9, 9), annexB);
        ByteArray data = new ByteArray(buf, 2, annexB.length);
        // Conversion works in place: each 4-byte start code becomes the 4-byte length of its NAL,
        // here 2, 3 and 5.
        VideoCodec.replaceH26400000001WithNalSize(data);
        assertArrayEquals(b(9, 9, 0, 0, 0, 2, 0x67, 0xAA, 0, 0, 0, 3, 0x68, 0xBB, 0xCC, 0, 0, 0, 5, 0x65, 0x88, 0x84, 0, 0x21), buf);
        // The split follows those lengths, so the second NAL is the 3-byte PPS.
        ByteArray[] nals = VideoCodec.getH264Nals(data);
        assertEquals(3, nals.length);
        assertEquals(new ByteArray(b(0x68, 0xBB, 0xCC)), nals[1]);
        assertTrue(VideoCodec.isVideoKeyFrame(VideoCodec.H264, data)); // SPS, PPS, then IDR slice
        VideoCodec.replaceH264NalSizeWith00000001(data);
        // The reverse conversion restores the exact original bytes.
        assertArrayEquals(cat(b(9, 9), annexB), buf);

        // Neither NAL here is an IDR slice, so this is not a key frame.
        assertFalse(VideoCodec.isVideoKeyFrame(VideoCodec.H264, new ByteArray(b(0, 0, 0, 2, 0x06, 0x05, 0, 0, 0, 2, 0x41, 0x9A))));
        // H.265: VPS then IDR_W_RADL (19); TRAIL_R (1)
        assertTrue(VideoCodec.isVideoKeyFrame(VideoCodec.H265, new ByteArray(b(0, 0, 0, 3, 0x40, 1, 0x0C, 0, 0, 0, 3, 0x26, 1, 0xAF))));
        assertFalse(VideoCodec.isVideoKeyFrame(VideoCodec.H265, new ByteArray(b(0, 0, 0, 3, 0x02, 1, 0xD0))));
    }

    @Test
    void rbspUnescapeDropsEmulationPreventionAndTrailingZeros() {
        // 00 00 03 01 becomes 00 00 01, 00 00 03 00 becomes 00 00 00, and the two zeros after 0x80
        // are trailing and dropped.
        ByteArray rbsp = CodecUtils.unescapeRbsp(new ByteArray(b(0x67, 0, 0, 3, 1, 0, 0, 3, 0, 0x80, 0, 0)));
        assertEquals(new ByteArray(b(0x67, 0, 0, 1, 0, 0, 0, 0x80)), rbsp);
        // A single trailing zero is dropped too.
        assertEquals(new ByteArray(b(0x67, 0x80)), CodecUtils.unescapeRbsp(new ByteArray(b(0x67, 0x80, 0))));
    }

    @Test
    void vp8Vp9AndSorensonSizesAndKeyFrames() {
        // VP8 key frame: frame tag (key, show, partition 100), start code, 640 and 480 (scale 1)
        byte[] vp8 = b(0x90, 0x0C, 0x00, 0x9D, 0x01, 0x2A, 0x80, 0x02, 0xE0, 0x41);
        assertEquals("640x480", VideoCodec.getInfo(VideoCodec.getVp8Info(vp8)));
        assertTrue(VideoCodec.isVideoKeyFrame(VideoCodec.VP8, new ByteArray(vp8)));
        // The low bit of the first byte being set marks an inter frame.
        assertFalse(VideoCodec.isVideoKeyFrame(VideoCodec.VP8, new ByteArray(b(0x91, 0x0C, 0x00))));

        // VP9 profile 1 key frame: marker, profile, flags, sync code, BT.709 4:2:2, 1280x720
        byte[] vp9 = new Bits().u(2, 2).u(1, 1).u(1, 0).u(1, 0).u(1, 0).u(1, 1).u(1, 0).b(0x49, 0x83, 0x42).u(3, 2).u(1, 0).u(1, 1)
                .u(1, 0).u(1, 0).u(16, 1279).u(16, 719).rbsp();
        // Sizes are stored minus one: 1279 + 1 = 1280 and 719 + 1 = 720.
        assertEquals("1280x720", VideoCodec.getInfo(VideoCodec.getVp9Info(new ByteArray(vp9))));
        assertTrue(VideoCodec.isVideoKeyFrame(VideoCodec.VP9, new ByteArray(vp9)));
        // Differs from the key frame in one flag bit and carries no sync code or size.
        byte[] vp9Inter = new Bits().u(2, 2).u(1, 1).u(1, 0).u(1, 0).u(1, 1).u(1, 1).u(1, 0).b(0, 0).rbsp();
        assertFalse(VideoCodec.isVideoKeyFrame(VideoCodec.VP9, new ByteArray(vp9Inter)));
        // With no size in an inter frame, getVp9Info returns -1.
        assertEquals(-1, VideoCodec.getVp9Info(vp9Inter));

        // Sorenson H.263: start code, version, temporal reference, size type, then picture type
        Bits custom = new Bits().u(17, 1).u(5, 0).u(8, 7).u(3, 1).u(16, 400).u(16, 300).u(2, 1);
        // Size type 1 is followed by an explicit 16-bit width and height.
        assertEquals("400x300", VideoCodec.getInfo(VideoCodec.getH263SorensonInfo(custom.rbsp())));
        byte[] qvga = new Bits().u(17, 1).u(5, 0).u(8, 0).u(3, 5).u(2, 0).rbsp();
        // Size type 5 carries no size fields and yields 320x240; picture type 0 makes the frame a
        // key frame.
        assertEquals("320x240", VideoCodec.getInfo(VideoCodec.getH263SorensonInfo(new ByteArray(qvga))));
        assertTrue(VideoCodec.isVideoKeyFrame(VideoCodec.H263_SORENSON, new ByteArray(qvga)));
        byte[] inter = new Bits().u(17, 1).u(5, 0).u(8, 1).u(3, 5).u(2, 1).rbsp();
        // Picture type 1 makes this frame an inter frame.
        assertFalse(VideoCodec.isVideoKeyFrame(VideoCodec.H263_SORENSON, new ByteArray(inter)));

        // Screen Video 1 and 2: block and image sizes (and a flags byte in 2), then blocks of a
        // 16-bit size and that many bytes; an empty block (size 0) is in an inter frame only
        assertTrue(VideoCodec.isVideoKeyFrame(VideoCodec.SCREEN_VIDEO_1, new ByteArray(b(0x10, 0x20, 0x10, 0x20, 0, 3, 0, 0, 0, 0, 2, 9, 9))));
        // The frame above holds blocks of 3 and 2 bytes, none empty; here a 3-byte block is
        // followed by a size-0 block, so the frame is inter.
        assertFalse(VideoCodec.isVideoKeyFrame(VideoCodec.SCREEN_VIDEO_1, new ByteArray(b(0x10, 0x20, 0x10, 0x20, 0, 3, 1, 2, 3, 0, 0))));
        // After the flags byte come the same 3- and 2-byte blocks, so this is a key frame.
        assertTrue(VideoCodec.isVideoKeyFrame(VideoCodec.SCREEN_VIDEO_2, new ByteArray(b(0x10, 0x20, 0x10, 0x20, 0, 0, 3, 0, 0, 0, 0, 2, 9, 9))));
    }
}
