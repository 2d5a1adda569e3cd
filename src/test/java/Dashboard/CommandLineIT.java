/*
 * End-to-end tests that start the packaged jar as a child process in a scratch project, give it
 * stdin, and check its merged output and what it leaves behind: files it wrote, and the requests,
 * batches and uploads that a DashboardStub recorded. One stub is started before all tests and
 * stopped after them, so every test in the class shares its recorded lists. Tokens come from that
 * stub, so their baseUrl points the tool at it. Child processes get the stubs folder on
 * PYTHONPATH.
 */
package Dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.DashboardStub;

/** Each command as a user runs it: java -jar target/algoQAUtil.jar, in a scratch project under target/. */
class CommandLineIT {

    static DashboardStub dashboard;

    @BeforeAll
    static void startDashboard() throws IOException {
        // Port 0 lets the system pick a free port, and the stub builds its baseUrl from the port
        // it actually bound, so tokens still reach it.
        dashboard = new DashboardStub(0);
    }

    @AfterAll
    static void stopDashboard() {
        dashboard.stop();
    }

    static String run(Path dir, String input, String... args) throws Exception {
        return run(dir, Map.of(), input, args);
    }

    /** A run that hangs is killed, with what it started, and fails. */
    static String run(Path dir, Map<String, String> env, String input, String... args) throws Exception {
        // Uses the java binary of the JVM that runs the tests, so the jar runs on the same JDK
        // whatever PATH holds.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", Paths.get("target/algoQAUtil.jar").toAbsolutePath().toString()));
        command.addAll(List.of(args));
        ProcessBuilder processBuilder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        // This is set before env is applied, so a test's env map can override PYTHONPATH as well
        // as PATH.
        processBuilder.environment().put("PYTHONPATH", Paths.get("stubs").toAbsolutePath().toString());
        processBuilder.environment().putAll(env);
        // Output goes to a file in the scratch folder's parent instead of a pipe, so a child that
        // writes a lot cannot block while this thread only waits, and the log stays out of the
        // project directory.
        Path output = Files.createTempFile(dir.getParent(), "run", ".log");
        Process process = processBuilder.redirectOutput(output.toFile()).start();
        // Stdin is written in full and then closed, so the tool's prompts read the given answers
        // and then reach end of input.
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        boolean finished = process.waitFor(5, TimeUnit.MINUTES);
        // Descendants are killed before the process itself, whether or not the wait timed out, so
        // the children the tool started, such as mvn or node, end with the test.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        // The assertion comes after the kills, so a hung run fails without leaving processes
        // behind.
        assertTrue(finished, "the run hung");
        return Files.readString(output);
    }

    /**
     * Builds a scratch Java project whose src/test/java/ApplicationSettings.xml holds the given
     * token and AutoHealing True.
     */
    static Path javaProject(String name, String token) throws IOException {
        Path dir = ReportAndSettingsTest.scratch(name);
        Files.createDirectories(dir.resolve("src/test/java"));
        Files.writeString(dir.resolve("src/test/java/ApplicationSettings.xml"),
                "<ApplicationSettings><Token>" + token + "</Token><AutoHealing>True</AutoHealing></ApplicationSettings>");
        return dir;
    }

    @Test
    void usageAndHelp() throws Exception {
        Path dir = ReportAndSettingsTest.scratch("help");
        // With no arguments the usage line comes first, while --help starts with the tool's name
        // line.
        assertTrue(run(dir, "").startsWith("Usage: java -jar algoQAUtil.jar [options]"));
        assertTrue(run(dir, "", "-help").contains("-javaSelenium <testcase_tag(s)>"));
        assertTrue(run(dir, "", "--help").startsWith("algoQAUtil - A tool for dashboard."));
    }

