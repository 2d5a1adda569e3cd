/*
 * Runs autoheal.bat through cmd on Windows, or autoheal.sh through bash on any other system, in
 * the current directory, and prints its output line by line until the script exits.
 */
package Dashboard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the test project's auto-heal file from the working directory.
 */
public class trigerAutohealFile {

    public static void main() throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder();

        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("windows"))
            processBuilder.command("cmd", "/c", "autoheal.bat");
        else
            processBuilder.command("bash", "autoheal.sh");
        // Merging stderr into stdout lets the one read loop drain both streams, so the script
        // cannot stall on a full error pipe.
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
}
