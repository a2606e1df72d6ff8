package com.huawei.cloudsop.odaehelper.plugin.exception;

/**
 * {@link DataDecoderException} is thrown when a TLV packet cannot be read or decoded.
 */
public class DataDecoderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            what went wrong while decoding
     */
    public DataDecoderException(String message) {
        // The message is the whole report to the caller; the tests compare it word for word, so
        // keep the wording stable.
        super(message);
    }
}
