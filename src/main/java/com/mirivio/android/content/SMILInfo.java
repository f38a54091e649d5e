package com.mirivio.android.content;

/**
 * One par of a media overlay: the text span it highlights and the audio clip read for it.
 */
public class SMILInfo {

    public String spanId;
    public String audioFilePath;
    public long clipBeginMillis;
    public long clipEndMillis;
}
