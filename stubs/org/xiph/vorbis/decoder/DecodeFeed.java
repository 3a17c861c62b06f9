// Stand-in for the Vorbis decoder binding's feed interface (not served): the decoder reads the
// compressed stream and hands decoded PCM back through it.
package org.xiph.vorbis.decoder;

public interface DecodeFeed {
    /** Fills buffer with up to amountRequested bytes; returns the count, 0 at the end. */
    int readVorbisData(byte[] buffer, int amountRequested);

    /** Receives size interleaved 16-bit samples from pcm. */
    void writePCMData(short[] pcm, int size);

    /** Called once the headers are read, before any PCM. */
    void start(DecodeStreamInfo info);

    /** Called when decoding is over. */
    void stop();

    /** Called before the headers are read. */
    void startReadingHeader();
}
