/*
 * Runs a Hadoop job that groups the rows of a JSON sequence file by one or more key columns and
 * writes one row per group. Each output row holds the key columns plus a list of every row in that
 * group. execute reads the input schema from the first split's file metadata, derives the key and
 * value schemas, and stores the column list, the output key name and any Transformation in the
 * JobConf. DenormMapper and DenormReducer read these settings back in configure. DenormMapper
 * wraps each row in a one-element list. The combiner and the reducer concatenate those lists, and
 * the reducer drops groups that grow too large. run is the property-driven entry point and
 * forwards to execute.
 */
package com.linkedin.batch.sequel;

import azkaban.common.utils.Props;
import azkaban.common.utils.Utils;

import com.linkedin.batch.jobs.AbstractHadoopJob;
import com.linkedin.batch.serialization.JsonMapper;
import com.linkedin.batch.serialization.JsonReducer;
import com.linkedin.batch.serialization.JsonSequenceFileInputFormat;
import com.linkedin.batch.serialization.JsonSequenceFileOutputFormat;
import com.linkedin.batch.utils.HadoopUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.log4j.Logger;

import voldemort.serialization.json.JsonTypeDefinition;

/**
 * A Hadoop denormalization job.
 */
public class DenormalizerJob extends AbstractHadoopJob {

    public DenormalizerJob(String name, Props props) {
        super(name, props);
    }

    private static final Logger logger = Logger.getLogger(DenormalizerJob.class);

    /**
     * The single-column and no-transformation overloads all forward to the five-argument execute,
     * wrapping one column in an array and passing null when there is no transformation.
     */
    public void execute(String column,
                        String fileToDenormalize,
                        String outputKey,
                        String destination) {
        execute(new String[] { column }, fileToDenormalize, outputKey, destination, null);

    }

    public void execute(String column,
                        String fileToDenormalize,
                        String outputKey,
                        String destination,
                        Transformation transformation) {
        execute(new String[] { column }, fileToDenormalize, outputKey, destination, transformation);
    }

    public void execute(String[] columns,
                        String fileToDenormalize,
                        String outputKey,
                        String destination) {
        execute(columns, fileToDenormalize, outputKey, destination, null);
    }

