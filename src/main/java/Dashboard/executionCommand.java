/*
 * Runs a project's test suite for one of three stacks (Maven with Cucumber, Playwright through
 * npm, or Python behave). It builds a shell or direct command from a tag argument, runs it as a
 * child process and echoes the child's merged output. main picks the runner from args[0] and turns
 * args[1] or args[2] into a tag expression. It then calls retryFailedtestCases.main after a
 * "retry" run or any three-argument run. After a Maven run, a signed token from
 * ApplicationSettings.xml names a user, and the server plus the local AutoHealing setting decide
 * whether trigerAutohealFile.main runs; the Python runner checks only the local setting.
 */
package Dashboard;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

import org.json.JSONObject;

public class executionCommand {

    /**
     * Any exception thrown below ends in the help text instead of a stack trace. That includes an
     * index error when args is empty and a failure to start a process or verify the token. An
     * args[0] matching none of the three branches, or an argument count not handled, runs nothing.
     */
    public static void main(String args[]) {
        try{
            if (args[0].equals("-javaSelenium") || args[0].equals("-javaAppium")) {
                String MultipleTags = "";
                // With no tag, the sentinel "no_tag" makes executeJavaCommandLine run the whole
                // suite with no Cucumber filter.
                if (args.length == 1)
                    executeJavaCommandLine("no_tag");
                if (args.length == 2) {
                    if (args[1].contains(",")) {
                        // A comma list becomes one Cucumber tag expression run in a single Maven
                        // call, so "@a,@b" turns into "@a or @b". Spaces beside the commas are
                        // kept, so "@a, @b" gives "@a or  @b".
                        MultipleTags = args[1].replace(",", " or ").trim();
                        executeJavaCommandLine(MultipleTags);
                    } else if (args[1].equals("retry")) {
                        executeJavaCommandLine("no_tag");
                        retryFailedtestCases.main(args);
                    } else {
                        String tag = args[1];
                        executeJavaCommandLine(tag.trim());
                    }
                }
                if (args.length == 3) {
                    // In the three-argument form args[2] holds the tags. Only the comma case
                    // checks that args[1] is "retry". The else branch runs args[2] as a single tag
                    // and calls the retry step whatever args[1] holds.
                    if (args[1].equals("retry") && args[2].contains(",")) {
                        MultipleTags = args[2].replace(",", " or ").trim();
                        executeJavaCommandLine(MultipleTags);
                        retryFailedtestCases.main(args);

                    } else {
                        String tag = args[2];
                        executeJavaCommandLine(tag.trim());
                        retryFailedtestCases.main(args);
                    }
                }
            }
            else if (args[0].equals("-playwrightWeb") || args[0].equals("-playwrightMobile")) {
                if (args.length == 1) {
                    executePlaywrightCommandLine("no_tag");
                }
                if (args.length == 2) {
                    if (args[1].contains(",")) {
                        // Each comma-separated tag is trimmed and run as its own npm invocation,
                        // one after another. So "smoke, reg" means two full runs, filtered by
                        // "@smoke" and then "@reg".
                        String[] tags = args[1].split(",");
                        for (String tag : tags) {
                            executePlaywrightCommandLine(tag.trim());
                        }
                    } else {
                        String tag = args[1];
                        executePlaywrightCommandLine(tag.trim());
                    }
                }
            }
            else if (args[0].equals("-pythonSelenium") || args[0].equals("-pythonAppium")) {
                String MultipleTags = "";
                // Get the current working directory
                String currentDir = System.getProperty("user.dir");
                if(args.length==1){
                    executePythonCommandLine(currentDir,"no_tag");
                }
                if (args.length == 2) {
                    if (args[1].contains(",")) {
                        // Behave takes a comma list as it is, so only whitespace is stripped: "@a,
                        // @b" becomes "@a,@b" and runs once.
                        MultipleTags = args[1].replaceAll("\\s", "");
                        executePythonCommandLine(currentDir,MultipleTags.trim());
                    } else if (args[1].equals("retry")) {
                        executePythonCommandLine(currentDir,"no_tag");
                        retryFailedtestCases.main(args);
                    } else {
                        String tag = args[1];
                        executePythonCommandLine(currentDir,tag.trim());
                    }
                }
                if (args.length == 3) {
                    // Same three-argument rule as the Java branch: only the comma case checks
                    // args[1], and the retry step follows either way.
                    if (args[1].equals("retry") && args[2].contains(",")) {
                        MultipleTags = args[2].replaceAll("\\s", "");
                        executePythonCommandLine(currentDir,MultipleTags.trim());
                        retryFailedtestCases.main(args);
                    } else {
                        String tag = args[2];
                        executePythonCommandLine(currentDir,tag.trim());
                        retryFailedtestCases.main(args);
                    }
                }
            }
        }catch (Exception e){
            index.printHelp();
        }

    }

