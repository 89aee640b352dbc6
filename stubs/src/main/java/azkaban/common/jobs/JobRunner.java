// Stand-in for the workflow scheduler (not served by any registry): runs one job from a .job or
// .properties file, the way the scheduler creates and runs it.
package azkaban.common.jobs;

import azkaban.common.utils.Props;
import azkaban.common.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class JobRunner {

    /** Loads the file into Props, creates job.class with (id, props), where id is the file name
     * without its extension, and runs it. */
    public static void run(String file) throws Exception {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        Props props = new Props();
        for (String key : properties.stringPropertyNames())
            props.put(key, properties.getProperty(key));
        String id = new File(file).getName().replaceFirst("\\.[^.]*$", "");
        AbstractJob job = (AbstractJob) Utils.callConstructor(Utils.loadClass(props.getString("job.class")),
                                                              new Object[] { id, props });
        job.run();
    }

    public static void main(String[] args) {
        int status = 0;
        try {
            run(args[0]);
        } catch (Throwable t) {
            t.printStackTrace();
            status = 1;
        }
        // Hadoop's IPC threads outlive the job, so the runner exits explicitly.
        System.exit(status);
    }
}
