// Stand-in for Xuggler's IMediaData (Xuggler is not served by any registry): media held in native
// FFmpeg memory, freed by delete.
package com.xuggle.xuggler;

public interface IMediaData {

    void delete();
}
