/*
 * Pulls every non-blacklisted Kafka topic into Hadoop in one run, with one task per topic on a
 * fixed thread pool. run() lists topics from the ZooKeeper client, puts priority topics first and
 * submits a KafkaTopicETLJob for each. Each task reads the previous execution's offsets and
 * counts, writes setup files, runs a pull job into a temp execution directory, moves that
 * directory into the topic's execution history, files the data by hour, posts counts and can copy
 * the hourly data to other namenodes. The tasks share the ZooKeeper client, the list of running
 * pull jobs that cancel() uses, and a failure flag that run() checks after the pool drains.
 */
package com.linkedin.batch.etl.kafka;

import azkaban.common.jobs.AbstractJob;
import azkaban.common.utils.Props;

import com.linkedin.batch.etl.kafka.common.KafkaETLCounts;
import com.linkedin.batch.etl.kafka.common.KafkaETLRequest;
import com.linkedin.batch.etl.kafka.mapred.DateUtils;
import com.linkedin.batch.etl.kafka.mapred.LinkedInKafkaETLJob;
import com.linkedin.batch.utils.HadoopUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kafka.api.OffsetRequest;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

import scala.actors.threadpool.Arrays;

/**
 * Job entry point; the constructor reads paths and settings from props, while the file system and
 * ZooKeeper work happens in run().
 */
public class KafkaETLJob extends AbstractJob
{
  // Directory where Kafka should extract to
  public static final String TEMP_PATH = "kafka.temp.path";
  public static final String DESTINATION_PATH = "kafka.destination.path";
 
  // Directly where Kafka should execute from (output, offset, etc)
  public static final String EXECUTION_PATH = "kafka.execution.path";
  public static final String BLACKLIST_TOPIC = "kafka.blacklist.topics";

  public static final String EXECUTION_PREFIX = "execution";
  public static final String OUTPUT_PATH = "output";
  public static final String SETUP_PATH = "setup";
  public static final String KAFKA_HOURLY_PATH = "kafka.hourly";
  public static final DateTimeFormatter OUTPUT_DATE_FORMAT =  DateUtils.getDateTimeFormatter("YYYY/MM/dd/HH");
  public static final String NUM_THREADS = "num.threads";

  private static final int DEFAULT_NUM_THREADS = 1;
  private String tierName;

  private Props thisProps;
  private Path kafkaExecutionPath;
  private Path kafkaTempPath;
  private Path kafkaOutputPath;
  private String hourlyDir;

  /**
   * Created in run() and shared by all topic tasks; it supplies topic lists, per-topic requests
   * and broker URIs.
   */
  private KafkaZkClient zkClient;
  private ExecutorService threadPool;
  private HashSet<String> blackListTopics;

  /**
   * Pull jobs are added here as topics start so cancel() can reach them; the list is synchronized
   * because several pool threads add to it.
   */
  private List<KafkaTopicPullJob> executingJobs = Collections.synchronizedList(new ArrayList<KafkaTopicPullJob>());
  /**
   * Set by a topic task that throws; tasks catch their own exceptions, so this flag is how run()
   * learns that a topic failed.
   */
  private AtomicBoolean hasFailed = new AtomicBoolean(false);

  public KafkaETLJob(String id, Props props)
    throws IOException
  {
    super(id);
    info("Starting Kafka etl job");

    this.thisProps = props;

    this.kafkaTempPath = new Path(props.getString(TEMP_PATH));
    this.kafkaOutputPath = new Path(props.getString(DESTINATION_PATH));
    this.kafkaExecutionPath = new Path(props.getString(EXECUTION_PATH));
    // The blacklist becomes a set, which is handed to the ZooKeeper client to exclude those topics
    // from the pull.
    this.blackListTopics = new HashSet<String>(props.getStringList(BLACKLIST_TOPIC));
    this.tierName = props.getString("tier","hadoop-etl");
    this.hourlyDir = props.getString(KAFKA_HOURLY_PATH,"hourly");
    info("Dir Temp set to: " + kafkaTempPath);
    info("Dir Execution set to: " + kafkaExecutionPath);
    info("Dir Destination set to: " + kafkaOutputPath);
    info("Blacklist topics: " + props.getString(BLACKLIST_TOPIC));
  }

