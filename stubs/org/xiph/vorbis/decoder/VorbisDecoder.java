// Stand-in for the native Vorbis decoder binding (not served): decodes Ogg Vorbis with JOrbis
// (org.jcraft:jorbis) into 16-bit interleaved PCM for a DecodeFeed.
package org.xiph.vorbis.decoder;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

public class VorbisDecoder {
    public static final int SUCCESS = 0;
    /** No Ogg page before the end of the data. */
    public static final int ERROR_NO_OGG_STREAM = -1;
    /** A header packet is missing, damaged or not Vorbis. */
    public static final int ERROR_BAD_HEADER = -2;

    private static final int CHUNK = 4096;

    private final DecodeFeed feed;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final byte[] readBuffer = new byte[CHUNK];
    private boolean streamOpen = false;
    private boolean ended = false;

    private VorbisDecoder(DecodeFeed feed) {
        this.feed = feed;
        sync.init();
    }

    public static int startDecoding(DecodeFeed feed) {
        int result = new VorbisDecoder(feed).decode();
        feed.stop();
        return result;
    }

    private int decode() {
        Packet packet = new Packet();
        Info info = new Info();
        Comment comment = new Comment();
        info.init();
        comment.init();
        feed.startReadingHeader();
        for (int i = 0; i < 3; i++) {
            int got = nextPacket(packet);
            if (got == 0) {
                return streamOpen ? ERROR_BAD_HEADER : ERROR_NO_OGG_STREAM;
            }
            if (got < 0 || info.synthesis_headerin(comment, packet) < 0) {
                return ERROR_BAD_HEADER;
            }
        }
        feed.start(new DecodeStreamInfo(info.rate, info.channels));

        DspState dsp = new DspState();
        dsp.synthesis_init(info);
        Block block = new Block(dsp);
        int channels = info.channels;
        float[][][] pcmOut = new float[1][][];
        int[] offsets = new int[channels];
        short[] out = new short[CHUNK * channels];
        long framesDone = 0;
        long framesTotal = Long.MAX_VALUE;  // the last packet's granule position is the length
        int got;
        while ((got = nextPacket(packet)) != 0) {
            if (got < 0) {
                continue;  // a hole in the data: skip to the next packet
            }
            if (packet.e_o_s != 0 && packet.granulepos >= 0) {
                framesTotal = packet.granulepos;
            }
            if (block.synthesis(packet) == 0) {
                dsp.synthesis_blockin(block);
            }
            int frames;
            while ((frames = dsp.synthesis_pcmout(pcmOut, offsets)) > 0) {
                frames = Math.min(frames, CHUNK);
                int keep = (int) Math.max(0, Math.min(frames, framesTotal - framesDone));
                framesDone += keep;
                float[][] pcm = pcmOut[0];
                int k = 0;
                for (int f = 0; f < keep; f++) {
                    for (int c = 0; c < channels; c++) {
                        int v = Math.round(pcm[c][offsets[c] + f] * 32767f);
                        out[k++] = (short) Math.max(-32768, Math.min(32767, v));
                    }
                }
                if (k > 0) {
                    feed.writePCMData(out, k);
                }
                dsp.synthesis_read(frames);
            }
        }
        return SUCCESS;
    }

    /** 1: a packet, -1: a hole before the next packet, 0: the feed has no more data. */
    private int nextPacket(Packet packet) {
        while (true) {
            if (streamOpen) {
                int r = stream.packetout(packet);
                if (r != 0) {
                    return r;
                }
            }
            if (!nextPage()) {
                return 0;
            }
            if (!streamOpen) {
                stream.init(page.serialno());
                streamOpen = true;
            }
            stream.pagein(page);
        }
    }

    private boolean nextPage() {
        while (sync.pageout(page) != 1) {
            if (ended) {
                return false;
            }
            int n = feed.readVorbisData(readBuffer, CHUNK);
            if (n <= 0) {
                ended = true;
                continue;  // take the pages still buffered
            }
            int at = sync.buffer(n);
            System.arraycopy(readBuffer, 0, sync.data, at, n);
            sync.wrote(n);
        }
        return true;
    }
}
