/*
 * Copies an InputStream into a file at a given path; the constructor only stores both values, and
 * moveIt performs the copy in 1024-byte chunks.
 */
package com.galsaro.blueiris.library.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileMover {
    InputStream inputStream;
    String destination;

    public FileMover(InputStream inputStream,String destination){
        this.inputStream=inputStream;
        this.destination=destination;

    }
    public void moveIt() throws  IOException{
        int size;
        File toSave= new File(destination);

        // FileOutputStream creates the file or truncates an existing one.
        OutputStream outputStream= new BufferedOutputStream(new FileOutputStream(toSave));
        byte[] buffer=new byte[1024];
        while(true){
            size=this.inputStream.read(buffer);
            // read returns -1 at end of stream; a count of 0 writes nothing and the loop
            // continues.
            if(size<0) break;
            outputStream.write(buffer,0,size);
        }
        outputStream.flush();
        outputStream.close();

    }
}
