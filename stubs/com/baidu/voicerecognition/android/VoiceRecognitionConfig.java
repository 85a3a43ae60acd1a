/*
 * Stand-in for the outside speech-recognition library (com.baidu.voicerecognition.android),
 * written from this project's calls: the settings of one recognition. The client uses the sample
 * rate and the text; the server-side settings (input URL, parameters, language, NLU, resource
 * type) are kept but not sent anywhere, as the stand-in recognises no words.
 */
package com.baidu.voicerecognition.android;

public class VoiceRecognitionConfig {

    final int productId;

    String inputUrl;

    String param;

    int speechMode;

    String language;

    boolean nlu;

    boolean voicePower;

    int sampleRate = 16000;

    int resourceType;

    String text;

    public VoiceRecognitionConfig(int productId) {
        this.productId = productId;
    }

    public void setInputUrl(String inputUrl) {
        this.inputUrl = inputUrl;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setSpeechMode(int speechMode) {
        this.speechMode = speechMode;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void enableNLU() {
        this.nlu = true;
    }

    public void enableVoicePower(boolean enable) {
        this.voicePower = enable;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    /** Text to recognise instead of audio. */
    public void setText(String text) {
        this.text = text;
    }
}
