package com.quanoria.uv.media.core;

import static com.quanoria.uv.media.core.VideoCodecTest.b;
import static com.quanoria.uv.media.core.VideoCodecTest.cat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.rtmp.AudioFrameParser;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.VideoCodecTest.Bits;

import org.junit.jupiter.api.Test;

/** Inputs laid out by hand from the AAC, Opus, Vorbis, AC-3, WAVE and MPEG audio syntax. */
class AudioCodecTest {

    static final byte[] OPUS_HEAD = cat("OpusHead".getBytes(), b(1, 2, 0x38, 0x01, 0x44, 0xAC, 0, 0, 0, 0, 0));

    static final byte[] VORBIS_ID = cat(b(1), "vorbis".getBytes(), b(0, 0, 0, 0, 2, 0x44, 0xAC, 0, 0, 0, 0, 0, 0, 0, 0xF4, 1, 0,
            0, 0, 0, 0, 0xB8, 1));

    static int info(int channels, int rate) {
        return channels << 24 | rate;
    }

    @Test
    void audioInfos() {
        // AAC LC 44.1 kHz stereo
        assertEquals("2x44100", AudioCodec.getInfo(AudioCodec.getMp4aInfo(b(0x12, 0x10))));
        // HE-AAC (SBR, 24 kHz core, 48 kHz out); HE-AAC v2 (PS over a mono core)
        assertEquals(info(2, 48000), AudioCodec.getMp4aInfo(new Bits().u(5, 5).u(4, 6).u(4, 2).u(4, 3).u(5, 2).rbsp()));
        assertEquals(info(2, 48000), AudioCodec.getMp4aInfo(new Bits().u(5, 29).u(4, 6).u(4, 1).u(4, 3).u(5, 2).rbsp()));
        // escaped object type (42) and explicit 24-bit rate
        assertEquals(info(1, 50000), AudioCodec.getMp4aInfo(new ByteArray(new Bits().u(5, 31).u(6, 10).u(4, 15).u(24, 50000)
                .u(4, 1).rbsp())));

        assertEquals(info(2, 48000), AudioCodec.getOpusInfo(OPUS_HEAD));
        assertEquals(info(2, 44100), AudioCodec.getVorbisInfo(new ByteArray(VORBIS_ID)));
        // AC-3: 48 kHz, 384 kbit/s, bsid 8, 3/2 with cmixlev, surmixlev and LFE
        assertEquals(info(6, 48000), AudioCodec.getAc3Info(b(0x0B, 0x77, 0, 0, 0x1C, 0x40, 0xEB)));
        // 44.1 kHz at bsid 9 (half rate), 2/0 with dsurmod, no LFE
        assertEquals(info(2, 22050), AudioCodec.getAc3Info(new ByteArray(b(0x0B, 0x77, 0, 0, 0x48, 0x48, 0x40))));
        // WAVEFORMATEX: A-law, mono, 8000 Hz, 8000 B/s, align 1, 8 bits, cbSize 0
        assertEquals(info(1, 8000), AudioCodec.getG711aInfo(b(6, 0, 1, 0, 0x40, 0x1F, 0, 0, 0x40, 0x1F, 0, 0, 1, 0, 8, 0, 0, 0)));
        // MPEG-1 Layer III joint stereo 44.1 kHz; MPEG-2 Layer III mono 22.05 kHz
        assertEquals(info(2, 44100), AudioCodec.getMp3Info(b(0xFF, 0xFB, 0x90, 0x64)));
        assertEquals(info(1, 22050), AudioCodec.getMp3Info(new ByteArray(b(0xFF, 0xF3, 0x80, 0xC0))));
    }

