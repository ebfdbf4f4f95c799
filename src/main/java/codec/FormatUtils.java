package codec;

import app.rtmp.AudioFrameParser;
import app.rtmp.BitReader;
import app.rtmp.ByteArrays;
import app.rtmp.ByteArrayBitReader;
import app.rtmp.ByteIo;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioCodec;

/**
 * Channel count and sampling rate of audio codec configurations, packed as channels in the high
 * byte and the rate in Hz in the low 24 bits; {@link AudioCodec#UNKNOWN} when they cannot be read.
 */
public final class FormatUtils {

    private static final int[] AC3_SAMPLE_RATES = { 48000, 44100, 32000 };

    // full-bandwidth channels by acmod: 1+1, 1/0, 2/0, 3/0, 2/1, 3/1, 2/2, 3/2
    private static final int[] AC3_CHANNELS = { 2, 1, 2, 3, 3, 4, 4, 5 };

    private static final int[] AAC_SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000,
            7350 };

    // channels by channelConfiguration, 0 where the configuration names no layout
    private static final int[] AAC_CHANNELS = { 0, 1, 2, 3, 4, 5, 6, 8, 0, 0, 0, 7, 8, 24, 8, 0 };

    private static final byte[] OPUS_MAGIC = { 'O', 'p', 'u', 's', 'H', 'e', 'a', 'd' };

    private static final byte[] VORBIS_MAGIC = { 'v', 'o', 'r', 'b', 'i', 's' };

    private FormatUtils() {
    }

    public static int getAc3Info(byte[] data) {
        return getAc3Info(new ByteArray(data));
    }

    /** Reads the syncinfo and bsi of an AC-3 sync frame. */
    public static int getAc3Info(ByteArray data) {
        if (data.length < 7 || ByteIo.readUint16(data.array, data.offset) != 0x0b77) {
            return AudioCodec.UNKNOWN;
        }
        BitReader r = new ByteArrayBitReader(data);
        try {
            r.skipBits(16 + 16); // syncword, crc1
            int fscod = r.readBits(2);
            r.skipBits(6); // frmsizecod
            int bsid = r.readBits(5);
            r.skipBits(3); // bsmod
            int acmod = r.readBits(3);
            if (fscod == 3 || bsid > 10) { // reserved rate; E-AC-3 and later
                return AudioCodec.UNKNOWN;
            }
            if ((acmod & 1) != 0 && acmod != 1) {
                r.skipBits(2); // cmixlev
            }
            if ((acmod & 4) != 0) {
                r.skipBits(2); // surmixlev
            }
            if (acmod == 2) {
                r.skipBits(2); // dsurmod
            }
            int lfeon = r.readBit();
            return pack(AC3_CHANNELS[acmod] + lfeon, AC3_SAMPLE_RATES[fscod] >> (Math.max(bsid, 8) - 8)); // bsid 9, 10: half, quarter rate
        } catch (IndexOutOfBoundsException e) {
            return AudioCodec.UNKNOWN;
        }
    }

    public static int getPcmInfo(byte[] data) {
        return getPcmInfo(new ByteArray(data));
    }

    /** Reads nChannels and nSamplesPerSec of a (little-endian) WAVEFORMATEX. */
    public static int getPcmInfo(ByteArray data) {
        if (data.length < 16) {
            return AudioCodec.UNKNOWN;
        }
        int channels = ByteIo.readUint16Le(data.array, data.offset + 2);
        long sampleRate = ByteIo.readUint16Le(data.array, data.offset + 4) | (long) ByteIo.readUint16Le(data.array, data.offset + 6) << 16;
        return pack(channels, sampleRate);
    }

    public static int getMp3Info(byte[] data) {
        return getMp3Info(new ByteArray(data));
    }

    /** Reads an MPEG audio frame header. */
    public static int getMp3Info(ByteArray data) {
        if (data.length < 4) {
            return AudioCodec.UNKNOWN;
        }
        int header = ByteIo.readUint32(data.array, data.offset);
        if (!AudioFrameParser.isFrameHeader(header)) {
            return AudioCodec.UNKNOWN;
        }
        return pack(AudioFrameParser.isStereo(header) ? 2 : 1, AudioFrameParser.sampleRate(header));
    }

    public static int getMp4aInfo(byte[] config, boolean strict) {
        return getMp4aInfo(new ByteArray(config), strict);
    }

    /**
     * Reads an AAC AudioSpecificConfig. With SBR or PS signalled (object type 5 or 29) the rate is
     * the extension rate, and PS over a mono core gives 2 channels. A channel configuration that
     * names no layout gives UNKNOWN when strict, 0 channels otherwise.
     */
    public static int getMp4aInfo(ByteArray config, boolean strict) {
        BitReader r = new ByteArrayBitReader(config);
        try {
            int objectType = readAudioObjectType(r);
            int sampleRate = readSamplingFrequency(r);
            int channelConfig = r.readBits(4);
            int channels = AAC_CHANNELS[channelConfig];
            if (objectType == 5 || objectType == 29) {
                sampleRate = readSamplingFrequency(r);
                if (objectType == 29 && channels == 1) {
                    channels = 2;
                }
            }
            if (objectType == 0 || sampleRate < 0 || (strict && channels == 0)) {
                return AudioCodec.UNKNOWN;
            }
            return pack(channels, sampleRate);
        } catch (IndexOutOfBoundsException e) {
            return AudioCodec.UNKNOWN;
        }
    }

    public static int getOpusInfo(byte[] data) {
        return getOpusInfo(new ByteArray(data));
    }

    /** Reads an OpusHead; Opus always decodes at 48 kHz, the input rate it holds is informative. */
    public static int getOpusInfo(ByteArray data) {
        if (data.length < 19 || !ByteArrays.startsWith(data.array, data.offset, OPUS_MAGIC)) {
            return AudioCodec.UNKNOWN;
        }
        int version = data.array[data.offset + 8] & 0xff;
        int channels = data.array[data.offset + 9] & 0xff;
        if ((version & 0xf0) != 0 || channels == 0) {
            return AudioCodec.UNKNOWN;
        }
        return pack(channels, 48000);
    }

    public static int getVorbisInfo(byte[] data) {
        return getVorbisInfo(new ByteArray(data));
    }

    /** Reads a Vorbis identification header. */
    public static int getVorbisInfo(ByteArray data) {
        if (data.length < 30 || data.array[data.offset] != 1 || !ByteArrays.startsWith(data.array, data.offset + 1, VORBIS_MAGIC)) {
            return AudioCodec.UNKNOWN;
        }
        int i = data.offset + 7;
        boolean version0 = ByteIo.readUint32(data.array, i) == 0;
        int channels = data.array[i + 4] & 0xff;
        long sampleRate = ByteIo.readUint16Le(data.array, i + 5) | (long) ByteIo.readUint16Le(data.array, i + 7) << 16;
        boolean framing = (data.array[data.offset + 29] & 1) != 0;
        if (!version0 || channels == 0 || !framing) {
            return AudioCodec.UNKNOWN;
        }
        return pack(channels, sampleRate);
    }

    private static int readAudioObjectType(BitReader r) {
        int objectType = r.readBits(5);
        return objectType == 31 ? 32 + r.readBits(6) : objectType;
    }

    // -1 for a reserved index
    private static int readSamplingFrequency(BitReader r) {
        int index = r.readBits(4);
        if (index == 15) {
            return r.readBits(24);
        }
        return index < AAC_SAMPLE_RATES.length ? AAC_SAMPLE_RATES[index] : -1;
    }

    private static int pack(int channels, long sampleRate) {
        if (channels > 255 || sampleRate <= 0 || sampleRate > 0xffffff) {
            return AudioCodec.UNKNOWN;
        }
        return channels << 24 | (int) sampleRate;
    }
}
