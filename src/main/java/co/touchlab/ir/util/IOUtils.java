package co.touchlab.ir.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Stream and file copy helpers.
 */
public class IOUtils
{
    /**
     * Each thread has its own 2048-byte buffer that is reused across copies, so concurrent copies
     * never share one.
     */
    static ThreadLocal<byte[]> bufferTL = new ThreadLocal<byte[]>();

    /**
     * Copy an input stream to a file
     *
     * @param input
     * @param output
     * @throws java.io.IOException
     */
    public static void copy(InputStream input, File output) throws IOException
    {
        // Creates or truncates output. The file stream is closed even if the copy fails, but input
        // is left open for the caller.
        FileOutputStream fos = new FileOutputStream(output);
        try
        {
            copy(input, fos);
        } finally
        {
            fos.close();
        }
    }

    /**
     * Copy an array of bytes to a file
     *
     * @param bytes
     * @param output
     * @throws IOException
     */
    public static void copy(byte[] bytes, File output) throws IOException
    {
        FileOutputStream os = new FileOutputStream(output);
        try
        {
            copy(new ByteArrayInputStream(bytes), os);
        } finally
        {
            os.close();
        }
    }

    /**
     * Load file into an array of bytes
     *
     * @param file
     * @return
     * @throws IOException
     */
    public static byte[] loadIntoByteArray(File file) throws IOException
    {
        FileInputStream infile = new FileInputStream(file);
        // The initial capacity is the file length, so the array usually does not need to grow.
        ByteArrayOutputStream outstream = new ByteArrayOutputStream((int) file.length());
        IOUtils.copy(infile, outstream);
        infile.close();
        outstream.flush();
        return outstream.toByteArray();
    }

    /**
     * Copy an input stream to an output stream, reusing a buffer
     *
     * @param input
     * @param output
     * @throws IOException
     */
    public static void copy(InputStream input, OutputStream output) throws IOException
    {
        // The buffer is allocated on this thread's first copy and reused afterwards.
        byte[] buffer = bufferTL.get();
        if (buffer == null)
        {
            buffer = new byte[2048];
            bufferTL.set(buffer);
        }

        int read;
        // Copies until end of stream. Output is flushed, but neither stream is closed.
        while ((read = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, read);
        }
        output.flush();
    }

    /**
     * Copy an input stream to an output stream one byte at a time
     *
     * @param input
     * @param output
     * @throws IOException
     */
    public static void copySlow(InputStream input, OutputStream output) throws IOException
    {
        // One read and one write per byte. Nothing is flushed or closed.
        int value;
        while ((value = input.read()) != -1)
        {
            output.write(value);
        }
    }

    /**
     * Loopless file copy
     *
     * @param source
     * @param destination
     * @throws IOException
     */
    public static void copy(File source, File destination) throws IOException
    {
        // Copies with one FileChannel.transferTo call, from position 0 for the source's size at
        // that moment.
        FileChannel inChannel = new FileInputStream(source).getChannel();
        try
        {
            FileChannel outChannel = new FileOutputStream(destination).getChannel();
            try
            {
                long insize = inChannel.size();
                inChannel.transferTo(0, insize, outChannel);
            }
            finally
            {
                outChannel.close();
            }
        }
        finally
        {
            inChannel.close();
        }
    }


}
