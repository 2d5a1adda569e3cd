package Dashboard;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Counts the test statuses of a Spark report, read the way mongoServer.resultdetails reads them.
 */
public class statusDetails {

    static int passcount = 0;
    static int failcount = 0;
    static int skipcount = 0;

    /**
     * Sets the counts from the parsed report doc: "Pass", "Fail", and any other status as a skip.
     */
    public static void getDetails(String sparkHtmlPath, Document doc) {
        passcount = 0;
        failcount = 0;
        skipcount = 0;
        for (Element status : doc.select("div.card-title.outline-child .node > .mr-2")) {
            String statusText = status.text();
            if (statusText.equals("Pass"))
                passcount++;
            else if (statusText.equals("Fail"))
                failcount++;
            else
                skipcount++;
        }
    }
}
