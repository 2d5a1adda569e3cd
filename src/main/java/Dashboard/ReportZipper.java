package Dashboard;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the Spark report folder for upload to the dashboard.
 */
public class ReportZipper {

    static boolean isPdfFilePresent = false;

    /**
     * Zips the SparkReport folder directly under output/ that holds sparkHtmlPath and returns the
     * zip's path. The zip goes to the temp directory, so that getReport, which picks the newest
     * output/SparkReport* entry, never takes it for a report folder. Sets isPdfFilePresent to
     * whether that folder holds a .pdf file.
     */
    public static String findLatestSparkReport(String sparkHtmlPath) {
        Path reportFolder = Paths.get(sparkHtmlPath).toAbsolutePath();
        while (reportFolder.getParent() != null
                && !reportFolder.getParent().getFileName().toString().equals("output")) {
            reportFolder = reportFolder.getParent();
        }
        File zipFile = new File(System.getProperty("java.io.tmpdir"), reportFolder.getFileName() + ".zip");

        try (Stream<Path> walk = Files.walk(reportFolder);
             ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()))) {
            List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            isPdfFilePresent = files.stream().anyMatch(p -> p.getFileName().toString().toLowerCase().endsWith(".pdf"));
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(reportFolder.getParent().relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("Report zipped: " + zipFile.getPath());
        return zipFile.getPath();
    }
}
