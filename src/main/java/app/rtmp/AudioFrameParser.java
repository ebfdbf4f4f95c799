package app.rtmp;

import com.quanoria.uv.media.core.AudioCodec;

/**
 * MPEG audio (Layer I, II and III) frame headers, read as one big-endian int, and audio codec
 * names.
 */
public final class AudioFrameParser {

    // kbit/s by bitrate index: MPEG-1 Layer I, II, III, then MPEG-2/2.5 Layer I, then Layer II/III
    private static final int[][] BITRATES = {
            { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
            { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
            { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
            { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
            { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };

    private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };

    private AudioFrameParser() {
    }

    /**
     * True for an MPEG audio frame header: 11 sync bits, a known version and layer, a bitrate
     * index other than free format and "bad", a known sampling rate index.
     */
    public static boolean isFrameHeader(int header) {
        return (header & 0xffe00000) == 0xffe00000
                && version(header) != 1
                && layer(header) != 0
                && bitrateIndex(header) != 0 && bitrateIndex(header) != 15
                && (header >> 10 & 3) != 3;
    }

    /** True when the top three bytes are "ID3" (ID3v2) or "TAG" (ID3v1). */
    public static boolean isId3Header(int header) {
        int top = header >>> 8;
        return top == ('I' << 16 | 'D' << 8 | '3') || top == ('T' << 16 | 'A' << 8 | 'G');
    }

    /** Sampling rate in Hz, 0 when the header is not a frame header. */
    public static int sampleRate(int header) {
        if (!isFrameHeader(header)) {
            return 0;
        }
        // version 3 = MPEG-1, 2 = MPEG-2 (half rates), 0 = MPEG-2.5 (quarter rates)
        int rate = SAMPLE_RATES[header >> 10 & 3];
        switch (version(header)) {
        case 3:
            return rate;
        case 2:
            return rate / 2;
        default:
            return rate / 4;
        }
    }

    /** Length of the whole frame in bytes, header included; 0 when it is not a frame header. */
    public static int frameLength(int header) {
        int sampleRate = sampleRate(header);
        if (sampleRate == 0) {
            return 0;
        }
        boolean mpeg1 = version(header) == 3;
        int layer = 4 - layer(header); // 1, 2 or 3
        int table = mpeg1 ? layer - 1 : layer == 1 ? 3 : 4;
        int bitrate = BITRATES[table][bitrateIndex(header)] * 1000;
        int padding = header >> 9 & 1;
        if (layer == 1) {
            return (12 * bitrate / sampleRate + padding) * 4; // 384 samples in 4-byte slots
        }
        int samplesPerFrame = layer == 3 && !mpeg1 ? 576 : 1152;
        return samplesPerFrame / 8 * bitrate / sampleRate + padding;
    }

    /** False for the single channel mode, true for stereo, joint stereo and dual channel. */
    public static boolean isStereo(int header) {
        return (header >> 6 & 3) != 3;
    }

    /** Name of an {@link AudioCodec} id, or null. */
    public static String nameOf(int codecId) {
        switch (codecId) {
        case AudioCodec.AAC:
            return "AAC";
        case AudioCodec.AC3:
            return "AC-3";
        case AudioCodec.NELLYMOSER_ASAO:
            return "Nellymoser Asao";
        case AudioCodec.OPUS:
            return "Opus";
        case AudioCodec.PCM:
            return "PCM";
        case AudioCodec.PCMA:
            return "G.711 A-law";
        case AudioCodec.PCMU:
            return "G.711 mu-law";
        case AudioCodec.G726:
            return "G.726";
        case AudioCodec.MPGA:
            return "MP3";
        case AudioCodec.SPEEX:
            return "Speex";
        case AudioCodec.VORBIS:
            return "Vorbis";
        default:
            return null;
        }
    }

    private static int version(int header) {
        return header >> 19 & 3;
    }

    private static int layer(int header) {
        return header >> 17 & 3;
    }

    private static int bitrateIndex(int header) {
        return header >> 12 & 15;
    }
}
