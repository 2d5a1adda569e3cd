/*
 * Reads the newest Spark HTML test report with Jsoup and turns it into one batch-execution record
 * plus one record per test case, then posts them as JSON to the dashboard's addBatchExeAndResult
 * endpoint. main reads the batch and test-suite names from the console and calls createPayload.
 * createPayload finds and zips the report, runs batchdetails and then resultdetails, uploads the
 * zip and sends the result. The two parsers share state through static fields: batchdetails parses
 * the report into doc and sets the counts and batch name, and resultdetails reads that same doc,
 * so it must run second. Both parsers append to lists the caller owns and wrap any failure in a
 * RuntimeException.
 */
package Dashboard;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.crypto.SecretKey;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class mongoServer {

    /**
     * Copied from statusDetails after each parse; they fill the total_pass, total_fail and
     * total_skip fields, and their sum becomes total_scenarios.
     */
    static int passCount = 0;
    static int failCount = 0;
    static int skipCount = 0;
    /**
     * Set by batchdetails to the HTML path of the last report it parsed.
     */
    static String filepath = "";
    /**
     * When empty, batchdetails reads the batch name out of the report; main fills it from console
     * input first, so that reading is skipped on the main path.
     */
    static String batchName = "";
    static String testSuiteName = "";

    /**
     * Parsed report written by batchdetails and only read by resultdetails; if resultdetails runs
     * first, doc is null and the resulting exception is rethrown as a RuntimeException.
     */
    static Document doc;

    /**
     * Builds the single batch record: it parses the report, takes the three time badges, resolves
     * the batch name, reads the status counts and appends one document to batchExecutions.
     */
    public static void batchdetails(List<org.bson.Document> batchExecutions, UserToken userToken, String latestSparkReportFolder) {

        String sparkHtmlPath = Util.getSparkHtmlPath(latestSparkReportFolder);
        File sparkHtmlFile = new File(sparkHtmlPath);
        filepath = sparkHtmlPath;
        String fileName = sparkHtmlFile.getName();

        try {
            // Host name and address of the machine running the upload are stored with the batch
            // record.
            InetAddress localhost = InetAddress.getLocalHost();
            String machineName = localhost.getHostName();
            String IP = localhost.getHostAddress();

            doc = Jsoup.parse(sparkHtmlFile, "UTF-8");
            // The success badge holds the start time, the danger badge the end time and the
            // default badge the elapsed time.
            Element startTime = doc.selectFirst("div.info > span.badge.badge-success");
            Element endTime = doc.selectFirst("div.info > span.badge.badge-danger");
            Element totalTime = doc.selectFirst("div.info > span.badge.badge-default");

            // selectFirst returns null when a badge is missing. The resulting exception is printed
            // below and passed on to the caller, so nothing is posted.
            String startTimeContent = startTime.text();
            String endTimeContent = endTime.text();
            String totalTimeContent = totalTime.text();

            if (batchName.isEmpty()) {
                Element infoDiv = doc.selectFirst(".info");
                Element batchNameElement = infoDiv.select("h5.test-status").first();
                if (batchNameElement != null) {
                    String classes = batchNameElement.className();
                    if (classes.contains("text-pass") || classes.contains("text-fail")) {
                        String text = batchNameElement.text();
                        // Example: with the text "Smoke Automation Suite TestCases_Login", the
                        // part before "Automation" is "Smoke" and the part after "TestCases_" is
                        // "Login", so the batch name becomes "Smoke Login".
                        int automationIndex = text.indexOf("Automation");
                        int testCasesIndex = text.indexOf("TestCases_");

                        if (automationIndex != -1 && testCasesIndex != -1) {
                            String beforeAutomation = text.substring(0, automationIndex).trim();
                            String afterTestCases = text.substring(testCasesIndex + "TestCases_".length()).trim();
                            String formattedBatchName = beforeAutomation + " " + afterTestCases;
                            batchName = formattedBatchName.trim();
                        } else {
                            // Either marker missing gives this fixed text rather than an empty
                            // name.
                            batchName = "Batch_Name not found";
                        }
                    } else {
                        // Only a heading styled as pass or fail is used for the name; any other
                        // style gives the fixed fallback.
                        batchName = "Batch_Name not found";
                    }
                }
            }

            // getDetails fills static counters on statusDetails, which are read right after it
            // returns.
            statusDetails.getDetails(sparkHtmlPath, doc);
            passCount = statusDetails.passcount;
            failCount = statusDetails.failcount;
            skipCount = statusDetails.skipcount;

            int totalExecution = passCount + failCount + skipCount;
            // Reads the static flag on ReportZipper as it stands at this point.
            boolean isPdfPresent = ReportZipper.isPdfFilePresent;

            org.bson.Document batchExecutionData = createBatchEx(userToken.getUser_id(), userToken.getProject_id(),
                    userToken.getUser_name(),
                    startTimeContent, endTimeContent, totalTimeContent, totalExecution, passCount, failCount, skipCount,
                    IP, machineName, fileName, batchName, testSuiteName, isPdfPresent);

            batchExecutions.add(batchExecutionData);
            // removeIdField strips _id in place, so the documents in the caller's list are changed
            // directly.
            batchExecutions = removeIdField(batchExecutions);
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            System.out.println("<<<<<<>>>>>>>>>");
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static void resultdetails(List<org.bson.Document> testResults, UserToken userToken) {
        try {
            // Test IDs, scenario names, statuses, start and end times and tag lines are each taken
            // as a separate list in document order, and the loop below pairs them by position.
            Elements testCases = doc.select("div:containsOwn(@test)");
            Elements scenarioOutline = doc.select("div.card-title.outline-child .node");
            Elements status = doc.select("div.card-title.outline-child .node > .mr-2");
            Elements testStartTime = doc.select("div:containsOwn(Start Time)");
            Elements testEndTime = doc.select("div:containsOwn(End Time)");
            // Tag lines are found by their own text containing "[@".
            Elements tags = doc.select("div:containsOwn([@)");
            Elements failedSteps = doc.select(".step.fail-bg");

            List<String> testStartTimeContents = testStartTime.eachText();
            List<String> testEndTimeContents = testEndTime.eachText();
            List<String> tagsContents = tags.eachText();

            List<String> tcIDs = new ArrayList<>();
            for (Element tcElement : testCases) {
                String tcText = tcElement.text();
                int index = tcText.indexOf("@test");
                if (index != -1) {
                    // The last character of the element text is dropped: for example, "Tags
                    // @test12," yields "@test12".
                    String tcID = tcText.substring(index, tcText.length() - 1).trim();
                    tcIDs.add(tcID);
                }
            }

            List<String> scenarioContents = new ArrayList<>();
            for (Element scenarioElement : scenarioOutline) {
                String scenarioText = scenarioElement.ownText();
                scenarioContents.add(scenarioText);
            }

            List<String> statusContents = new ArrayList<>();
            for (Element statusElement : status) {
                String statusText = statusElement.text();
                // Any status text other than exactly "Pass" or "Fail" is recorded as "Skip".
                statusContents.add(statusText.equals("Pass") ? "Pass" : statusText.equals("Fail") ? "Fail" : "Skip");
            }

            List<String> failContents = failedSteps.eachText();
            // Index into failContents; it advances once per failed test, so failed-step texts are
            // assigned to failed tests in document order.
            int commentCount = 0;

            List<String> Scenario_name = new ArrayList<>();
            // Keeps only the first tag of each line: "[@smoke, @login]" loses its brackets, splits
            // on commas and yields "@smoke". Lines without "@" add an empty entry so the list
            // keeps its positions.
            for (String tagLine : tagsContents) {
                if (tagLine != null && tagLine.contains("@")) {
                    String cleaned = tagLine.replace("[", "").replace("]", "");
                    String[] parts = cleaned.split(",");
                    if (parts.length > 0) {
                        Scenario_name.add(parts[0].trim());
                    } else {
                        Scenario_name.add("");
                    }
                } else {
                    Scenario_name.add("");
                }
            }

            // Every list is read at the same index i, so all must line up one-to-one with
            // testCases. A shorter list throws, and the catch below passes the error on, so a
            // part of the rows is never posted as the whole.
            for (int i = 0; i < testCases.size(); i++) {
                String comments = "";
                // Passed and skipped tests get an empty comment; each failed test takes the next
                // failed-step text.
                if (statusContents.get(i).equals("Fail")) {
                    comments = failContents.get(commentCount++);
                }

                org.bson.Document testData = createTestCase(tcIDs.get(i), tagsContents.get(i), scenarioContents.get(i),
                        statusContents.get(i), testStartTimeContents.get(i), testEndTimeContents.get(i), comments,
                        Scenario_name.get(i));
                testResults.add(testData);
            }

            testResults = removeIdField(testResults);

        } catch (Exception e) {
            System.err.println("Error Found: " + e.getMessage());
            System.out.println("((((((&&&&&&&&)))))))))))");
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes any "_id" key from each document in place and returns the same list.
     */
    private static List<org.bson.Document> removeIdField(List<org.bson.Document> documents) {
        for (org.bson.Document document : documents) {
            document.remove("_id");
        }
        return documents;
    }

    /**
     * Builds the batch document; the argument order here must match the call in batchdetails,
     * since most values are positional strings or ints.
     */
    private static org.bson.Document createBatchEx(int userId, int projectId, String userName, String StartTime, String EndTime,
            String Time, int Total,
            int passCount, int failCount, int skipCount, String ipAddress, String machineName, String fileName,
            String batchName, String testSuiteName, boolean isPdfPresent) {

        // Both times are reformatted; a value that cannot be parsed is stored as null.
        StartTime = getTimeConverted(StartTime);
        EndTime = getTimeConverted(EndTime);

        return new org.bson.Document()
                .append("execution_end_time", EndTime)
                .append("execution_start_time", StartTime)
                .append("elapse_time", Time)
                .append("total_fail", failCount)
                .append("total_pass", passCount)
                .append("total_skip", skipCount)
                .append("batch_name", batchName)
                .append("file_name", fileName)
                .append("ip_address", ipAddress)
                .append("machine_name", machineName)
                .append("project_id", projectId)
                .append("user_id", userId)
                .append("user_name", userName)
                .append("total_scenarios", Total)
                .append("is_pdf_file", isPdfPresent)
                .append("testSuiteName", testSuiteName);
    }

    /**
     * Converts a report time in month.day.year 12-hour form to year-month-day 24-hour form.
     * Example: a time part "01:02:03 PM" comes out as "13:02:03".
     */
    private static String getTimeConverted(String StartTime) {
        String outputFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat inputFormat = new SimpleDateFormat("MM.dd.yyyy hh:mm:ss a");
        SimpleDateFormat outputFormatObj = new SimpleDateFormat(outputFormat);

        // Replaces a run of characters other than digits, colons and spaces that sits just before
        // a trailing AM or PM with one space, so "01:02:03.PM" becomes "01:02:03 PM" and matches
        // the input pattern.
        StartTime = StartTime.replaceAll("[^\\d: ]+([APMapm]{2})$", " $1");

        try {
            Date date = inputFormat.parse(StartTime);
            return outputFormatObj.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // A parse failure is printed and turned into null instead of stopping the batch.
            return null;
        }
    }

    /**
     * Builds one test-result document. created_at is given the same value as start_time.
     */
    private static org.bson.Document createTestCase(String id, String tags, String scenarioOutline,
            String status, String startTime, String endTime, String comments, String Scenario_name) {

        // Keeps the text starting two characters after the first colon, dropping the label and the
        // space: "Start Time: 10:00:00" becomes "10:00:00".
        String startTimeString = startTime.substring(startTime.indexOf(":") + 2);
        String endTimeString = endTime.substring(endTime.indexOf(":") + 2);

        return new org.bson.Document()
                .append("testcase_id", id)
                .append("tags", tags)
                .append("scenario_outline", scenarioOutline)
                .append("start_time", startTimeString)
                .append("end_time", endTimeString)
                .append("status", status)
                .append("created_at", startTimeString)
                .append("comments", comments)
                .append("scenario_name", Scenario_name);
    }

    private static boolean isValidTimeFormat(String time) {
        return time.matches("\\d{2}:\\d{2}:\\d{2}:\\d{3}");
    }

    // Inserting data into database
    public static void createPayloadOld() {
        // Earlier flow: no zip or upload. It copies the results into a new list, prints the JSON
        // and posts it through sendPayloadToAPI1.
        UserToken userToken = Util.getDetailsOfToken();

        String filepath = getReport.findLatestSparkReportV1();
        List<org.bson.Document> batchExecutions = new ArrayList<>();
        List<org.bson.Document> testResults = new ArrayList<>();

        batchdetails(batchExecutions, userToken, filepath);
        resultdetails(testResults, userToken);

        org.bson.Document batchExecution = batchExecutions.get(0);
        List<org.bson.Document> executionResultArray = new ArrayList<>();
        executionResultArray.addAll(testResults);
        batchExecution.append("execution_result", executionResultArray);

        System.out.println(batchExecution.toJson());

        List<org.bson.Document> batchExecutionsArray = new ArrayList<>();
        batchExecutionsArray.add(batchExecution);

        org.bson.Document payload = new org.bson.Document();
        payload.append("batch_executions", batchExecutionsArray);

        String jsonPayload = payload.toJson();

        System.out.println("batchExecution: " + batchExecution.toJson());
        System.out.println("payload: " + jsonPayload);

        sendPayloadToAPI1(jsonPayload);
    }

    public static void createPayload() {
        UserToken userToken = Util.getDetailsOfToken();

        String filepath = getReport.findLatestSparkReportV1();
        // The zip is located before any parsing, and the upload only happens after both parsers
        // succeed, so a parse error stops the run before anything is uploaded.
        String zippath = ReportZipper.findLatestSparkReport(filepath);

        List<org.bson.Document> batchExecutions = new ArrayList<>();
        List<org.bson.Document> testResults = new ArrayList<>();

        batchdetails(batchExecutions, userToken, filepath);
        resultdetails(testResults, userToken);

        // The URL returned by the upload is stored as batch_report_url.
        String s3Url = Util.upload_Report(zippath, userToken);

        org.bson.Document batchExecution = batchExecutions.get(0);
        batchExecution.append("batch_report_url", s3Url);
        batchExecution.append("execution_result",testResults);

        List<org.bson.Document> batchExecutionsArray = new ArrayList<>();
        batchExecutionsArray.add(batchExecution);

        org.bson.Document payload = new org.bson.Document();
        // The body holds a batch_executions array with exactly one batch, and that batch carries
        // its test results under execution_result.
        payload.append("batch_executions", batchExecutionsArray);

        String jsonPayload = payload.toJson();

        sendPayloadToAPI(jsonPayload,userToken);
    }

    /**
     * Overwrites the file with the JSON; write errors are printed rather than thrown.
     */
    public static void saveJsonToFile(String jsonPayload, String filePath) {
        try (FileWriter fileWriter = new FileWriter(filePath)) {

            fileWriter.write(jsonPayload);
            System.out.println("JSON payload saved to file: " + filePath);
        } catch (IOException e) {
            System.err.println("Error while saving JSON payload to file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void sendPayloadToAPI1(String jsonPayload) {
        HttpURLConnection conn = null;
        try {
            // The base URL comes from a signed token read from the settings XML, not from
            // UserToken.
            String tokenId = readXML.readToken("src/test/java/ApplicationSettings.xml", "Token");

            String secretKey = "REPLACE_WITH_JWT_SIGNING_SECRET_OF_AT_LEAST_32_BYTES";
            SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8));
            // parseClaimsJws rejects a token whose signature does not match the key; that
            // JwtException is unchecked and passes the IOException handler below.
            Jws<Claims> claims = Jwts.parserBuilder()
                    .setSigningKey(key)
                    .build()
                    .parseClaimsJws(tokenId);
            // The baseUrl claim must be present; a null value makes the request URL start with
            // "null".
            String baseUrl = claims.getBody().get("baseUrl", String.class);

            URL url = new URL(baseUrl + "/project/addBatchExeAndResult");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            try (OutputStream out = conn.getOutputStream()) {
                out.write(jsonPayload.getBytes(StandardCharsets.UTF_8));
            }

            // HttpURLConnection throws an IOException here for an error status, which is reported
            // by the catch below.
            Scanner scanner = new Scanner(conn.getInputStream());
            StringBuilder responseBuilder = new StringBuilder();
            while (scanner.hasNextLine()) {
                responseBuilder.append(scanner.nextLine());
            }
            scanner.close();

            String response = responseBuilder.toString();
            // Success is judged only by the response body containing "ok":true, not by the HTTP
            // status.
            if (response.contains("\"ok\":true")) {
                System.out.println("Data inserted to database successfully!");
            } else {
                System.out.println("Failed to insert data to database.");
            }
        } catch (IOException e) {
            System.out.println("Error in insertion: " + e.getMessage());
        } finally {
            // Disconnect runs whether the request succeeded or failed.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Sends the payload like sendPayloadToAPI1, but takes the base URL from the UserToken already
     * loaded by createPayload.
     */
    public static void sendPayloadToAPI(String jsonPayload, UserToken userToken) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(userToken.getBase_url() + "/project/addBatchExeAndResult");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            try (OutputStream out = conn.getOutputStream()) {
                out.write(jsonPayload.getBytes(StandardCharsets.UTF_8));
            }

            Scanner scanner = new Scanner(conn.getInputStream());
            StringBuilder responseBuilder = new StringBuilder();
            while (scanner.hasNextLine()) {
                responseBuilder.append(scanner.nextLine());
            }
            scanner.close();

            String response = responseBuilder.toString();
            if (response.contains("\"ok\":true")) {
                System.out.println("Data inserted into the dashboard successfully!");
            } else {
                System.out.println("Failed to insert data to database.");
            }
        } catch (IOException e) {
            System.out.println("Error in insertion: " + e.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    // Asks for batch and test suite names, then pushes the latest report to the dashboard
    public static void main(String[] args) {
        try {
            Scanner scanner = new Scanner(System.in);

            System.out.println("Please Enter BatchName: ");
            String input = scanner.nextLine();
            // Both names must be non-blank; if either is blank, nothing is parsed or sent.
            if (input != null && !input.trim().isEmpty()) {
                batchName = input.trim();
                System.out.println("BatchName is: " + batchName);

                System.out.println("Please Enter TestSuite Name: ");
                String inputTestSuite = scanner.nextLine();

                if (inputTestSuite != null && !inputTestSuite.trim().isEmpty()) {
                    testSuiteName = inputTestSuite.trim();
                    System.out.println("TestSuite Name is: " + testSuiteName);

                    createPayload();
                }
            }
        } catch (Exception e) {
            // Any failure from parsing, upload or posting ends here as a single printed message.
            System.out.println("Error : " + e.getMessage());
        }
    }

}
