package Dashboard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Runs once more the tests that failed in the run before it. It gets the arguments that
 * executionCommand got.
 */
public class retryFailedtestCases {

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args[0].equals("-javaSelenium") || args[0].equals("-javaAppium")) {
            String tags = failedJavaTags(getReport.findLatestSparkReport());
            if (tags.isEmpty())
                System.out.println("No failed test cases to retry.");
            else {
                System.out.println("Retrying failed test cases: " + tags);
                executionCommand.executeJavaCommandLine(tags);
            }
        } else if (args[0].equals("-pythonSelenium") || args[0].equals("-pythonAppium")) {
            String currentDir = System.getProperty("user.dir");
            String tags = failedPythonTags(currentDir);
            if (tags.isEmpty())
                System.out.println("No failed test cases to retry.");
            else {
                System.out.println("Retrying failed test cases: " + tags);
                executionCommand.executePythonCommandLine(currentDir, tags);
            }
        }
    }

    /**
     * The testcase ids of the failed rows of the Spark report, as one Cucumber tag expression, or
     * "" when none failed or there is no report.
     */
    static String failedJavaTags(String sparkHtmlPath) throws IOException {
        if (sparkHtmlPath == null)
            return "";
        mongoServer.doc = Jsoup.parse(new File(sparkHtmlPath), "UTF-8");
        List<org.bson.Document> testResults = new ArrayList<>();
        mongoServer.resultdetails(testResults, null);
        Set<String> tags = new LinkedHashSet<>();
        for (org.bson.Document testResult : testResults) {
            if (testResult.getString("status").equals("Fail"))
                tags.add(testResult.getString("testcase_id"));
        }
        return String.join(" or ", tags);
    }

    /**
     * The first tag of each failed or broken scenario in the Allure results under currentDir/temp,
     * as a behave tag list, or "" when none failed.
     */
    static String failedPythonTags(String currentDir) throws IOException {
        Path resultsFolder = Paths.get(currentDir, "temp");
        Set<String> tags = new LinkedHashSet<>();
        if (!Files.isDirectory(resultsFolder))
            return "";
        try (Stream<Path> files = Files.list(resultsFolder)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith("-result.json")).sorted()::iterator) {
                JSONObject result = new JSONObject(Files.readString(file));
                String status = result.optString("status");
                if (!status.equals("failed") && !status.equals("broken"))
                    continue;
                JSONArray labels = result.optJSONArray("labels");
                for (int i = 0; labels != null && i < labels.length(); i++) {
                    JSONObject label = labels.getJSONObject(i);
                    if (label.optString("name").equals("tag")) {
                        tags.add("@" + label.getString("value"));
                        break;
                    }
                }
            }
        }
        return String.join(",", tags);
    }
}