    @Test
    void unreadableInfosAreUnknown() {
        // channel configuration 0 (layout in a program config element)
        byte[] pce = new Bits().u(5, 2).u(4, 3).u(4, 0).u(3, 0).rbsp();
        assertEquals(AudioCodec.UNKNOWN, AudioCodec.getMp4aInfo(pce));
        assertEquals(info(0, 48000), AudioCodec.getMp4aInfo(pce, false));
        assertEquals(AudioCodec.UNKNOWN, AudioCodec.getMp4aInfo(b(0x12), false));
        assertEquals(AudioCodec.UNKNOWN, AudioCodec.getMp4aInfo(new Bits().u(5, 2).u(4, 13).u(4, 2).rbsp(), false));

        byte[] opus = OPUS_HEAD.clone();
        opus[8] = 0x10; // major version 1
        assertEquals(AudioCodec.UNKNOWN, AudioCodec.getOpusInfo(opus));
        byte[] vorbis = VORBIS_ID.clone();
        vorbis[29] = 0; // framing flag
        assertEquals(AudioCodec.UNKNOWN, AudioCodec.getVorbisInfo(vorbis));
        assertEquals(AudioCodec.UNKNOWN, AudioCodec.getAc3Info(b(0x0B, 0x77, 0, 0, 0xC0, 0x40, 0x40))); // fscod 3
        assertEquals(AudioCodec.UNKNOWN, AudioCodec.getAc3Info(b(0x77, 0x0B, 0, 0, 0x1C, 0x40, 0xEB)));
        assertEquals(AudioCodec.UNKNOWN, AudioCodec.getG726Info(b(0x45, 0, 1, 0, 0x40, 0x1F)));
        assertEquals(AudioCodec.UNKNOWN, AudioCodec.getMp3Info(b(0xFF, 0xFB, 0x00, 0x64))); // free format
    }

    @Test
    void mpegAudioFrameHeaders() {
        assertEquals(417, AudioFrameParser.frameLength(0xFFFB9064)); // 144 * 128000 / 44100
        assertEquals(418, AudioFrameParser.frameLength(0xFFFB9264)); // padded
        assertEquals(208, AudioFrameParser.frameLength(0xFFF380C0)); // MPEG-2 L3: 72 * 64000 / 22050
        assertEquals(384, AudioFrameParser.frameLength(0xFFFFC400)); // Layer I: 4 * 12 * 384000 / 48000
        assertEquals(576, AudioFrameParser.frameLength(0xFFFDA400)); // Layer II: 144 * 192000 / 48000
        assertEquals(8000, AudioFrameParser.sampleRate(0xFFE31800)); // MPEG-2.5
        assertEquals(72, AudioFrameParser.frameLength(0xFFE31800));
        assertFalse(AudioFrameParser.isStereo(0xFFFB90C4));

        assertFalse(AudioFrameParser.isFrameHeader(0xFFFBF064)); // bad bitrate
        assertFalse(AudioFrameParser.isFrameHeader(0xFFEB9064)); // reserved version
        assertFalse(AudioFrameParser.isFrameHeader(0xFFFB9C64)); // reserved sampling rate
        assertEquals(0, AudioFrameParser.sampleRate(0x12345678));
        assertTrue(AudioFrameParser.isId3Header(0x49443304)); // "ID3" v2.4
        assertTrue(AudioFrameParser.isId3Header(0x54414778)); // "TAG" + title
        assertFalse(AudioFrameParser.isId3Header(0xFFFB9064));
    }

    @Test
    void trackDescriptions() {
        assertEquals("MediaTrackInfo [id=1,type=video,codec=H.265,duration=5000,frames=125]",
                new MediaTrackInfo(1, MediaTrackInfo.VIDEO, VideoCodec.H265, null, 5000L, 125L).toString());
        assertEquals("MediaTrackInfo [id=2,type=audio,codec=Opus]",
                new MediaTrackInfo(2, MediaTrackInfo.AUDIO, AudioCodec.OPUS, null).toString());
        assertEquals("AAC", MediaTrackInfo.getCodecDescription(AudioCodec.MP4A));
        assertEquals("FLV", MediaTrackInfo.getCodecDescription(StreamCodec.FLV));
        assertEquals("AMF", MediaTrackInfo.getCodecDescription(DataCodec.AMF));
        assertEquals("Unknown", MediaTrackInfo.getCodecDescription(42));
    }
}