  @Override
  public void run() throws Exception {
    info("Starting Kafka ETL Job");
    info("Cleaning temp dir");

    Configuration conf = new Configuration();
    String hadoop_ugi = thisProps.getString("hadoop.job.ugi",null);

    if (hadoop_ugi != null) {
        conf.set("hadoop.job.ugi", hadoop_ugi);
    }

    FileSystem fs = FileSystem.get(conf);
    // The whole temp tree is deleted before any task starts, so leftovers from an interrupted run
    // are not mixed into new output; each task recreates its own temp directories.
    fs.delete(kafkaTempPath, true);

    zkClient = new KafkaZkClient(thisProps);
    zkClient.getTopics();
    // Pool size comes from num.threads with a default of 1, so topics run one after another unless
    // more threads are set.
    threadPool = Executors.newFixedThreadPool(thisProps.getInt(NUM_THREADS,DEFAULT_NUM_THREADS));

    List<String> priorityOrdering = thisProps.getStringList("priority.ordering", (List<String>)null);
    List<String> topicList = zkClient.getTopics(blackListTopics);
    priorityOrdering = orderPriority(topicList, priorityOrdering);

    for (String topic : priorityOrdering) {
      // Each topic gets its own Props object because its task puts per-topic keys into it later.
      Props props = new Props(thisProps);
      KafkaTopicETLJob kafkaPullJob = new KafkaTopicETLJob(topic, props);
      threadPool.submit(kafkaPullJob);
    }

    threadPool.shutdown();
    // awaitTermination returns false on each 30 second timeout, so this loop blocks until every
    // submitted topic task has finished.
    while(!threadPool.awaitTermination(30, TimeUnit.SECONDS)) {}

    info("Job has completed");
    // The failure is raised only after all topics have run, so one topic's failure does not stop
    // the others.
    if(hasFailed.get()) {
      error("Error has been found.");
      throw new RuntimeException("Job completed with error(s)");
    }
  }

  /**
   * Returns the priority topics first in their given order, then every other listed topic in its
   * original order; priority names are kept even when they are not in the topic list. Example:
   * topics [a, b, c] with priority [c, x] gives [c, x, a, b]. A null priority returns the topic
   * list unchanged.
   */
  private List<String> orderPriority(List<String> topics, List<String> priority) {
    if(priority == null){
      info("Priority List is null. No need to order");
      return topics;
    }

    final HashSet<String> prioritySet = new HashSet<String>(priority);
    final ArrayList<String> finalTopicList = new ArrayList<String>(priority);

    for (String topic : topics) {
      if(!prioritySet.contains(topic)) {
        finalTopicList.add(topic);
      }
    }

    info("Priority List is not null. No need to order");
    return finalTopicList;
  }

  /**
   * Pulls one topic; its paths and timestamps are fixed when run() builds the task, not when a
   * pool thread starts it.
   */
  private class KafkaTopicETLJob implements Runnable {
    private final String topic;
    private final Props props;
    private final Path topicExecutionPath;
    private final Path topicOutputPath;
    private final Path topicTempPath;
    private final long idNum;
    private final String executionId;

    public KafkaTopicETLJob(String topic, Props props) {
      this.topic = topic;
      this.props = props;
      this.topicTempPath = new Path(kafkaTempPath, topic);
      this.topicExecutionPath = new Path(kafkaExecutionPath, topic);
      this.topicOutputPath = new Path(kafkaOutputPath, topic+"/"+hourlyDir);

      // idNum tags moved data files and is passed to the pull job as execution.id; executionId
      // names the temp execution directory as execution-<millis>, the form the execution history
      // is searched by.
      this.idNum = System.currentTimeMillis();
      this.executionId = EXECUTION_PREFIX + "-" + System.currentTimeMillis();
    }