    @Test
    void dashboardPostsTheLatestReportWithItsResults() throws Exception {
        Path dir = javaProject("dashboard", dashboard.token(7, 3, "qa"));
        Path report = Files.createDirectories(dir.resolve("output/SparkReport_1/Reports"));
        Files.copy(ReportAndSettingsTest.SPARK, report.resolve("spark.html"));
        // A .pdf beside spark.html is why is_pdf_file is expected to be true below.
        Files.writeString(report.resolve("ExtentPdf.pdf"), "%PDF");

        // An empty answer to the first prompt posts nothing, so the batch list stays empty.
        run(dir, "\n", "-dashboard");
        assertTrue(dashboard.batches.isEmpty());

        // The two stdin lines answer the two prompts and become batch_name Nightly and
        // testSuiteName Smoke.
        String output = run(dir, "Nightly\nSmoke\n", "-dashboard");
        assertTrue(output.contains("Data inserted into the dashboard successfully!"), output);
        assertEquals(1, dashboard.batches.size());
        JSONObject batch = dashboard.batches.get(0).getJSONArray("batch_executions").getJSONObject(0);
        // The fixture holds one passing, one failing and one skipped test, so the counts are 1, 1,
        // 1 of 3. From 10:00:00 to 13:01:30 is 3h 1m 30s.
        assertEquals("Nightly Smoke 7 3 qa 1 1 1 3 true 2026-12-16 10:00:00 2026-12-16 13:01:30 3h 1m 30s spark.html",
                String.join(" ", batch.getString("batch_name"), batch.getString("testSuiteName"),
                        "" + batch.getInt("user_id"), "" + batch.getInt("project_id"), batch.getString("user_name"),
                        "" + batch.getInt("total_pass"), "" + batch.getInt("total_fail"), "" + batch.getInt("total_skip"),
                        "" + batch.getInt("total_scenarios"), "" + batch.getBoolean("is_pdf_file"),
                        batch.getString("execution_start_time"), batch.getString("execution_end_time"),
                        batch.getString("elapse_time"), batch.getString("file_name")));
        JSONArray rows = batch.getJSONArray("execution_result");
        assertEquals(3, rows.length());
        // Row 1 is the failing test, and its comments hold the text of its failed step.
        JSONObject failed = rows.getJSONObject(1);
        assertEquals("@test02 Logout works Fail 10:00:40 10:01:30 Then the page shows \"Bye\"",
                String.join(" ", failed.getString("testcase_id"), failed.getString("scenario_outline"),
                        failed.getString("status"), failed.getString("start_time"), failed.getString("end_time"),
                        failed.getString("comments")));

        List<String> zipped = new ArrayList<>();
        // batch_report_url is the stub's /files/ URL for the uploaded zip, so reading it back
        // checks the bytes that were actually sent.
        try (InputStream in = new URL(batch.getString("batch_report_url")).openStream();
             ZipInputStream zip = new ZipInputStream(in)) {
            for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
                zipped.add(entry.getName());
        }
        // Entry names are relative to output/, so they start with the report folder. They are
        // sorted because the order of the walk is not fixed.
        assertEquals(List.of("SparkReport_1/Reports/ExtentPdf.pdf", "SparkReport_1/Reports/spark.html"),
                zipped.stream().sorted().toList());

        // A failed test without its failed step breaks the rows: nothing is posted, not a part of them.
        Files.writeString(report.resolve("spark.html"), Files.readString(ReportAndSettingsTest.SPARK).replace("step fail-bg", "step"));
        assertTrue(run(dir, "Nightly\nSmoke\n", "-dashboard").contains("Error : "));
        assertEquals(1, dashboard.batches.size());
    }

    @Test
    void uploadSendsEachFileAndNamesAMissingOne() throws Exception {
        Path dir = javaProject("upload", dashboard.token(7, 3, "qa"));
        Files.writeString(dir.resolve("a.feature"), "Feature: a");
        Files.writeString(dir.resolve("b.txt"), "b");

        // missing.txt sits between two real files, so the test shows that a bad path skips only
        // itself.
        String output = run(dir, "", "-upload", "a.feature,missing.txt,b.txt");
        assertTrue(output.contains("File not found: missing.txt"), output);
        assertTrue(output.contains("File uploaded successfully: b.txt"), output);
        // The stub keys each upload by its fileName query parameter, which is the bare file name.
        assertEquals("Feature: a", new String(dashboard.files.get("a.feature"), StandardCharsets.UTF_8));
        assertEquals("b", new String(dashboard.files.get("b.txt"), StandardCharsets.UTF_8));
    }

