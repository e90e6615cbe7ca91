package co.touchlab.ir.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Handles the creation of zip files from a directory.
 */
public class ZipUtils
{
    private static class ZipPart
    {
        String name;
        InputStream is;

        private ZipPart(String name, InputStream is)
        {
            this.is = is;
            this.name = name;
        }

        public InputStream getIs()
        {
            return is;
        }

        public String getName()
        {
            return name;
        }


    }

    /**
     * Each part becomes one entry in list order. Its stream is closed after copying, and the zip
     * stream is closed after the last entry, or on a failure.
     */
    private static void createZipFile(List<ZipPart> zipParts, File outFile) throws IOException
    {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFile));
        try
        {
            for (ZipPart part : zipParts)
            {
                ZipEntry ze = new ZipEntry(part.getName());
                out.putNextEntry(ze);
                // copy flushes but does not close, so the entry can still be closed and the zip stream
                // reused.
                IOUtils.copy(part.getIs(), out);
                out.closeEntry();
                part.getIs().close();
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * dir must be an existing directory, because listFiles returns null otherwise. Only top-level
     * files are zipped, subdirectories are skipped, and every input stream is opened before writing
     * starts. Every stream opened is closed, even when opening or writing fails.
     */
    public static void createZipFileFromDirectory(File dir, File zip) throws IOException
    {
        File[] files = dir.listFiles();
        List<ZipPart> parts = new ArrayList<ZipPart>(files.length);

        try
        {
            for (File f : files)
                if (f.isFile())
                    parts.add(new ZipPart(f.getName(), new FileInputStream(f)));

            ZipUtils.createZipFile(parts, zip);
        }
        finally
        {
            for (ZipPart part : parts)
                part.getIs().close();
        }
    }
}
