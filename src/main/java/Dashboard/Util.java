package Dashboard;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.stream.Stream;

import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Token, report lookup and file upload helpers for the dashboard.
 */
public class Util {

    /**
     * Reads and verifies the token of src/test/java/ApplicationSettings.xml. A missing or bad token
     * ends in an unchecked exception.
     */
    public static UserToken getDetailsOfToken() {
        String tokenId;
        try {
            tokenId = readXML.readToken("src/test/java/ApplicationSettings.xml", "Token");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String secretKey = "<JWT_SIGNING_SECRET_PLACEHOLDER_AT_LEAST_32_BYTES>";
        SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8));
        Claims claims = Jwts.parserBuilder()
                .setSigningKey(key)
                .build()
                .parseClaimsJws(tokenId)
                .getBody();
        return new UserToken(claims.get("userId", Integer.class), claims.get("projectId", Integer.class),
                claims.get("userName", String.class), claims.get("baseUrl", String.class));
    }

    /**
     * Returns the spark.html at or below path, or null when there is none.
     */
    public static String getSparkHtmlPath(String path) {
        try (Stream<Path> paths = Files.walk(Paths.get(path))) {
            return paths.filter(p -> p.getFileName().toString().equals("spark.html"))
                    .map(Path::toString)
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Uploads the zipped report and returns the url the dashboard stored it under, or null when the
     * upload fails.
     */
    public static String upload_Report(String zipPath, UserToken userToken) {
        try {
            String response = postFile("/project/uploadBatchReport", zipPath, userToken);
            return new JSONObject(response).getString("url");
        } catch (IOException e) {
            System.out.println("Error in report upload: " + e.getMessage());
            return null;
        }
    }

    /**
     * POSTs the file's bytes to the dashboard endpoint with the token's ids and the file name, and
     * returns the answer.
     */
    static String postFile(String endpoint, String filePath, UserToken userToken) throws IOException {
        Path file = Paths.get(filePath);
        URL url = new URL(userToken.getBase_url() + endpoint + "?userId=" + userToken.getUser_id()
                + "&projectId=" + userToken.getProject_id()
                + "&fileName=" + URLEncoder.encode(file.getFileName().toString(), StandardCharsets.UTF_8));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setDoOutput(true);

            try (OutputStream out = conn.getOutputStream()) {
                out.write(Files.readAllBytes(file));
            }

            Scanner scanner = new Scanner(conn.getInputStream());
            StringBuilder responseBuilder = new StringBuilder();
            while (scanner.hasNextLine()) {
                responseBuilder.append(scanner.nextLine());
            }
            scanner.close();
            return responseBuilder.toString();
        } finally {
            conn.disconnect();
        }
    }
}