    /**
     * Runs mvn test, optionally filtered by a Cucumber tag expression, then decides whether to
     * trigger auto-healing. The settings path is relative to the working directory, so the tool
     * must run from the project root. Process errors and token verification errors reach the
     * caller; failures in the HTTP check are only printed.
     */
    public static void executeJavaCommandLine(String tag) throws IOException, InterruptedException {
        // Stays 0 unless the server answers 200 with data.Autohealing, so any failed check leaves
        // auto-healing off.
        int autoHealingValue=0;
        ProcessBuilder processBuilder = new ProcessBuilder();

        String os = System.getProperty("os.name").toLowerCase();
        // On Windows and Linux the whole command goes through a shell, so the tag expression can
        // contain spaces inside its quotes.
        if (os.contains("windows")) {
            if (tag.equals("no_tag"))
                processBuilder.command("cmd", "/c", "mvn test");
            else
                processBuilder.command("cmd", "/c", "mvn test -Dcucumber.filter.tags=\"" + tag + "\"");
        } else if (os.contains("linux")) {
            if (tag.equals("no_tag"))
                processBuilder.command("bash", "-c", "mvn test");
            else
                processBuilder.command("bash", "-c", "mvn test -Dcucumber.filter.tags=\"" + tag + "\"");
        } else {
            // Other systems run Maven directly with no shell, so the tag goes in unquoted as one
            // argument and "@a or @b" still arrives intact.
            if (tag.equals("no_tag"))
                processBuilder.command("mvn", "test");
            else
                processBuilder.command("mvn", "test", "-Dcucumber.filter.tags=" + tag);
        }

        // Merge the error stream into the output stream
        processBuilder.redirectErrorStream(true);

        Process process = processBuilder.start();

        // The output is read on its own thread while this thread waits in waitFor; with no reader,
        // the child could stall once the pipe buffer fills. join makes sure every line is printed
        // before the token step starts.
        Thread outputThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        outputThread.start();

        // Wait for the process to finish
        process.waitFor();

        // Wait for output thread to finish
        outputThread.join();
        // The settings value must be a JWS signed with the HMAC key built below. jjwt throws on a
        // bad signature, a malformed token or an expired one, and that exception leaves this
        // method.
        String tokenId = readXML.readToken("src/test/java/ApplicationSettings.xml","Token");
        String secretKey = "<JWT_SIGNING_SECRET_PLACEHOLDER_AT_LEAST_32_BYTES>";
        // hmacShaKeyFor throws if the UTF-8 bytes of the secret are fewer than 32.
        SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8));
        Jws<Claims> claims = Jwts.parserBuilder()
                .setSigningKey(key)
                .build()
                .parseClaimsJws(tokenId);
        // userId and baseUrl come from the verified claims and together form the endpoint queried
        // below.
        int userId = claims.getBody().get("userId", Integer.class);
        String base_url = claims.getBody().get("baseUrl", String.class);


        HttpURLConnection con = null;
        try {
            // For example, userId 7 gives baseUrl followed by
            // "/user/v2/aiCapabilityAutoHealing?userId=7".
            String urlStr = base_url+"/user/v2/aiCapabilityAutoHealing?userId="+userId;
            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");

            con.setRequestProperty("Accept", "application/json");
            int responseCode = con.getResponseCode();

            // Only a 200 response is read. Its body must be JSON with an integer "Autohealing"
            // inside a "data" object; getJSONObject or getInt throw if either is missing, and the
            // catch below prints that.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                JSONObject jsonResponse = new JSONObject(response.toString());

                JSONObject dataObject = jsonResponse.getJSONObject("data");

                 autoHealingValue = dataObject.getInt("Autohealing");

            } else {
                System.out.println("Something went wrong!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null)
                con.disconnect();
        }
        // Auto-healing needs both the server flag equal to 1 and the local AutoHealing setting
        // equal to "True", with case counting.
        if(autoHealingValue==1) {
            String autohealTag =readXML.readAutohealTag("src/test/java/ApplicationSettings.xml", "AutoHealing");
            System.out.println("autohealTag : "+autohealTag);
            if(autohealTag.equals("True"))
                trigerAutohealFile.main();
        }
    }
    /**
     * Unlike the Java runner, this one has no auto-healing check and no retry. Tags are given
     * without "@", which the command adds. report.js runs after the tests whether they pass or
     * fail.
     */
    public static void executePlaywrightCommandLine(String tag) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder();

        // Check the operating system
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("windows")) {
            if (tag == "no_tag")
                processBuilder.command("cmd", "/c", "npm run test & node report.js");
            else
                processBuilder.command("cmd", "/c", "npm run test -- --tags @" + tag + " & node report.js");

        } else {
            // bash's ";" does what cmd's "&" does; bash's own "&" would start the tests in the background.
            if (tag == "no_tag")
                processBuilder.command("bash", "-c", "npm run test ; node report.js");
            else
                processBuilder.command("bash", "-c", "npm run test -- --tags @" + tag + " ; node report.js");
        }

        // Standard error is merged into standard output, which is echoed line by line until it
        // closes, and then the process is awaited.
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        String line;
        while ((line = reader.readLine()) != null) {
            System.out.println(line);
        }
        reader.close();
        process.waitFor();

    }

    /**
     * Runs behave on currentDir, writing Allure results to currentDir/temp and pretty output to
     * the console, with --tags only when a tag is given. The auto-healing check afterwards reads
     * ../features/ApplicationSettings.xml relative to the working directory and makes no server
     * call.
     */
    public static void executePythonCommandLine(String currentDir,String tag) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder();

        String os = System.getProperty("os.name").toLowerCase();
        // The Windows form builds the Allure path with a backslash, and both shell forms quote the
        // feature directory so paths with spaces survive.
        if (os.contains("windows")) {
            if (tag == "no_tag")
                processBuilder.command("cmd", "/c", "behave -f allure_behave.formatter:AllureFormatter -o "+currentDir+"\\temp -f pretty \""+currentDir+"\"");
            else
                processBuilder.command("cmd", "/c", "behave -f allure_behave.formatter:AllureFormatter -o "+currentDir+"\\temp -f pretty \""+currentDir+"\" --tags=\"" + tag+"\"");

        } else if(os.contains("linux")){
            if (tag == "no_tag")
                processBuilder.command("bash", "-c","behave -f allure_behave.formatter:AllureFormatter -o "+currentDir+"/temp -f pretty \""+currentDir+"\"");
            else
                processBuilder.command("bash", "-c", "behave -f allure_behave.formatter:AllureFormatter -o "+currentDir+"/temp -f pretty \""+currentDir+"\" --tags=\"" + tag+"\"");
        } else {
            // With no shell, each option is its own argument, so no quoting is needed.
            if (tag == "no_tag")
                processBuilder.command("behave","-f", "allure_behave.formatter:AllureFormatter", "-o",currentDir+"/temp","-f", "pretty",currentDir);
            else
                processBuilder.command("behave" ,"-f", "allure_behave.formatter:AllureFormatter", "-o",currentDir+"/temp","-f", "pretty",currentDir,"--tags="+ tag);
        }

        // Merged output is read to end of stream on this thread before waitFor, as in the
        // Playwright runner.
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        String line;
        while ((line = reader.readLine()) != null) {
            System.out.println(line);
        }
        reader.close();
        process.waitFor();
        // This check follows every behave run whatever the test outcome, and the trigger fires
        // only when the setting reads exactly "True".
        String autohealTag =readXML.readAutohealTag("../features/ApplicationSettings.xml", "AutoHealing");
        System.out.println("autohealTag:"+autohealTag);
        if(autohealTag.equals("True"))
            trigerAutohealFile.main();
    }

}
