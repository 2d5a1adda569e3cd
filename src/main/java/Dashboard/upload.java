package Dashboard;

import java.io.File;
import java.io.IOException;

/**
 * "-upload path1,path2": sends each file to the dashboard's custom script generation.
 */
public class upload {

    /**
     * Paths that are not files are named and skipped. No path at all, or a bad token, ends in the
     * help text.
     */
    public static void main(String[] args) {
        try {
            String[] paths = args[1].split(",");
            UserToken userToken = Util.getDetailsOfToken();
            for (String path : paths) {
                File file = new File(path.trim());
                if (!file.isFile()) {
                    System.out.println("File not found: " + path.trim());
                    continue;
                }
                try {
                    String response = Util.postFile("/project/customScriptGeneration", file.getPath(), userToken);
                    if (response.contains("\"ok\":true")) {
                        System.out.println("File uploaded successfully: " + file.getName());
                    } else {
                        System.out.println("Failed to upload file: " + file.getName());
                    }
                } catch (IOException e) {
                    System.out.println("Error in upload of " + file.getName() + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            index.printHelp();
        }
    }
}
