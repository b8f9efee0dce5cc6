/*
 * Base for loaders that upload a picture from a file path; subclasses call compressImage before
 * sending so filePath points at a smaller copy.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;

public abstract class BasePictureLoader extends BaseLoader {

    String filePath;

    public BasePictureLoader(Context context, String filePath) {
        super(context);
        this.filePath = filePath;
    }

    /**
     * On failure filePath is left unchanged, so the upload still proceeds with the original file.
     */
    protected void compressImage(){
        try {
            File filePhotoBefore = new File(filePath);
            File compressedImageFile = new Compressor(context).compressToFile(filePhotoBefore);
            this.filePath = compressedImageFile.getAbsolutePath();
        }catch(NullPointerException | IllegalArgumentException | IOException ex) {
            ex.printStackTrace();
        }
    }
}
