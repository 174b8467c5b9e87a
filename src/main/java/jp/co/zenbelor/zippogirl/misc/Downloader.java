/*
 * Reads a response whose first 7 bytes are an answer. read strips those bytes, records whether
 * they equal ANSWER_OK, then returns payload bytes, or gathers them into the error text when the
 * answer was anything else. Call open, then read until it returns a negative count, then close.
 * isSucceeded and getError reflect what read has seen so far.
 */
package jp.co.zenbelor.zippogirl.misc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {
	private static final String 			ANSWER_OK = "TKM_OK:";
	private static final int 				ANSWER_LENGTH = 7;
	private static final int 				ANSWER_WAIT = 50;
	
    private BufferedInputStream 			mInputStream;
    /**
     * -1 until the answer has been read, then 1 for the success answer or 0 for any other.
     */
    private int 							mStatus = -1;
    private String 							mError;

    public boolean isSucceeded() {
    	return (mStatus == 1);
    }
    
    public String getError() {
    	return mError;
    }
    
    public void open(String urlString) throws MalformedURLException, IOException {
    	URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        InputStream is = connection.getInputStream();
        this.mInputStream = new BufferedInputStream(is, 8192);
        
        this.mStatus = -1;
        this.mError = "";
    }
    
    public int read(byte[] buffer) throws IOException {
    	int 		readBytes = 0;

        // Until the answer is known, reading waits for at least 7 buffered bytes so the first read
        // holds the whole answer; until then read returns 0, which callers skip.
        if (mStatus >= 0 || mInputStream.available() >= Downloader.ANSWER_LENGTH) {
        	if (buffer != null) {
            	readBytes = mInputStream.read(buffer);
            	if (readBytes > 0) {
                	if (mStatus < 0) {
                    	String 		answer = new String(buffer, 0, Downloader.ANSWER_LENGTH);
                    	if (answer.equals(Downloader.ANSWER_OK)) {
                    		mStatus = 1;
                    	} else {
                    		mStatus = 0;
                    	}

                    	// Shifts the rest of the chunk left over the answer: a first read of 100
                    	// bytes returns 93, with the payload starting at index 0.
                    	for (int i = 0 ; i < readBytes - Downloader.ANSWER_LENGTH ; i += 1) {
                    		buffer[i] = buffer[i + Downloader.ANSWER_LENGTH];
                    	}
                    	
                    	readBytes -= Downloader.ANSWER_LENGTH;
                	}
                	
                	if ((readBytes > 0) && (mStatus == 0)) {
                		mError += new String(buffer, 0, readBytes);
                	}
            	}
        	}
        } else {
        	// The answer has not fully arrived: a short wait keeps callers that poll for it
        	// from spinning, while they still see their cancel flags.
        	try {
        		Thread.sleep(Downloader.ANSWER_WAIT);
        	} catch (InterruptedException e) {
        	}
        }

        return readBytes;
    }
    
    public void close() throws IOException {
    	mInputStream.close();
    }
}
