/*
 * Run settings for the USB target, read from parsed command-line options on top of those that
 * RunConfig reads. They hold a device name, an adb path, a root path, a no-file-server flag and a
 * debug flag. An absent option leaves its field at the default, null or false. The debug flag is
 * always set, from whether its option is present.
 */
package ir.zennovik.options.run.platforms.usb;

import ir.zennovik.options.run.RunConfig;

import org.apache.commons.cli.CommandLine;

public class USBRunConfig extends RunConfig {

    private String deviceName;

    private String adbPath = null;

    /**
     * USBRunPlatform takes this path's absolute parent and serves the assets folder inside it, so
     * it must be set unless the file server is turned off.
     */
    private String rootPath = null;

    private boolean isDebug = false;

    /**
     * When true, USBRunPlatform starts no asset server and returns right after sending the run
     * command.
     */
    private boolean noFileServer = false;

    protected USBRunConfig(CommandLine line) {
        super(line);
        if (line.hasOption("device")) {
            setDeviceName(line.getOptionValue("device"));
        }
        if (line.hasOption("adb")) {
            setAdbPath(line.getOptionValue("adb"));
        }
        if (line.hasOption("root")) {
            setRootPath(line.getOptionValue("root"));
        }
        if (line.hasOption("no-file-server")) {
            setNoFileServer(true);
        }
        setIsDebug(line.hasOption("debug"));
    }

    public void setNoFileServer(boolean b) {
        noFileServer = b;
    }

    public boolean getNoFileServer() {
        return noFileServer;
    }

    private void setIsDebug(boolean debug) {
        isDebug = debug;
    }

    private boolean getIsDebug() {
        return isDebug;
    }

    public void setRootPath(String root) {
        this.rootPath = root;
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAdbPath() {
        return adbPath;
    }

    public void setAdbPath(String adbPath) {
        this.adbPath = adbPath;
    }

    public static USBRunConfig fromCommandLineArgs(CommandLine line) {
        return new USBRunConfig(line);
    }
}
