package com.baidu.lifenote.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecorder {
	private AudioRecord record;

	private int bufferSize = 0;
	private int frameSamples = 0;

	private byte[] buffer = null;
	private RecordDataListener listener;
	private boolean recording;

	private int level = 0;

	public AudioRecorder(int sampleRate, int frameDuration, int channels) {
		// Samples in 100 ms of audio, e.g. 16000 Hz gives 1600.
		frameSamples = sampleRate * 100 / 1000;

		this.bufferSize = 300*frameSamples * frameDuration * channels / 8;

		int channelConfig;
		if (channels == 2) {
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO; // 立体声
		}
		else {
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		}
		
		
		int audioFormat;
		// frameDuration is read as bits per sample: 16 selects 16-bit PCM, any other value 8-bit.
		if (frameDuration == 16) {
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		}
		else {
			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		}

		int minBufferSize=AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);		
		
		if(bufferSize < minBufferSize)
			bufferSize = minBufferSize;
		
		bufferSize = 50 * 1024;
		
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);

		// Throws when AudioRecord did not reach STATE_INITIALIZED.
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			record = null;
			throw new IllegalStateException("AudioRecord init fail");
		}

		// Each readFrame reads at most 1024 bytes into this one reused array.
		buffer = new byte[1024];
	}

	public void setListener(RecordDataListener listener) {
		this.listener = listener;
	}

	/**
	 * Blocking read of one chunk. Error codes or an empty read throw IllegalStateException;
	 * otherwise the listener gets the buffer, offset 0 and the bytes read.
	 */
	public void readFrame() {
		if (record == null)
			return ;

		int readLen = record.read(buffer, 0, buffer.length);
		int sum = 0;
		for (int i = 0; i < buffer.length; i++) {
			sum += buffer[i] * buffer[i];
		}

		sum = (int) ((float) sum / readLen);

		level = Math.abs(sum / 10000) / 2;

		
		String errMsg = null;
		
		if (readLen == AudioRecord.ERROR_INVALID_OPERATION) {
			errMsg = "read() returned AudioRecord.ERROR_INVALID_OPERATION";
        } else if (readLen == AudioRecord.ERROR_BAD_VALUE) {
        	errMsg = "read() returned AudioRecord.ERROR_BAD_VALUE";
        } else if (readLen <= 0) {
        	errMsg = "read() returned invalid data";
        }
		
		if (errMsg != null) {
			throw new IllegalStateException(errMsg);
		}

		if (listener != null)
			listener.onRecordData(buffer, 0, readLen);
	}

	public void start() {
		if (!recording) {
			record.startRecording();
			recording = true;
		}
	}

	private void stopRecording() {
		if (recording) {
			recording = false;
			record.stop();
		}
	}

	/**
	 * Stops first, so an instance still recording is released too; a second call does nothing
	 * because record is then null.
	 */
	public void release() {
		stopRecording();

		if (!recording) {
			if (record != null) {
				record.release();
				record = null;
			}
		}
	}
}
