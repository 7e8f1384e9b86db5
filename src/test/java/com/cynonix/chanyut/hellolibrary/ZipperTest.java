/*
 * Tests Zipper's zip and unzip on files under a temporary folder: entry names relative to the
 * input files' common folder, the error for a path of only slashes, rebuilding folders on unzip,
 * skipping entries whose names lead out of the destination, and how a missing archive is reported.
 * Archives are read back with java.util.zip, so only the round trip depends on Zipper's own unzip.
 */
package com.cynonix.chanyut.hellolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipperTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Creates missing parent folders first, so nested sample paths can be written directly.
     */
    private File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Zips a/b/x.txt and a/c.txt; their common folder is a, so the entries are expected as b/x.txt
     * and c.txt.
     */
    private File zipSample() throws IOException {
        File root = mTemp.newFolder("a");
        File x = write(new File(root, "b/x.txt"), "deep");
        File c = write(new File(root, "c.txt"), "top");
        File zip = new File(mTemp.getRoot(), "out.zip");
        Zipper.zip(zip.getPath(), new String[] {x.getPath(), c.getPath()});
        return zip;
    }

    /**
     * Maps each entry name to its content decoded as UTF-8, read with ZipFile rather than Zipper.
     */
    private Map<String, String> entries(File file) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                zip.getInputStream(entry).transferTo(bytes);
                entries.put(entry.getName(), bytes.toString("UTF-8"));
            }
        }
        return entries;
    }

    @Test
    public void zipNamesEntriesRelativeToTheCommonFolder() throws IOException {
        Map<String, String> expected = new HashMap<>();
        expected.put("b/x.txt", "deep");
        expected.put("c.txt", "top");
        assertEquals(expected, entries(zipSample()));

        // Files at the same depth keep their own folders.
        File root = mTemp.newFolder("same");
        File b = write(new File(root, "b/x.txt"), "in b");
        File c = write(new File(root, "c/x.txt"), "in c");
        File zip = new File(mTemp.getRoot(), "same.zip");
        // Both files share the folder same, so each keeps its b or c subfolder and the two x.txt
        // entries stay distinct.
        Zipper.zip(zip.getPath(), new String[] {b.getPath(), c.getPath()});
        expected.clear();
        expected.put("b/x.txt", "in b");
        expected.put("c/x.txt", "in c");
        assertEquals(expected, entries(zip));
    }

    @Test
    public void zipOfOnlySlashesIsAnInvalidPath() {
        String zip = new File(mTemp.getRoot(), "bad.zip").getPath();
        // A path made only of slashes is refused with an IOException whose message is exactly
        // "invalid path".
        IOException e = assertThrows(IOException.class, () -> Zipper.zip(zip, new String[] {"///"}));
        assertEquals("invalid path", e.getMessage());
    }

    @Test
    public void unzipRebuildsFilesAndFolders() throws IOException {
        File dest = new File(mTemp.getRoot(), "dest");
        // Round trip: zips the sample, then unzips into a folder that does not exist yet.
        Zipper.unzip(zipSample().getPath(), dest.getPath());
        assertEquals("deep", read(new File(dest, "b/x.txt")));
        assertEquals("top", read(new File(dest, "c.txt")));
    }

    @Test
    public void unzipSkipsEntriesOutsideTheDestination() throws IOException {
        File zip = new File(mTemp.getRoot(), "evil.zip");
        // Built by hand because the first entry name climbs one level, which from dest would land
        // in the temporary root.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write(1);
            out.putNextEntry(new ZipEntry("inside.txt"));
            out.write(2);
        }
        File dest = new File(mTemp.getRoot(), "dest");
        Zipper.unzip(zip.getPath(), dest.getPath());
        // The escaping entry is not written next to dest, and the entry after it is still
        // extracted, so one skipped entry does not stop the rest.
        assertFalse(new File(mTemp.getRoot(), "outside.txt").exists());
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File(dest, "inside.txt").toPath()));
    }

    @Test
    public void unzipOfAMissingArchiveIsLoggedAndThrown() {
        File dest = new File(mTemp.getRoot(), "dest");
        String none = new File(mTemp.getRoot(), "none.zip").getPath();
        assertThrows(FileNotFoundException.class, () -> Zipper.unzip(none, dest.getPath()));
        // dest.list() returns null when dest is missing, so this also requires unzip to have
        // created dest before failing and to have left it empty.
        assertEquals(0, dest.list().length);
        // The failure is also logged under the tag unity, with a message starting Unzip exception.
        assertTrue(ShadowLog.getLogsForTag("unity").get(0).msg.startsWith("Unzip exception"));
    }
}
