/*
 * One ad from a response. Parsing fills the descriptive fields; mimeType and imageBytes stay null
 * until AdSelector downloads the image.
 */
package com.calbevik.ad;

class AdItem
{
    public AdResponse response;
    public int index;
    public String contentMeta;
    public String contentMetaVersion;
    public String creativeType;
    public String imageUrl;
    public Object restriction;
    public String mimeType;
    public byte[] imageBytes;
}
