/*
 * Unit tests that call the Dashboard helpers directly on the fixture src/test/resources/spark.html
 * and on files written under target/scratch. scratch empties and recreates a named folder, so each
 * test starts from an empty directory, and CommandLineIT reuses scratch and SPARK for its
 * projects.
 */
package Dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;

/** Settings, status counts, the report zip and the tests a retry picks, in a scratch folder under target/. */
class ReportAndSettingsTest {

    static final Path SPARK = Paths.get("src/test/resources/spark.html");

    static Path scratch(String name) throws IOException {
        Path dir = Paths.get("target/scratch", name).toAbsolutePath();
        // Sorting paths in reverse puts children before their parents, so each directory is
        // already empty when it is deleted.
        if (Files.exists(dir))
            Files.walk(dir).sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
        return Files.createDirectories(dir);
    }

    @Test
    void readXmlGivesFirstElementTextNullWhenAbsentAndIOExceptionWhenMalformed() throws IOException {
        Path dir = scratch("readxml");
        Path settings = dir.resolve("ApplicationSettings.xml");
        // The padded Token checks trimming, and the two AutoHealing elements check that the first
        // one is returned.
        Files.writeString(settings, "<ApplicationSettings><Token> abc </Token><AutoHealing>True</AutoHealing>"
                + "<AutoHealing>False</AutoHealing></ApplicationSettings>");
        assertEquals("abc", readXML.readToken(settings.toString(), "Token"));
        assertEquals("True", readXML.readAutohealTag(settings.toString(), "AutoHealing"));
        assertNull(readXML.readToken(settings.toString(), "Missing"));

        // Truncated XML and a missing file must both surface as IOException.
        Files.writeString(settings, "<ApplicationSettings><Token>");
        assertThrows(IOException.class, () -> readXML.readToken(settings.toString(), "Token"));
        assertThrows(IOException.class, () -> readXML.readToken(dir.resolve("none.xml").toString(), "Token"));
    }

    @Test
    void statusCountsAreSetFromTheReportNotAddedUp() throws IOException {
        // Running twice and still getting 1, 1, 1 shows that each call resets the counts rather
        // than adding to them.
        for (int run = 0; run < 2; run++)
            statusDetails.getDetails(SPARK.toString(), Jsoup.parse(SPARK.toFile(), "UTF-8"));
        assertEquals(List.of(1, 1, 1), List.of(statusDetails.passcount, statusDetails.failcount, statusDetails.skipcount));
    }

    @Test
    void zipHoldsTheWholeReportFolderAndFlagsItsPdf() throws IOException {
        // The folder sits under output/ because the zipper climbs from spark.html until the parent
        // is named output.
        Path report = scratch("zipper").resolve("output/SparkReport_9/Reports");
        Files.createDirectories(report);
        Files.copy(SPARK, report.resolve("spark.html"));
        String sparkHtml = report.resolve("spark.html").toString();

        try (ZipFile zip = new ZipFile(ReportZipper.findLatestSparkReport(sparkHtml))) {
            List<String> names = new ArrayList<>();
            zip.stream().map(ZipEntry::getName).forEach(names::add);
            assertEquals(List.of("SparkReport_9/Reports/spark.html"), names);
        }
        assertFalse(ReportZipper.isPdfFilePresent);

        // Report.PDF is placed one level above spark.html and has an upper-case extension, which
        // checks that the whole report folder is searched and that names are lowercased.
        Files.writeString(report.getParent().resolve("Report.PDF"), "%PDF");
        ReportZipper.findLatestSparkReport(sparkHtml);
        assertTrue(ReportZipper.isPdfFilePresent);
    }

    @Test
    void javaRetryPicksTheFailedTestcaseIds() throws IOException {
        assertEquals("@test02", retryFailedtestCases.failedJavaTags(SPARK.toString()));
        Path passed = scratch("javaretry").resolve("spark.html");
        // Turning every Fail into Pass leaves no failed rows, so the tag expression is empty.
        Files.writeString(passed, Files.readString(SPARK).replace(">Fail<", ">Pass<"));
        assertEquals("", retryFailedtestCases.failedJavaTags(passed.toString()));
        assertEquals("", retryFailedtestCases.failedJavaTags(null));
    }

    @Test
    void pythonRetryPicksTheFirstTagOfFailedAndBrokenResults() throws IOException {
        Path dir = scratch("pythonretry");
        // With no temp folder yet, the result is empty.
        assertEquals("", retryFailedtestCases.failedPythonTags(dir.toString()));
        Path temp = Files.createDirectories(dir.resolve("temp"));
        // Each result carries a second tag label after the first, and only the first is expected
        // in the output.
        String result = "{\"status\":\"%s\",\"labels\":[{\"name\":\"feature\",\"value\":\"x\"},"
                + "{\"name\":\"tag\",\"value\":\"%s\"},{\"name\":\"tag\",\"value\":\"other\"}]}";
        Files.writeString(temp.resolve("1-result.json"), String.format(result, "passed", "ok"));
        Files.writeString(temp.resolve("2-result.json"), String.format(result, "failed", "bad"));
        Files.writeString(temp.resolve("3-result.json"), String.format(result, "broken", "broke"));
        // 4-container.json is failed but lacks the -result.json suffix, so it is ignored, and 1
        // passed is skipped, which leaves @bad,@broke in file name order.
        Files.writeString(temp.resolve("4-container.json"), String.format(result, "failed", "container"));
        assertEquals("@bad,@broke", retryFailedtestCases.failedPythonTags(dir.toString()));
    }
}
