/*
 * Holds the part name, file name, media type and bytes of one file part; the constructor stores
 * each argument as given.
 */
package com.syrinex.commonlib.core.net.model;

/**
 * One file part of a multipart request.
 */
public class ApiMultiPart {

    public String name;
    public String fileName;
    public String mediaType;
    public byte[] fileData;

    public ApiMultiPart(String name, String fileName, String mediaType, byte[] fileData) {
        this.name = name;
        this.fileName = fileName;
        this.mediaType = mediaType;
        this.fileData = fileData;
    }
}
