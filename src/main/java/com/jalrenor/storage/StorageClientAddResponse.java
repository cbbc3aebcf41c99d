package com.jalrenor.storage;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;

@Getter
@Builder
public class StorageClientAddResponse implements BinaryElement {
    private Map<String, String> headers;
    private String md5;
    private String sha1;
    private String sha2;
    private long length;

    /**
     * The client builds the response with its own mutable copy of the headers; a later value for
     * the same name replaces the earlier one.
     */
    public void addHeader(BinaryElementHeaders header, String value) {
        headers.put(header.getHeaderName(), value);
    }
}
