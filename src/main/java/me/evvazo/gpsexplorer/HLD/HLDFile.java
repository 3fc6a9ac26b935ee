/*
 * Holds one file entry's fields and derives its list icon from the filename suffix and its
 * downloadability from the size.
 */
package me.evvazo.gpsexplorer.HLD;

import java.util.Date;

import me.evvazo.gpsexplorer.R;

public class HLDFile {
    int deviceID;
    int fileID;
    String filename;
    int filesize;
    String service;
    Date writetime;
    Date readtime;
    int mode;

    /**
     * Matches suffixes case-sensitively without needing a dot, so "photo.JPG" gets the generic
     * icon; filename must be non-null.
     */
    int iconImage(){

        if(filename.endsWith("txt")||filename.endsWith("log"))
            return R.drawable.hld_file;
        if(filename.endsWith("png")||filename.endsWith("jpg")||filename.endsWith("jpeg")||filename.endsWith("gif")||filename.endsWith("bmp"))
            return R.drawable.hld_image_file;
        if(filename.endsWith("mp3")||filename.endsWith("wav")||filename.endsWith("wma")||filename.endsWith("m4a"))
            return R.drawable.hld_audio_file;
        if(filename.endsWith("pdf"))
            return R.drawable.hld_pdf_file;
        return R.drawable.hld_file;

    }

    boolean isDownloadable(){
        // Only a positive size counts, so a size of zero is not downloadable.
        return filesize>0;
    }
}
