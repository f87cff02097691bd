package download;

/**
 * Gets one download's result, on the downloader's own thread.
 */
public interface PhotoCallback {

    /**
     * Called with the downloaded bytes, or with null when no bytes came.
     */
    void onResult(byte[] photoDataBytes);
}
