/*
 * BroadcastEvent subtype holding one manifest URL string, set in the constructor and read through
 * getUrl.
 */
package io.lanbevio.sdk.event;

public class HlsManifestUploadedEvent extends BroadcastEvent {
    private String mUrl;

    public HlsManifestUploadedEvent(String manifesturl){
        this.mUrl = manifesturl;
    }

    public String getUrl(){
        return mUrl;
    }
}
