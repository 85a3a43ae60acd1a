/*
 * Describes one queued slice of audio bytes, starting at offset and running for length bytes, plus
 * a flag that the encoder thread passes on to encodeForAAC.
 */
package com.baidu.lifenote.service;

class AudioChunk {
    final VoiceService service;
    int flag;
    byte[] data;
    int offset;
    int length;

    public AudioChunk(VoiceService service, byte[] data, int offset,
                      int length, int flag) {
        this.service = service;
        this.data = data;
        this.flag = flag;
        this.offset = offset;
        this.length = length;
    }
}
