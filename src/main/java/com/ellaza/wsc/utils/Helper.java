package com.ellaza.wsc.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public final class Helper{

    private Helper(){
    }

    /**
     * Reads the stream to its end and decodes it; the caller closes the stream. A read failure is
     * rethrown unchecked, as Request's callers expect.
     */
    public static String readAsString(InputStream inStream, Charset charset){
        try{
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are gathered before decoding, so a multi-byte character split across two reads
            // still decodes whole.
            byte[] buffer = new byte[8192];
            int n;
            while((n = inStream.read(buffer)) != -1){
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), charset);
        }catch(IOException e){
            // Unchecked so callers need no throws clause; the IOException stays as the cause.
            throw new RuntimeException(e);
        }
    }
}
