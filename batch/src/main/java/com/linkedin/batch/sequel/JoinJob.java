/*
 * Configures and runs a Hadoop MapReduce job that joins JSON sequence files described by a
 * JoinBuilder. execute reads each input's value schema into a serializable JoinInfo, hands it to
 * the tasks through HadoopUtils.setSerializableInCache, adds the leaf input directories and blocks
 * until the job ends. Each mapper reads that JoinInfo back, finds which source its input file
 * belongs to, drops records that fail the filter conditions and emits the co-group key with the
 * value tagged by source id. Each reducer sorts the tagged values into one bucket per source,
 * joins them with JoinImpl, applies the selection and writes each row under a constant key.
 */
package com.linkedin.batch.sequel;

import com.google.common.collect.BiMap;
import com.linkedin.batch.serialization.JsonSequenceFileInputFormat;
import com.linkedin.batch.serialization.JsonSequenceFileOutputFormat;
import com.linkedin.batch.utils.HadoopUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.log4j.Logger;

import voldemort.serialization.Serializer;
import voldemort.serialization.json.JsonTypeDefinition;
import voldemort.serialization.json.JsonTypeSerializer;

/**
 * An api for running joins based on json joins built with a JoinBuilder
 */
public class JoinJob {

  private static final Logger logger = Logger.getLogger(JoinJob.class);
  /**
   * Only plain files directly inside this HDFS directory go on the task classpath; subdirectories
   * are not searched.
   */
  private static final String DEFAULT_HDFS_CLASSPATH = "/resources/lib";
  private static final int DEFAULT_NUM_REDUCERS = 50;

  /**
   * Setting this to null skips the HDFS classpath step in execute.
   */
  private String _hdfsClasspathDir = DEFAULT_HDFS_CLASSPATH;

  /**
   * Copied into the JobConf before the job's own settings, so a property with the same key as a
   * later setting is overwritten by that setting.
   */
  private final Properties props;

  public JoinJob() {
    this(new Properties());
  }

  public JoinJob(Properties props) {
    this.props = props;
  }

  /**
   * Build a join and execute it as a MapReduce job.
   * 
   * @see JoinBuilder
   * @param query
   * @param destination
   * @param hadoopUGI
   * @param overwriteOutput
   */
  public void execute(JoinBuilder query, String destination, String hadoopUGI, boolean overwriteOutput) {
    // Uses the job name "sequel-query" and, through the next overload, DEFAULT_NUM_REDUCERS.
    execute(query, destination, hadoopUGI, overwriteOutput, "sequel-query");
  }

  public void setHDFSClasspathDir(String classpathDir) {
    _hdfsClasspathDir = classpathDir;
  }

  public String getHDFSClasspathDir() {
    return _hdfsClasspathDir;
  }

  /**
   * Build a join and execute it as a MapReduce job.
   * 
   * @see JoinBuilder
   * @param query The input query to run
   * @param destination The destination path in HDFS for the output of the query
   * @param hadoopUGI The hadoop ugi to run the command as
   * @param overwriteOutput Should we replace the output if it exists?
   * @param jobName The name of the job
   */
  public void execute(JoinBuilder query,
                      String destination,
                      String hadoopUGI,
                      boolean overwriteOutput,
                      String jobName) {
    execute(query, destination, hadoopUGI, overwriteOutput, jobName, DEFAULT_NUM_REDUCERS);
  }

