/*
 * Parses an XML response stream with SAX, passing events to a caller-supplied handler and
 * returning that handler's result. One namespace-aware factory is built once in the static block,
 * and each call takes a fresh parser from it. In debug builds the stream is first copied to a
 * cache file and parsed from that copy, so the raw response can be logged afterwards and then
 * deleted. A failure before the result is read is logged, and the method returns null.
 */
package com.mirivio.android.providers.responsehandlers;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ResponseReader<T> {
    private static final String LOG_TAG = ResponseReader.class.getSimpleName();
    
    static final SAXParserFactory SPF;
    static {
        SPF = SAXParserFactory.newInstance();
        SPF.setNamespaceAware(true);
        // External entities and external DTDs are not loaded; if the platform parser rejects a
        // feature, disableFeature only logs it and the parser keeps its default.
        disableFeature(SPF, "http://xml.org/sax/features/external-general-entities");
        disableFeature(SPF, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(SPF, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
    }

    private static void disableFeature(SAXParserFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Parser feature not supported: " + feature, e);
        }
    }

    public T handleResponse(IResponseHandler<T> responseHandler, InputStream is) {
        T result = null;
        File tempFile = null;
        StringBuilder errors = null;
        try {
            XMLReader xr;
            try {
                SAXParser sp = SPF.newSAXParser();
                xr = sp.getXMLReader();
            } catch (Exception e) {
                // The outer catch below handles this too, so the method logs it and returns null
                // instead of throwing.
                throw new RuntimeException("Unable to process server requests: XmlParser failed on instantiation.");
            }

            xr.setContentHandler(responseHandler);

            if(Application.IS_DEBUG){
                // debugSaveResponse drains and closes the original stream, so parsing must read
                // the file copy; if the file could not be created, the original stream is parsed.
                tempFile = debugSaveResponse(is);
                if(tempFile != null){
                    is = new FileInputStream(tempFile);
                }
            }

            InputSource source = new InputSource(is);
            long start = System.currentTimeMillis();
            xr.parse(source);
            Log.d("END PARSE SAX", String.valueOf(System.currentTimeMillis() - start));

            result = responseHandler.getResult();

            // The copy is kept for logging only when the response failed, or when show-responses
            // or saved logs are on. Otherwise the copy is deleted here and the reference cleared,
            // which skips the log step below.
            if(responseHandler.getSuccess() && !SettingsProvider.BooleanPrefs.SETTINGS_SHOW_RESPONSES.get() && !Log.shouldSaveLogs()){
                if(tempFile != null){
                    tempFile.delete();
                }
                tempFile = null;
            }
            if(!responseHandler.getSuccess()){
                List<ResponseError> responseErrors = responseHandler.getErrors().getResponseErrors();
                // For example, codes 12 and 40 produce "Errors in the response: 12 40 ". The text
                // is logged only after the stream is closed.
                errors = new StringBuilder("Errors in the response: ");
                for(ResponseError error : responseErrors){
                    errors.append(error.getErrorCode()).append(" ");
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "FAILED Parsing response", e);
        } finally{
            // This closes whichever stream was parsed, the file copy or the caller's own stream,
            // so callers must not expect their stream to stay open.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Could not close input stream.", e);
                }
            }
        }

        // This is also reached after a parse failure, so a saved failing response is still logged
        // and removed.
        if(tempFile != null && tempFile.canRead()){
            debugLogResponse(tempFile);
            tempFile.delete();
        }

        if(errors != null){
            Log.e(LOG_TAG, errors.toString());
        }

        return result;
    }

    /**
     * Copies the stream into a uniquely named cache file and closes the stream. If the file cannot
     * be created, it returns null and leaves the stream unread.
     */
    public File debugSaveResponse(InputStream is) {
        UUID fileTag = UUID.randomUUID();
        File tempFile = null;
        try {
            tempFile = File.createTempFile(fileTag.toString(), null, Application.getContext().getCacheDir());
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not save response to a temporary file.");
        }
        if (tempFile != null && tempFile.canWrite()) {
            FileUtil.INSTANCE.saveStream(is, tempFile);
            try {
                is.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "", e);
            }
        }
        return tempFile;
    }

    public void debugLogResponse(File file) {
        FileUtil.INSTANCE.logFile(LOG_TAG, file);
    }


}
