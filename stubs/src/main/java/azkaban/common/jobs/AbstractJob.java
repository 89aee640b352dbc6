// Stand-in for the workflow scheduler's job base class (not served by any registry): only the
// members this project calls.
package azkaban.common.jobs;

import org.apache.log4j.Logger;

public abstract class AbstractJob {

    private final String id;
    private final Logger log;

    public AbstractJob(String id) {
        this.id = id;
        this.log = Logger.getLogger(id);
    }

    public String getId() {
        return id;
    }

    public void info(String message) {
        log.info(message);
    }

    public void error(String message) {
        log.error(message);
    }

    public abstract void run() throws Exception;

    public void cancel() throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " cannot be cancelled");
    }
}
