// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk;

import java.util.ArrayList;

/**
 * An image, sent from a local file. Once sent it has its stored versions (original, thumbnail,
 * large); in the stand-in all three are the sent file itself, as a file:// url.
 */
public class TIMImageElem extends TIMElem {
    private String path;
    private final ArrayList<TIMImage> imageList = new ArrayList<>();

    public TIMImageElem() {
        super(TIMElemType.Image);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** Empty until the message is sent. */
    public ArrayList<TIMImage> getImageList() {
        return imageList;
    }
}
