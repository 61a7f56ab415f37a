/*
 * Copies the compiled classes out of Android library archives into plain class directories. main
 * walks argument pairs of archive directory and output directory, opens each .aar found as a zip,
 * and streams its classes.jar or libs jars to unjar, which writes all other entries except
 * META-INF and directories into the output tree, replacing files already there.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run by Maven (exec-maven-plugin) with the JDK's single-file source launcher:
 *   java tools/UnpackAarClasses.java AAR_DIR OUT_DIR [AAR_DIR OUT_DIR ...]
 * For every *.aar in AAR_DIR, unpacks the classes of its classes.jar (and of any libs/*.jar) into OUT_DIR.
 */
public class UnpackAarClasses {
    public static void main(String[] args) throws IOException {
        // Steps by two, so an odd last argument has no output directory and is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            Path aarDir = Paths.get(args[i]);
            // Made absolute and normalized so the startsWith check in unjar compares like paths.
            Path out = Paths.get(args[i + 1]).toAbsolutePath().normalize();
            Files.createDirectories(out);
            // A missing archive directory is skipped, though its output directory was already
            // created.
            if (!Files.isDirectory(aarDir)) continue;
            try (DirectoryStream<Path> aars = Files.newDirectoryStream(aarDir, "*.aar")) {
                for (Path aar : aars) {
                    try (ZipFile zip = new ZipFile(aar.toFile())) {
                        for (ZipEntry e : Collections.list(zip.entries())) {
                            String n = e.getName();
                            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                                try (InputStream in = zip.getInputStream(e)) {
                                    unjar(in, out);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void unjar(InputStream jar, Path out) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path f = out.resolve(e.getName()).normalize();
            // Rejects names such as ../x that normalize outside out, before anything is written.
            if (!f.startsWith(out)) throw new IOException("bad entry " + e.getName());
            Files.createDirectories(f.getParent());
            // Copies just the current entry, since the zip stream ends its data at the entry's
            // end.
            Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