  /**
   * Build a join and execute it as a MapReduce job.
   * 
   * @see JoinBuilder
   * @param query The input query to run
   * @param destination The destination path in HDFS for the output of the query
   * @param hadoopUGI The hadoop ugi to run the command as
   * @param overwriteOutput Should we replace the output if it exists?
   * @param jobName The name of the job
   * @param numReducers The number of reduce tasks
   */
  public void execute(JoinBuilder query,
                      String destination,
                      String hadoopUGI,
                      boolean overwriteOutput,
                      String jobName,
                      int numReducers) {
    // Called first, before the query's inputs, filters or selection are read below.
    query.completed();
    try {

      JobConf conf = new JobConf(JoinJob.class);
      // The jar that holds this class is shipped so the tasks can load the mapper and reducer; if
      // none is found, the jar chosen by new JobConf(JoinJob.class) is kept.
      String jar = HadoopUtils.findContainingJar(getClass(), Thread.currentThread().getContextClassLoader());
      if(jar != null)
        conf.setJar(jar);
      // A null or empty UGI leaves hadoop.job.ugi at its configured value.
      if(hadoopUGI != null && hadoopUGI.length() > 0)
        conf.set("hadoop.job.ugi", hadoopUGI);

      // set the properties
      Enumeration<?> propsEnum = props.propertyNames();
      while(propsEnum.hasMoreElements()) {
        String key = propsEnum.nextElement().toString();
        conf.set(key, props.getProperty(key));
      }

      conf.setJobName(jobName);
      conf.setMapperClass(SequelJobMapper.class);
      conf.setReducerClass(SequelJobReducer.class);

      conf.setInputFormat(JsonSequenceFileInputFormat.class);
      conf.setOutputFormat(JsonSequenceFileOutputFormat.class);

      conf.setOutputKeyClass(BytesWritable.class);
      conf.setOutputValueClass(BytesWritable.class);

      conf.setNumReduceTasks(numReducers);
      // A null result from listStatus is skipped rather than failing the job.
      if(_hdfsClasspathDir != null) {
        FileSystem fs = FileSystem.get(conf);
        if(fs != null) {
          FileStatus[] status = fs.listStatus(new Path(_hdfsClasspathDir));
          if(status != null) {
            for(int i = 0; i < status.length; i++) {
              if(!status[i].isDir()) {
                Path path = new Path(_hdfsClasspathDir, status[i].getPath().getName());
                DistributedCache.addFileToClassPath(path, conf);
              }
            }
          }
        }
      }
      // This file system, not the one from FileSystem.get above, is used for schema reads, input
      // listing and output deletion.
      FileSystem fs = conf.getWorkingDirectory().getFileSystem(conf);
      // Must run before the cache step: building JoinInfo may install a default selection on the
      // query, and the reducers read that selection from the serialized copy.
      JoinInfo info = JoinInfo.build(query, fs);
      HadoopUtils.setSerializableInCache(conf, info);
      logger.info("Join output schema: " + info.getOutputType().toString());
      // Every output key is the int8 zero the reducer writes; values use the computed join schema.
      conf.set("reducer.output.key.schema", "'int8'");
      conf.set("reducer.output.value.schema", info.getOutputType().toString());

      // set limit on number of rows handled in each join
      conf.setInt("max.inner.product.size", query.getMaxInnerProductSize());

      List<String> inputDirectories = new ArrayList<String>();
      // get lowest level input directories
      for(int i = 0; i < query.getInputFiles().size(); i++) {
        String input = query.getInputFiles().get(i);
        PathFilter pathFilter = query.getPathFilters().get(i);
        inputDirectories.addAll(HadoopUtils.getLowestLevelDirectories(fs, new Path(input), pathFilter));
      }

      for(String input: inputDirectories) {
        SequenceFileInputFormat.addInputPath(conf, new Path(input));
        logger.info("Adding input file: " + input);
      }

      SequenceFileOutputFormat.setOutputPath(conf, new Path(destination));

      // Deletes the existing destination recursively before the run; without overwriteOutput
      // nothing is removed here.
      if(overwriteOutput)
        fs.delete(FileOutputFormat.getOutputPath(conf), true);

      // runJob blocks until the job finishes and throws IOException if it fails, which is rethrown
      // unchecked below.
      JobClient.runJob(conf);
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Represents all the information needed to map or reduce the query
   */
  private static class JoinInfo implements Serializable {

    private static final long serialVersionUID = 6895074128641911849L;
    private JoinBuilder query;
    private JsonTypeDefinition outputType;
    /**
     * Maps each input path to its numeric source id; the mapper uses the inverse to find the
     * co-grouper for its source.
     */
    private BiMap<String, Integer> idsByPath;
    /**
     * Holds only paths not excluded by shouldPathBeIgnored; its size sets the reducer's bucket
     * count.
     */
    private Map<Integer, JsonTypeDefinition> schemasById;
    private Map<Integer, Map<String, String>> renamingsById;

    /**
     * outputType is computed last because computeJoinType reads query, schemasById and
     * renamingsById.
     */
    protected JoinInfo(JoinBuilder query, Map<Integer, JsonTypeDefinition> schemasById) {
      this.query = query;
      this.idsByPath = query.getIdsByPath();
      this.schemasById = schemasById;
      this.renamingsById = query.getRenamingsById();
      this.outputType = computeJoinType();
    }

    public static JoinInfo build(JoinBuilder query, FileSystem fs) throws IOException {
      return new JoinInfo(query, getSchemas(query, fs));
    }

    /**
     * Get the schemas for each file in the current query
     * 
     * @param query
     * @param fs
     * 
     * @return
     * @throws IOException
     */
    private static Map<Integer, JsonTypeDefinition> getSchemas(JoinBuilder query, FileSystem fs) throws IOException {
      Map<Integer, JsonTypeDefinition> schemas = new HashMap<Integer, JsonTypeDefinition>();
      Map<String, Integer> indexes = query.getIdsByPath();
      // read the value schema of each input path that is not ignored
      for(Map.Entry<String, Integer> entry: indexes.entrySet()) {
        // An ignored path gets no schema, so its id also gets no input serializer in the reducer.
        if(!HadoopUtils.shouldPathBeIgnored(new Path(entry.getKey()))) {
          schemas.put(entry.getValue(),
                      HadoopUtils.getSchemaFromPath(fs, new Path(entry.getKey()), false).getValueType());
        }
      }
      return schemas;
    }

    /**
     * Merges every source's renamed fields into one record type; if two sources yield the same
     * field name, the later one in HashMap order wins. Example: source 0 {id, name} and source 1
     * {id, age} with no renames give {id, name, age}. With no selection, all merged columns are
     * selected and stored on the query, and the result is the selection's type applied to the
     * merged type.
     */
    public JsonTypeDefinition computeJoinType() {
      JoinImpl join = getJoinImpl();
      Map<String, Object> outputType = new HashMap<String, Object>();
      for(Map.Entry<Integer, JsonTypeDefinition> entry: schemasById.entrySet()) {
        // Casts each value schema's type to a map, so every input value type must be a record.
        Map<String, Object> renamed = join.rename((Map<String, Object>) entry.getValue().getType(),
                                                  renamingsById.get(entry.getKey()));
        outputType.putAll(renamed);
      }

      Transformation transformation = query.getSelection();
      if(transformation == null) {
        List<String> columns = new ArrayList<String>(outputType.keySet());
        transformation = new ColumnSelectionTransformation(columns);
        query.select(transformation);
      }
      String typeString = new JsonTypeDefinition(outputType).toString();
      return transformation.getType(JsonTypeDefinition.fromJson(typeString));
    }

    public JsonTypeDefinition getOutputType() {
      return outputType;
    }

    public JoinBuilder getQuery() {
      return query;
    }

    public Map<Integer, JsonTypeDefinition> getSchemasById() {
      return schemasById;
    }

    public BiMap<String, Integer> getIdsByPath() {
      return idsByPath;
    }

    /**
     * Builds a fresh JoinImpl on each call from the query's join types and renaming.
     */
    public JoinImpl getJoinImpl() {
      return new JoinImpl(query.getJoinTypes(), query.getRenaming());
    }

  }

  /**
   * Runs once per input split; configure fixes the source id, co-grouper and serializers from that
   * split's file before any map call.
   */
  public static class SequelJobMapper implements Mapper<BytesWritable, BytesWritable, BytesWritable, BytesWritable> {

    private JoinBuilder query;
    private String currentFile;
    private Transformation coGrouper;
    private JsonTypeSerializer keySerializer, valueSerializer;
    /**
     * Appended as a tag to every emitted value so the reducer knows which source it came from.
     */
    private int sourceId;

    @Override
    public void map(final BytesWritable keyBytes,
                    final BytesWritable valueBytes,
                    final OutputCollector<BytesWritable, BytesWritable> output,
                    Reporter reporter) throws IOException {
      Map<String, Object> value = (Map<String, Object>) valueSerializer.toObject(valueBytes.get());
      // filter out any records which do not meet the filter condition
      for(Condition c: query.getFilterConditions()) {
        if(!c.isSatisfied(value))
          return; // not caring about this record
      }
      Map<?, ?> groupKey = coGrouper.transform(value);
      // The tag is appended to the value bytes that are emitted next.
      HadoopUtils.appendTag(valueBytes, sourceId);
      output.collect(new BytesWritable(keySerializer.toBytes(groupKey)), valueBytes);

    }

    @Override
    public void configure(JobConf job) {
      try {
        // map.input.file holds the split's full URI; keeping only the path part lets it match the
        // plain paths in idsByPath.
        currentFile = new URI(job.get("map.input.file")).getPath();
        logger.info("Processing " + currentFile);
        JoinInfo info = (JoinInfo) HadoopUtils.readSerializableFromCache(job);
        query = info.getQuery();

        Map<String, Integer> ids = info.getIdsByPath();
        this.sourceId = getSourceId(currentFile, ids);
        // The source's path, found through the inverse map, is the key for the co-grouper lookup.
        String sourceName = info.getIdsByPath().inverse().get(sourceId);
        this.coGrouper = query.getCoGroupers().get(sourceName);

        JsonTypeDefinition valueType = JsonTypeDefinition.fromJson(job.getRaw("mapper.input.value.schema"));

        valueSerializer = new JsonTypeSerializer(valueType);
        // Keys are encoded with the type the co-grouper produces from this input's value type,
        // matching what map computes.
        keySerializer = new JsonTypeSerializer(coGrouper.getType(valueType));

      } catch(URISyntaxException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Tries the exact path, then each parent in turn. Example: for /data/a/part-00000 with ids
     * holding only /data/a, the second step returns that id. Throws once getParent returns null at
     * the root without a match.
     */
    public static int getSourceId(String currentFile, Map<String, Integer> ids) {
      Integer found = ids.get(currentFile);
      if(found != null)
        return found;

      Path path = new Path(currentFile);
      while(path != null) {
        String file = path.toUri().getPath();
        if(ids.containsKey(file))
          return ids.get(file);
        path = path.getParent();
      }
      throw new IllegalStateException("Could not file source id for file " + currentFile);
    }

    @Override
    public void close() throws IOException {}

  }

  /**
   * This reducer takes as input the co-group key bytes and the annotated grouped bytes and produces a join
   */
  public static class SequelJobReducer implements Reducer<BytesWritable, BytesWritable, BytesWritable, BytesWritable> {

    private Transformation select;
    private JoinInfo info;
    private Serializer outputSerializer;
    private Map<Integer, JsonTypeSerializer> inputSerializers;
    private JoinImpl joiner;
    private BytesWritable emptyKey;
    /**
     * Per-key value limit; configure falls back to Integer.MAX_VALUE when the setting is absent.
     */
    private int maxInnerJoinSize;

    @Override
    public void reduce(BytesWritable key,
                       Iterator<BytesWritable> valueBytes,
                       OutputCollector<BytesWritable, BytesWritable> output,
                       Reporter reporter) throws IOException {

      @SuppressWarnings("unchecked")
      List<Map>[] values = new List[inputSerializers.size()];
      for(int i = 0; i < values.length; i++)
        values[i] = new ArrayList<Map>();

      int count = 0;
      while(valueBytes.hasNext()) {
        // skip reducing if input bytes is larger than limit
        ++count;
        // With a limit of 1000, the 1001st value returns at once: values already gathered are
        // discarded, nothing is written for the key, and the skipped_keys counter rises by one.
        if(count > maxInnerJoinSize) {
          logger.info("Skipping rows for join with inner product larger than " + maxInnerJoinSize + " for key ");
          reporter.incrCounter("skipped", "skipped_keys", 1);
          return;
        }
        BytesWritable writable = valueBytes.next();
        byte[] value = writable.get();
        // The tag picks both the serializer that decodes the value and the bucket it goes into.
        int tag = HadoopUtils.readTag(writable);

        JsonTypeSerializer inputSerializer = inputSerializers.get(tag);

        @SuppressWarnings("unchecked")
        Map<String, Object> input = (Map<String, Object>) inputSerializer.toObject(value);
        values[tag].add(input);
      }
      // Each joined row goes through the selection and is written under the same empty key.
      for(Map<String, Object> m: joiner.join(values)) {
        Map<String, Object> transformed = select.transform(m);
        output.collect(emptyKey, new BytesWritable(outputSerializer.toBytes(transformed)));
      }
    }

    @SuppressWarnings("unchecked")
    public void configure(JobConf job) {
      this.info = (JoinInfo) HadoopUtils.readSerializableFromCache(job);
      // This is the selection computeJoinType installed when the query had none.
      this.select = info.getQuery().getSelection();
      this.outputSerializer = new JsonTypeSerializer(info.getOutputType());
      this.joiner = info.getJoinImpl();
      this.inputSerializers = new HashMap<Integer, JsonTypeSerializer>();
      for(Map.Entry<Integer, JsonTypeDefinition> entry: info.schemasById.entrySet())
        inputSerializers.put(entry.getKey(), new JsonTypeSerializer(entry.getValue()));
      // constant int8 zero used as the key of every output record
      this.emptyKey = new BytesWritable((new JsonTypeSerializer("'int8'")).toBytes((byte) 0));
      this.maxInnerJoinSize = job.getInt("max.inner.product.size", Integer.MAX_VALUE);

    }

    public void close() throws IOException {}

  }

}
