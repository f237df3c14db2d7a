// Stand-in for Xuggler's IContainerFormat (Xuggler is not served by any registry): an input format
// left to FFmpeg's detection.
package com.xuggle.xuggler;

public class IContainerFormat {

    private IContainerFormat() {
    }

    public static IContainerFormat make() {
        return new IContainerFormat();
    }
}
