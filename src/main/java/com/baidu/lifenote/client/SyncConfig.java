/*
 * Collects account, storage and filter settings through setters and turns them into a StorageDesc
 * on demand. buildStorageDesc parses descJson first, then overwrites the description's fields with
 * the values held here, passing null for any setting never set. The setters can be called in any
 * order, but only values set before buildStorageDesc reach its result.
 */
package com.baidu.lifenote.client;

import com.baidu.bsfs.StorageDesc;

import java.util.HashMap;
import java.util.Map;

public class SyncConfig {

    private String   uid;

    private String   bduss;

    private String   localStorage;

    private String   remoteStorage;

    private Map      httpHeaders;

    private String   descJson;

    private String[] include;

    private String[] except;
    
    private String deviceId;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setBduss(String stoken) {
        this.bduss = stoken;
    }

    public void setLocalStorage(String localStorage) {
        this.localStorage = localStorage;
    }

    public void setRemoteStorage(String remoteStorage) {
        this.remoteStorage = remoteStorage;
    }

    public void setDescJson(String descJson) {
        this.descJson = descJson;
    }
    
    public void setDeviceId(String deviceId){
        this.deviceId = deviceId;
    }

    /**
     * Headers are added one at a time: a null name or value is ignored, the map is created on
     * first use, and a repeated name replaces the earlier value.
     */
    public void putHttpHeader(String name, String value) {

        if (name != null && value != null) {

            if (httpHeaders == null) {
                httpHeaders = new HashMap();
            }
            
            httpHeaders.put(name, value);
        }
    }
    
    public void setInclude(String[] include) {
        this.include = include;
    }
    
    public void setExcept(String[] except) {
        this.except = except;
    }

    public StorageDesc buildStorageDesc() {
        try {
            // Parsing comes first, so a descJson that fails to parse stops the build before any
            // field is applied; the catch below rethrows that failure unchecked.
            StorageDesc storageDesc = StorageDesc.createFromJson(descJson);

            storageDesc.setLocalStorage(localStorage);

            storageDesc.setRemoteStorage(remoteStorage);

            storageDesc.setUID(uid);
            
            storageDesc.setBDUSS(bduss);
            
            storageDesc.setInclude(include);
            
            storageDesc.setExcept(except);
            
            storageDesc.setDeviceID(deviceId);

            // Stays null when putHttpHeader never stored a header.
            storageDesc.setHttpHeaders(httpHeaders);

            return storageDesc;
        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
