/*
 * Run settings for the online target, read from parsed command-line options on top of those that
 * RunConfig reads. They hold a token, and a username and password that are stored only when both
 * options are given. Any field left unset stays null, and OnlineRunPlatform uses these nulls to
 * choose how to authenticate.
 */
package ir.zennovik.options.run.platforms.online;

import ir.zennovik.options.run.RunConfig;

import org.apache.commons.cli.CommandLine;

public class OnlineRunConfig extends RunConfig {

    private String token = null;
    private String username = null;
    private String password = null;

    protected OnlineRunConfig(CommandLine line) {
        super(line);
        if (line.hasOption("token")) {
            setToken(line.getOptionValue("token"));
        }
        // A username without a password, or a password without a username, leaves both fields
        // null.
        if (line.hasOption("username") && line.hasOption("password")) {
            setUserPass(line.getOptionValue("username"), line.getOptionValue("password"));
        }
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserPass(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public static OnlineRunConfig fromCommandLineArgs(CommandLine line) {
        return new OnlineRunConfig(line);
    }
}
