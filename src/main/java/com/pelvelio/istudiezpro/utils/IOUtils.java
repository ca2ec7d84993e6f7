/*
 * Reads an input stream to its end into a byte array.
 */
package com.pelvelio.istudiezpro.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils
{
    public static byte[] getBytesFromInputStream(InputStream is) throws IOException
    {
        // Only the output buffer is closed here; the caller keeps ownership of the input stream.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();)
        {
            byte[] buffer = new byte[0xFFFF];
    
            for (int len; (len = is.read(buffer)) != -1;)
            {
                os.write(buffer, 0, len);
            }
    
            os.flush();
    
            return os.toByteArray();
        }
        
    }
}
