package Dashboard;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Finds the spark.html file of the most recent SparkReport run under <working dir>/output.
 */
public class getReport {


    /**
     * Returns the path of spark.html, or null when the output folder, a SparkReport folder or the
     * file is missing. Errors are printed, not thrown.
     */
    public static String findLatestSparkReport() {
        // Get the path of user.working.directory
        String userWorkingDirectory = System.getProperty("user.dir");
        System.out.println("Work dir: "+userWorkingDirectory);

        // Assume that there is an "output" folder in the working directory
        Path outputFolderPath = FileSystems.getDefault().getPath(userWorkingDirectory, "output");

        // A walk of depth 1 also yields the output folder itself, so its own name is tested
        // against the "SparkReport" prefix too.
        try {
            // Find the latest SparkReport folder
            Path latestSparkReportFolder;
            try (Stream<Path> paths = Files.walk(outputFolderPath, 1)) {
                latestSparkReportFolder = paths
                        .filter(path -> path.getFileName().toString().startsWith("SparkReport"))
                        .max(Comparator.comparingLong(path -> {
                            // A folder whose modification time cannot be read ranks lowest. It is
                            // chosen only when no readable candidate exists.
                            try {
                                return Files.getLastModifiedTime(path).toMillis();
                            } catch (Exception e) {
                                e.printStackTrace();
                                return Long.MIN_VALUE; // use a minimum value in case of an error
                            }
                        }))
                        .orElse(null);
            }

            if (latestSparkReportFolder != null) {
                // Search for spark.html in the SparkReport folder and its subdirectories
                Path sparkHtmlPath;
                try (Stream<Path> paths = Files.walk(latestSparkReportFolder)) {
                    sparkHtmlPath = paths
                            .filter(path -> path.getFileName().toString().equals("spark.html"))
                            .findFirst()
                            .orElse(null);
                }

                // findFirst keeps the first match in depth-first walk order, which need not be the
                // shallowest spark.html.
                if (sparkHtmlPath != null) {
                    return sparkHtmlPath.toString(); // Return the path to spark.html
                } else {
                    System.err.println("Error: Unable to find spark.html in the SparkReport folder.");
                }
            } else {
                System.err.println("Error: Unable to find the latest SparkReport folder.");
            }
        } catch (Exception e) {
            // Any I/O failure in either walk lands here, not only a missing output folder.
            System.err.println("Error: Unable to find output folder.");
        }

        return null; // Return null if spark.html is not found
    }

    /**
     * Performs the same lookup as findLatestSparkReport and returns the same result for the same
     * directory.
     */
    public static String findLatestSparkReportV1() {
        // Get the path of user.working.directory
        String userWorkingDirectory = System.getProperty("user.dir");
        System.out.println("Work dir: "+userWorkingDirectory);

        // Assume that there is an "output" folder in the working directory
        Path outputFolderPath = FileSystems.getDefault().getPath(userWorkingDirectory, "output");

        try {
            // Find the latest SparkReport folder
            Path latestSparkReportFolder;
            try (Stream<Path> paths = Files.walk(outputFolderPath, 1)) {
                latestSparkReportFolder = paths
                        .filter(path -> path.getFileName().toString().startsWith("SparkReport"))
                        .max(Comparator.comparingLong(path -> {
                            try {
                                return Files.getLastModifiedTime(path).toMillis();
                            } catch (Exception e) {
                                e.printStackTrace();
                                return Long.MIN_VALUE; // use a minimum value in case of an error
                            }
                        }))
                        .orElse(null);
            }

            if (latestSparkReportFolder != null) {
                // Search for spark.html in the SparkReport folder and its subdirectories
                Path sparkHtmlPath;
                try (Stream<Path> paths = Files.walk(latestSparkReportFolder)) {
                    sparkHtmlPath = paths
                            .filter(path -> path.getFileName().toString().equals("spark.html"))
                            .findFirst()
                            .orElse(null);
                }

                if (sparkHtmlPath != null) {
                    return sparkHtmlPath.toString(); // Return the path to spark.html
                } else {
                    System.err.println("Error: Unable to find spark.html in the SparkReport folder.");
                }
            } else {
                System.err.println("Error: Unable to find the latest SparkReport folder.");
            }
        } catch (Exception e) {
            System.err.println("Error: Unable to find output folder.");
        }

        return null; // Return null if spark.html is not found
    }


}
