/*
 * Entry point of the jar: dispatches on the first argument to the help text, the dashboard, the
 * uploader or the test runners. Empty arguments print a short usage line and stop.
 */
package Dashboard;

public class index {

    /**
     * The checks run in order, so "-help", "--help", "-dashboard" and "-upload" are matched first.
     * Every other first argument goes to executionCommand, which prints nothing for an option it
     * does not recognize.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            printUsage();
            return;
        }

        if (args[0].equals("-help") || args[0].equals("--help")) {
            printHelp();
        }
        else if(args[0].equals("-dashboard")){
            // mongoServer and upload receive the full args, with the option itself still at index
            // 0.
            mongoServer.main(args);
        }
        else if (args[0].equals("-upload")) {
            upload.main(args);
        }
        else if(args.length>0){
            executionCommand.main(args);
        }
    }

    public static void printUsage() {
        System.out.println("Usage: java -jar algoQAUtil.jar [options]");
        System.out.println("Use 'java -jar algoQAUtil.jar -help' for more information.");
    }

    /**
     * executionCommand also calls this when a run throws, so this text is what a user sees after
     * bad test-runner arguments.
     */
    public static void printHelp() {
        System.out.println("algoQAUtil - A tool for dashboard.");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  -dashboard    :- user will be able to save the details to the dashboard \n" +
                "  -upload  file_path(s)   :- user will be able to upload the file to custom script generation, \n replace file_path with actual file path \n" +
                " here, if we have multiple files then we can seperate the file paths by comma, \n" +
                "-javaSelenium <testcase_tag(s)>   :- user will be able to execute specified testcase tag(s) for java selenium script, \n" +
                "-javaAppium <testcase_tag(s)>   :- user will be able to execute specified testcase tag(s) for java appium script, \n" +
                "-playwrightWeb <testcase_tag(s)>:-   user will be able to execute specified testcase tag(s) for playwright typescript Web script, \n" +
                "-playwrightMobile <testcase_tag(s)>:-   user will be able to execute specified testcase tag(s) for playwright typescript Mobile script, \n" +
                "-pythonSelenium <testcase_tag(s)>:-   user will be able to execute specified testcase tag(s) for python Mobile script, \n" +
                "-pythonSelenium <testcase_tag(s)>:-   user will be able to execute specified testcase tag(s) for python Mobile script, \n" +
                "javaSelenium retry: - Giving a retry for failed testcases of batch execution in javaSelenium, \n" +
                "pythonAppium retry: - Giving a retry for failed testcases of batch execution in pythonApppium, \n" +
                "pythonSelenium retry: - Giving a retry for failed testcases of batch execution in pythonSelenium"
        );
    }

}