    public void execute(String[] columns,
                        String fileToDenormalize,
                        String outputKey,
                        String destination,
                        Transformation transformation) {
        try {
            getProps().put("output.path", destination);
            JobConf conf = createJobConf(DenormMapper.class, DenormReducer.class);
            // The reducer can also serve as the combiner because mapper and reducer declare
            // identical key and value schemas, and concatenating row lists can be done in stages.
            // The combiner applies no row cap, so the reducer sees every row of a group.
            conf.setCombinerClass(DenormCombiner.class);

            conf.setInputFormat(JsonSequenceFileInputFormat.class);
            conf.setOutputFormat(JsonSequenceFileOutputFormat.class);

            conf.setOutputKeyClass(BytesWritable.class);
            conf.setOutputValueClass(BytesWritable.class);

            // Recursively removes any earlier output at the destination before the job is
            // submitted, since a Hadoop job fails if its output directory already exists.
            conf.getWorkingDirectory()
                .getFileSystem(conf)
                .delete(new Path(destination), true);

            SequenceFileInputFormat.addInputPath(conf, new Path(fileToDenormalize));

            // get the schema for the input
            FileSplit[] splits = (FileSplit[]) conf.getInputFormat().getSplits(conf, 0);
            // The schema comes only from the first split's file, so all input files are expected
            // to share it. An input with no splits makes splits[0] throw, and the catch below
            // wraps that failure.
            SequenceFile.Reader reader = new SequenceFile.Reader(splits[0].getPath().getFileSystem(conf), splits[0].getPath(), conf);
            SequenceFile.Metadata meta = reader.getMetadata();
            reader.close();

            JsonTypeDefinition valueSchema = JsonTypeDefinition.fromJson(meta.get(new Text("value.schema")).toString());
            // The key type is projected from the untransformed schema, before valueSchema may be
            // replaced, so key columns are typed from the original input even if the
            // transformation drops them.
            JsonTypeDefinition keyType = valueSchema.projectionType(columns);

            // if we have a transformation, use the derived schema
            if (transformation != null) {
                // The transformation's output schema becomes the schema of each row in the grouped
                // list. The object itself travels through the cache to the mapper, which reads it
                // in configure.
                valueSchema = transformation.getType(valueSchema);
                // cache the transformation
                HadoopUtils.setSerializableInCache(conf, transformation);
            }

            // For columns [a, b] and output key "group", this yields {'a':<type of a>,'b':<type of
            // b>,'group': [<row schema>]}, which is a record of the key columns plus a list of
            // rows.
            String typedefJsonString = "{";
            for (String column : columns) {
                typedefJsonString += "'" + column + "':" + keyType.subtype(column) + ",";
            }
            typedefJsonString += "'" + outputKey + "': [" + valueSchema.toString() + "]}";

            // Mapper and reducer declare the same key and value schemas, which is what lets the
            // reducer class also run as the combiner.
            conf.set("mapper.output.key.schema", keyType.toString());
            conf.set("mapper.output.value.schema", typedefJsonString);
            conf.set("reducer.output.key.schema", keyType.toString());
            conf.set("reducer.output.value.schema", typedefJsonString);

            // Builds the columns joined by commas, for example "a,b" for [a, b]. Mapper and
            // reducer split this string on ",", so a column name containing a comma would be split
            // in two.
            String denormalizerColumnList = "";
            for (int i = 0; i < columns.length; i++) {
                denormalizerColumnList += columns[i];
                if (i < columns.length - 1)
                    denormalizerColumnList += ",";
            }
            conf.set("denormalizer.column.list", denormalizerColumnList);
            conf.set("denormalizer.output_key", outputKey);

            // allow this input to be used in scratch jobs
            Path[] paths = SequenceFileInputFormat.getInputPaths(conf);

            SequenceFileOutputFormat.setOutputPath(conf, new Path(destination));
            // runJob blocks until the job ends and throws IOException if it fails. The catch turns
            // that into a RuntimeException.
            JobClient.runJob(conf);

            // allow paths to be used in scratch jobs
            for (Path path : paths)
                SequenceFileInputFormat.addInputPath(conf, path);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Emits, for each input row, a key map of the key columns and a value map of the same key
     * columns plus a one-element list under the output key.
     */
    public static class DenormMapper extends JsonMapper {

        private Set<String> _keyColumns;
        private String outputKey;
        private Transformation transformation;

        @SuppressWarnings("unchecked")
        @Override
        public void configure(JobConf conf) {
            super.configure(conf);
            // Built once per task so that each row's column check is a set lookup.
            _keyColumns = new HashSet(Arrays.asList(conf.get("denormalizer.column.list")
                                                        .split(",")));
            outputKey = conf.get("denormalizer.output_key");
            transformation = (Transformation) HadoopUtils.readSerializableFromCache(conf);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void mapObjects(Object key, Object value, OutputCollector<Object, Object> output, Reporter reporter) throws IOException {
            Map<String, Object> valMap = (Map<String, Object>) value;

            Map<String, Object> outputKeyMap = new HashMap<String, Object>();
            Map<String, Object> outputValMap = new HashMap<String, Object>();
            // Only key columns that the row actually contains are copied. A key column missing
            // from the row is absent from both maps rather than mapped to null.
            for (Map.Entry<String, Object> columnEntry : valMap.entrySet()) {
                if (_keyColumns.contains(columnEntry.getKey())) {
                    outputKeyMap.put(columnEntry.getKey(), columnEntry.getValue());
                    outputValMap.put(columnEntry.getKey(), columnEntry.getValue());
                }
            }

            // Key columns were copied before this step, so the key still holds the original values
            // even if the transformation removes or changes those columns.
            if (transformation != null) {
                valMap = transformation.transform(valMap);
            }

            // Wrapping the single row in a list gives every value the same shape, so the combiner
            // and reducer can simply concatenate lists.
            outputValMap.put(outputKey, Arrays.asList(valMap));

            output.collect(outputKeyMap, outputValMap);
        }

    }

    /**
     * Concatenates the row lists of all values sharing a key and emits one row holding the key
     * columns and the combined list.
     */
    public static class DenormReducer extends JsonReducer {

        private String[] columns;
        private String outputKey;
        private boolean combiner;

        @Override
        public void configure(JobConf conf) {
            super.configure(conf);
            columns = conf.get("denormalizer.column.list").split(",");
            outputKey = conf.get("denormalizer.output_key");
            // DenormCombiner is a distinct subclass, so this is true only in combiner instances.
            // Inside the reducer, getClass() is DenormReducer, which differs from the configured
            // combiner class.
            combiner = getClass() == conf.getCombinerClass();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void reduceObjects(Object key, Iterator<Object> values, OutputCollector<Object, Object> collector, Reporter reporter) throws IOException {
            HashMap<String, Object> denormalizedRow = new HashMap<String, Object>();

            ArrayList<Object> rows = new ArrayList<Object>();

            while (values.hasNext()) {
                Map<String, Object> valMap = (Map<String, Object>) values.next();
                // A mapper value carries one row, while a combiner value may already carry many.
                // addAll handles both cases the same way.
                rows.addAll((List<Object>) valMap.get(outputKey));
                // A group that reaches Short.MAX_VALUE (32767) rows is discarded whole, not
                // truncated. The counter goes up by one per discarded group. The combiner passes
                // every row on, so a group capped only across map tasks is discarded too.
                if (rows.size() >= Short.MAX_VALUE && !combiner) {
                    reporter.incrCounter("denorm", "skipped-rows", 1);
                    return;
                }
            }

            // Key column values are read from the key map, not from the rows, so the output
            // carries them even when the transformation dropped them from each row.
            for (String column : columns) {
                denormalizedRow.put(column, ((Map<String, Object>) key).get(column));
            }
            denormalizedRow.put(outputKey, rows);
            collector.collect(key, denormalizedRow);
        }
    }

    /**
     * Has no body of its own. It exists only so that the class comparison in configure can tell
     * combiner instances from reducer instances.
     */
    public static class DenormCombiner extends DenormReducer {}

    /**
     * Reads the settings from job properties. transformation.class, if present, must name a class
     * with a no-argument constructor. The group list key defaults to "group".
     */
    public void run() throws Exception {
        Transformation trans = null;
        if (getProps().containsKey("transformation.class")) {
            Class<? extends Object> transformationClass = Utils.loadClass(getProps().getString("transformation.class")
                                                                               .trim());
            trans = (Transformation) Utils.callConstructor(transformationClass, new Object[0]);
        }
        execute(getProps().getStringList("denorm.columns").toArray(new String[0]),
                getProps().getString("input.file"),
                getProps().getString("group.key.name", "group"),
                getProps().getString("output.file"),
                trans);
    }

}