    @Override
    public void run() {
      KafkaETLJob.this.info("Running pull setup for " + topic);

      try {
        Configuration conf = new Configuration();
        String hadoop_ugi = props.getString("hadoop.job.ugi",null);

        if (hadoop_ugi != null) {
            conf.set("hadoop.job.ugi", hadoop_ugi);
        }

        FileSystem fs = FileSystem.get(conf);
        // Number of past execution directories to keep for the topic; values of 2 or less fall
        // back to 24.
        int oldExecution = props.getInt("backup.old.executions", 24);

        if(oldExecution > 2) {
          HadoopUtils.cleanupOlderVersions(fs, topicExecutionPath, oldExecution);
        } else {
          error(topic + " old Execution must be higher than 2. Defaulting to 24");
          HadoopUtils.cleanupOlderVersions(fs, topicExecutionPath, 24);
        }

        Path tempExecutionPath = new Path(topicTempPath, executionId);
        Path tempSetupPath = new Path(tempExecutionPath, SETUP_PATH);
        Path tempOutputPath = new Path(tempExecutionPath, OUTPUT_PATH);

        List<KafkaETLRequest> requests = zkClient.getRequest(topic);
        // A topic with no requests is skipped without setting the failure flag.
        if(requests.isEmpty()) {
          error(topic + " requests not found. Will not process");
          return;
        }
        KafkaTopicOffsetSetup setup = new KafkaTopicOffsetSetup(topic, zkClient.getRequest(topic));
    
        // Newest previous execution directory, or null on this topic's first run.
        Path lastExecutionPath = getLatestOffsetDirForTopic(fs, topicExecutionPath);
        
        KafkaETLCounts oldCounts = new KafkaETLCounts();

        long lastTimestamp = -1;
        if(lastExecutionPath != null) {
          // Retrieve the old offsets, these may be needed in subsequent steps
          String lastExecutionId = lastExecutionPath.getName().split("-")[1];
          Path outputExecutionPath = new Path(lastExecutionPath, OUTPUT_PATH);
          
          if(!fs.exists(outputExecutionPath)) {
            error("The last execution path has no output! Meaning no offsets etc.");
            throw new RuntimeException("Directory " + outputExecutionPath + " doesn't exist.");
          }

          info("Topic " + topic + " retrieving latest offsets from " + outputExecutionPath);
          // Offsets from the previous output are the starting point for this pull; a previous
          // execution that yields none is treated as a failure.
          int numOffsets = setup.retrieveOldOffsets(conf, outputExecutionPath);
          if(numOffsets == 0) {
            throw new RuntimeException("We did not read any old offsets!");
          }
          
          
          info("Topic " + topic + " retrieving old counts " + outputExecutionPath);
          oldCounts.loadCountsFromDir(conf, outputExecutionPath);
          // Passed to the pull job as last.run.timestamp; it stays -1 when there is no previous
          // execution.
          lastTimestamp = oldCounts.getLastTimestamp();
          System.out.println(topic + " lastTimestamp " + lastTimestamp);
          // Cool we have the counts, let's move the avro files then.
          moveAvroFiles(fs, outputExecutionPath, topicOutputPath, lastExecutionId);
        } 
        else {
          info("Topic " + topic + " old offsets not found.");
        }


        info("Creating Path " + tempSetupPath);
        fs.mkdirs(tempSetupPath);

        // Retrieve the new offsets 
        info("Write setup files");


        setup.writeSetupFiles(conf, tempSetupPath);
        
        long compressionEstimate = props.getLong("compression.factor.estimate",10);

        // Extraction size up to the latest offsets divided by compression.factor.estimate; e.g.
        // 5,000,000,000 with the default 10 gives 500,000,000 as estimated.data.size.
        long estimatedDataSize =  setup.estimateExtractionSize(OffsetRequest.LATEST_TIME())/compressionEstimate;
        System.out.println(topic + " estimated data size for: " + estimatedDataSize);

        // Lets run our first job
        if(props.getBoolean("run.data.pull",true)) {
          info("Invoking pull job");

          props.put("input.path", tempSetupPath.toString());
          props.put("output.path", tempOutputPath.toString());
          props.put("topic", topic);
          props.put("estimated.data.size", estimatedDataSize);
          props.put("last.run.timestamp", lastTimestamp);
          props.put("execution.id", idNum);

          KafkaTopicPullJob kafkaTopicPullJob = new KafkaTopicPullJob("kafka-pull-" + topic, props);
          // Registered before it runs so cancel() can cancel it mid-run.
          executingJobs.add(kafkaTopicPullJob);
          // Runs on this pool thread; the moves below start only after the pull returns.
          kafkaTopicPullJob.run();

          // Move files first
          if(props.getBoolean("run.move.data",true)) {
            Path newPath = moveFiles(fs, tempExecutionPath, topicExecutionPath, topicOutputPath);
            // Once the data pull has finished job, the output path will contain the output. 
            Path outputPath = new Path(newPath,OUTPUT_PATH);
            info(topic + " retrieving counts");

            KafkaETLCounts newCounts = new KafkaETLCounts();
            // Counts are read from the moved execution's output, because the temp directory has
            // been moved away by now.
            int numCounts = newCounts.loadCountsFromDir(conf, outputPath);

            if (numCounts > 0) { 
              ArrayList<URI> uri = new ArrayList<URI>(zkClient.getBrokersToUriMap().values());

              newCounts.postTrackingCountToKafka(tierName, uri);

            } else {
              error(topic + " pull has no count results");
            }
            // Run Distcp if requested to
            if(props.getBoolean("run.distcp",true)) {
              info("Running Distcp for " + topic);
              String sourceNameNode = props.get("source.namenode");

              List<String> targetUrl = props.getStringList("target.namenode");

              // One distcp per target namenode, run in sequence; each copies the topic's whole
              // hourly output directory to remote.dir/<topic>/<hourly dir>.
              for ( String url: targetUrl) {
                Props distProps = new Props();
                Path topicRemoteDir = new Path(props.getString("remote.dir"), topic + "/" + hourlyDir);
                distProps.put("topic", topic);
                distProps.put("hadoop.job.ugi", hadoop_ugi);
                distProps.put("source.path", topicOutputPath.toString());
                distProps.put("dest.path", topicRemoteDir.toString());
                distProps.put("source.namenode", sourceNameNode);
                distProps.put("target.namenode", url);
                KafkaHourlyDistcpJob distCpJob = new KafkaHourlyDistcpJob("distcp-hourly-" + topic,distProps);
                distCpJob.run();
              }
            }
          }
        } 
        else {
          info("Skipping data pull");
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        // this will get swallowed up, so setting the error flag first
        hasFailed.set(true);
      }
    }

    /**
     * Moves the finished temp execution directory into the topic's execution history, then files
     * its data under the hourly output path. Hadoop's rename places the source inside an existing
     * destination directory, so the moved directory is rebuilt as executionPath plus the temp
     * directory's name, e.g. <topic execution>/execution-<millis>. The execution path is created
     * first so the rename has an existing directory to move into.
     */
    private Path moveFiles(FileSystem fs, Path tempExecutionPath, Path executionPath, Path outputPath) throws IOException {
      // Then move all the completed files
      if(!fs.exists(executionPath)) {
        fs.mkdirs(executionPath);
      }

      Path newExecutionPath = new Path(executionPath, tempExecutionPath.getName());
      info("Moving dir " + tempExecutionPath + " to " + executionPath);
      if(!fs.rename(tempExecutionPath, executionPath)) {
        throw new RuntimeException("Cannot move " + tempExecutionPath + " to " + executionPath);
      }

      Path newOutputExecutionPath = new Path(newExecutionPath, OUTPUT_PATH);
      moveAvroFiles(fs, newOutputExecutionPath, outputPath, Long.toString(idNum));
      info("Finished moving files for topic " + topic);
      return newExecutionPath;
    }
    
    // Moves the topic's data files into hourly date directories, tagging them with the execution id
    private void moveAvroFiles(FileSystem fs, Path executionOutputPath, Path topicOutput, String executionId) throws IOException {
      if(!fs.exists(topicOutput)) {
        fs.mkdirs(topicOutput);
      }

      // Only files whose names start with the topic are moved; other entries in the output
      // directory stay where they are.
      FileStatus[] statuses = fs.listStatus(executionOutputPath, new PrefixFilter(topic));

      if(statuses.length > 0) {
        info(topic + " copying avro data files.");
      }
        
      for(FileStatus status : statuses) {
        // Extract date out of the file
        String fileName = status.getPath().getName();
      
        // Names are read as dash-separated parts; the second part carries the file's date.
        String[] splitName = fileName.split("-");

        DateTime time = LinkedInKafkaETLJob.FILE_DATE_FORMATTER.parseDateTime(splitName[1]);
        // The date becomes four nested directories, year/month/day/hour, under the topic output
        // path.
        String directory = OUTPUT_DATE_FORMAT.print(time);
        Path fileOutputPath = new Path(topicOutput, directory);

        if(!fs.exists(fileOutputPath)) {
          info("Creating " + fileOutputPath);
          if(!fs.mkdirs(fileOutputPath)) {
            throw new RuntimeException("Cannot create " + fileOutputPath);
          }
        }

        // The execution tag goes after the date, so parts A-D-P become A-D-tag-P, and files from
        // different executions in the same hour get different names.
        String newFileName = splitName[0] + "-" + splitName[1] + "-" + executionId + "-" + splitName[2];
        Path newFilePath =  new Path(fileOutputPath, newFileName);
        
        if(!fs.rename(status.getPath(),newFilePath)) {
          throw new RuntimeException("Cannot rename " + status.getPath() + " to " + newFilePath);
        }
      }
    } 
  }

  /**
   * Returns the last execution-prefixed child after sorting, or null when there is none.
   * FileStatus orders by path, so with millis suffixes of equal length the last entry is the
   * newest, e.g. execution-1300000000000 sorts after execution-1299999999999.
   */
  private Path getLatestOffsetDirForTopic(FileSystem fs, Path dir) throws IOException {
    FileStatus[] statuses = fs.listStatus(dir, new PrefixFilter(EXECUTION_PREFIX));
    
    if(statuses.length == 0) {
      return null;
    }
    
    Arrays.sort(statuses);
    return statuses[statuses.length-1].getPath();
  }

  /**
   * Accepts paths whose last name component starts with the prefix; used both for execution
   * directories and for topic data files.
   */
  private class PrefixFilter implements PathFilter
  {
    private String prefix;
    public PrefixFilter(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public boolean accept(Path path) {
      return path.getName().startsWith(prefix);
    }
  }

  @Override
  public void cancel() throws Exception {
    // shutdownNow interrupts running tasks and drops queued topics that have not started.
    threadPool.shutdownNow();
    // Need to kill the child jobs
    synchronized (executingJobs) {
      for (KafkaTopicPullJob hadoopJob: executingJobs) {
        hadoopJob.cancel();
      }
    }
  }
}
