/*
 * Holds the four claims that Util.getDetailsOfToken reads from the verified dashboard token, each
 * set once in the constructor and only read after that.
 */
package Dashboard;

/**
 * The claims of the dashboard token in ApplicationSettings.xml.
 */
public class UserToken {

    private final int user_id;
    private final int project_id;
    private final String user_name;
    /**
     * Util.postFile puts endpoint paths such as /project/uploadBatchReport after this prefix.
     */
    private final String base_url;

    public UserToken(int user_id, int project_id, String user_name, String base_url) {
        this.user_id = user_id;
        this.project_id = project_id;
        this.user_name = user_name;
        this.base_url = base_url;
    }

    public int getUser_id() {
        return user_id;
    }

    public int getProject_id() {
        return project_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getBase_url() {
        return base_url;
    }
}
