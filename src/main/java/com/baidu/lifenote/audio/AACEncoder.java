package com.baidu.lifenote.audio;

/**
 * The static block loads the aac-encoder native library the first time this class is used.
 */
public class AACEncoder {

	static{
		System.loadLibrary("aac-encoder");
	}
	public static native void init(int sampleRate, int channelCount, int bitRate, int  sampleBits);
	public static native void uninit();
	public static native byte[] encode(byte[] data);
	
}