    @Test
    void javaRunAsksForAutoHealingAndRunsItWhenOnAndABadTokenEndsInHelp() throws Exception {
        Path dir = javaProject("javaselenium", dashboard.token(42, 3, "qa"));
        // A pom with packaging pom has no tests to run, so mvn test succeeds quickly and prints
        // BUILD SUCCESS.
        Files.writeString(dir.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId>"
                + "<artifactId>t</artifactId><version>1</version><packaging>pom</packaging></project>");
        Files.writeString(dir.resolve("autoheal.sh"), "echo healed > healed.txt");

        assertTrue(run(dir, "", "-javaSelenium", "@smoke").contains("BUILD SUCCESS"));
        // The tool asked the stub about user 42's capability, was answered 0, and did not heal.
        assertTrue(dashboard.requests.contains("GET /user/v2/aiCapabilityAutoHealing?userId=42"));
        assertFalse(Files.exists(dir.resolve("healed.txt")));

        // From here the stub answers 1 for user 42, so the same run also runs autoheal.sh.
        dashboard.turnOnAutoHealing(42);
        run(dir, "", "-javaSelenium", "@smoke");
        assertTrue(Files.exists(dir.resolve("healed.txt")));

        // macOS starts mvn without a shell ("OS X" takes that branch yet lets this JDK run), so no
        // quotes may reach it; a stand-in mvn on PATH records what it gets.
        Path mvn = Files.createDirectories(dir.resolve("bin")).resolve("mvn");
        Files.writeString(mvn, "#!/bin/sh\necho \"$@\" > mvn-args.txt\n");
        mvn.toFile().setExecutable(true);
        run(dir, Map.of("JDK_JAVA_OPTIONS", "\"-Dos.name=OS X\"", "PATH", mvn.getParent() + ":" + System.getenv("PATH")),
                "", "-javaSelenium", "@a,@b");
        // The comma list @a,@b reaches mvn as one Cucumber tag expression joined with "or", with
        // no quote characters.
        assertEquals("test -Dcucumber.filter.tags=@a or @b", Files.readString(dir.resolve("mvn-args.txt")).trim());

        Files.writeString(dir.resolve("src/test/java/ApplicationSettings.xml"),
                "<ApplicationSettings><Token>bad.token.value</Token></ApplicationSettings>");
        // A token whose signature cannot be verified makes the command end in the help text.
        assertTrue(run(dir, "", "-javaSelenium").contains("algoQAUtil - A tool for dashboard."));
    }

    @Test
    void pythonRetryRerunsOnlyTheFailedScenario() throws Exception {
        // dir is features/steps, and the feature file and settings go in its parent, where the
        // command runs.
        Path dir = Files.createDirectories(ReportAndSettingsTest.scratch("python").resolve("features/steps"));
        Files.writeString(dir.resolve("../checkout.feature"), "Feature: Checkout\n"
                + "  @pays\n  Scenario: pays\n    Given step \"pays\"\n"
                + "  @declines\n  Scenario: declines\n    Given step \"declines\"\n");
        // The step appends each scenario name to ran.txt and fails unless the name is pays, so
        // only declines fails.
        Files.writeString(dir.resolve("steps.py"), "from behave import given\n"
                + "@given('step \"{name}\"')\ndef step(context, name):\n"
                + "    open('ran.txt', 'a').write(name + '\\n')\n    assert name == 'pays'\n");
        Path features = dir.getParent();
        Files.writeString(features.resolve("ApplicationSettings.xml"),
                "<ApplicationSettings><AutoHealing>False</AutoHealing></ApplicationSettings>");

        String output = run(features, "", "-pythonSelenium", "retry");
        assertTrue(output.contains("Retrying failed test cases: @declines"), output);
        // Both scenarios run once, then only @declines runs again, which gives pays, declines,
        // declines.
        assertEquals(List.of("pays", "declines", "declines"), Files.readAllLines(features.resolve("ran.txt")));
    }

    @Test
    void playwrightRunsEachTagThenTheReport() throws Exception {
        Path dir = ReportAndSettingsTest.scratch("playwright");
        Files.writeString(dir.resolve("package.json"), "{\"scripts\":{\"test\":\"node record.js\"}}");
        // 1 << 20 is 1,048,576 bytes of stderr, more than a typical pipe buffer holds, so the run
        // hangs unless the tool keeps draining the child's output.
        Files.writeString(dir.resolve("record.js"), "process.stderr.write('x'.repeat(1 << 20));"
                + "require('fs').appendFileSync('ran.txt', 'test ' + process.argv.slice(2).join(' ') + '\\n')");
        Files.writeString(dir.resolve("report.js"), "require('fs').appendFileSync('ran.txt', 'report\\n')");

        run(dir, "", "-playwrightWeb", "a,b");
        // Each tag gets an @ prefix and its own test run, followed by a report run, in the order
        // given.
        assertEquals(List.of("test --tags @a", "report", "test --tags @b", "report"),
                Files.readAllLines(dir.resolve("ran.txt")));
    }
}
