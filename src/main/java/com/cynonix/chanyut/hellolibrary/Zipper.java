package com.cynonix.chanyut.hellolibrary;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zipper {

    static int BUFFER_SIZE = 512;
    static String TAG = "unity";

    public static void zip(String zipFileName, String[] files) throws IOException {

        // Determine appropriate root directory
        int rootInd = 10000;
        // rootInd ends as the fewest "/"-separated parts of any path, or as one more than the parts
        // that a path shares with the first one, and the decrement drops that last part. For
        // "/a/b/x.txt" and "/a/c.txt" (3 parts) it becomes 2, giving rootDir "/a/" and entries
        // "b/x.txt" and "c.txt"; "/a/b/x.txt" and "/a/c/x.txt" give "b/x.txt" and "c/x.txt".
        String[] first = files[0].split("/");
        for (int i = 0; i < files.length; i++) {
            String[] comp = files[i].split("/");
            if (comp.length < rootInd)
                rootInd = comp.length;
            for (int j = 0; j < rootInd; j++) {
                if (!comp[j].equals(first[j]))
                    rootInd = j + 1;
            }
        }
        // A path made only of slashes splits to no parts at all.
        if (rootInd == 0)
            throw new IOException("invalid path");
        rootInd--;

        String rootDir = "";
        // Every path shares these parts of files[0], so each is cut by the prefix's length.
        for (int i = 0; i < rootInd; i++) {
            rootDir += first[i] + "/";
        }

        Log.i(TAG, "root directory: " + rootDir);
        // Create Zip names
        String[] zipNames = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            Log.i(TAG, "zipping file: " + files[i]);
            String zipName = files[i].substring(rootDir.length());
            Log.i(TAG, "to zip entry: " + zipName);
            zipNames[i] = zipName;
        }

        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
        try {
            byte data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try{
                    Log.i(TAG, "create zipEntry with name: " + zipNames[i]);

                    ZipEntry entry = new ZipEntry(zipNames[i]);
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Each source file is closed even when a read or write fails.
                    origin.close();
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Every failure, a missing zip file included, is logged and thrown on to the caller.
     */
    public static void unzip(String zipFileName, String destPath) throws IOException {

        try {
            byte[] buffer = new byte[BUFFER_SIZE];

            //create target location folder if not exist
            if (!destPath.endsWith("/")) {
                // The trailing slash lets entry names be appended directly.
                destPath = destPath + "/";
            }
            File f = new File(destPath);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            String canonicalDestPath = f.getCanonicalPath();

            //get the zip file content
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileName), BUFFER_SIZE));
            try {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    //create dir if required while unzipping
                    String path = destPath + ze.getName();
                    File unzipFile = new File(path);

                    // entries must stay inside the target location
                    if (!unzipFile.getCanonicalPath().startsWith(canonicalDestPath + File.separator)) {
                        Log.w(TAG, "skipping zip entry outside target location: " + ze.getName());
                        continue;
                    }

                    if (ze.isDirectory()) {
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }

                    } else {
                        File parentDir = unzipFile.getParentFile();
                        if (parentDir != null && !parentDir.isDirectory()) {
                            parentDir.mkdirs();
                        }

                        // false truncates any existing file of the same name.
                        FileOutputStream out = new FileOutputStream(unzipFile, false);
                        BufferedOutputStream fout = new BufferedOutputStream(out, BUFFER_SIZE);

                        try {
                            int n;
                            while ((n = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
                                fout.write(buffer, 0, n);
                            }
                            zin.closeEntry();
                        } finally {
                            fout.flush();
                            fout.close();
                        }
                    }
                }
            } finally {
                zin.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unzip exception", e);
            throw e;
        }
    }
}
