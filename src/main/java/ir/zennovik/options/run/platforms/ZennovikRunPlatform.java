/*
 * Base for run targets: it holds the RunConfig given at construction, which setConfig can replace,
 * and leaves run, given the code to run, to each subclass.
 */
package ir.zennovik.options.run.platforms;

import ir.zennovik.options.run.RunConfig;

public abstract class ZennovikRunPlatform {

    private RunConfig config;

    public ZennovikRunPlatform(RunConfig config) {
        this.config = config;
    }

    public RunConfig getConfig() {
        return config;
    }

    public void setConfig(RunConfig config) {
        this.config = config;
    }

    public abstract void run(String code) throws Exception;
}
