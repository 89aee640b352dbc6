/*
 * Configures and runs a Hadoop map-reduce that turns each adjacency list into pairwise edges. For
 * every unordered pair of entries in a configured column of each record, the mapper emits a key
 * and a merged value built by a pluggable connector. The reducer feeds the values that share a key
 * into a pluggable scorer and emits the score if the scorer accepts it. An optional combiner runs
 * the same scoring without filtering. Class names, schemas and the column name reach the tasks
 * through JobConf entries set in execute.
 */
package com.linkedin.batch.mr.squarer;

import azkaban.common.utils.Props;

import com.linkedin.batch.jobs.AbstractHadoopJob;
import com.linkedin.batch.serialization.JsonMapper;
import com.linkedin.batch.serialization.JsonReducer;
import com.linkedin.batch.serialization.JsonSequenceFileInputFormat;
import com.linkedin.batch.serialization.JsonSequenceFileOutputFormat;
import com.linkedin.batch.utils.HadoopUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;

/**
 * Squares out an adjacency list, producing an adjacency lists from the edges(links) of the original adjacency list.
 * Ie given an adjacency list like pairs of the form (x, f(x)), produced adjacency list like pairs of the form
 * (x, g(x,y)) where y in f(x). Usefull for extracting relationships between members with the same connections, 
 * and adding these relationships to a new adjacency list.
 */

@SuppressWarnings("deprecation")
public class SquareAdjacencyListJob extends AbstractHadoopJob
{
    
    public SquareAdjacencyListJob(String id, Props props)
    {
        super(id, props);
    }
    
    /**
     * Convenience overload that always turns the combiner on.
     */
    public void execute(String jobName,
                        Class<? extends SquareAdjacencyEdgeConnector> connectorClass,
                        Class<? extends SquareAdjacencyEdgeScorer> scorerClass,
                        String fileIn, 
                        String fileOut,
                        String adjListCol,
                        String edgeKeySchema,
                        String edgeValueSchema)
        throws IOException, URISyntaxException
    {
        execute(jobName, connectorClass, scorerClass, fileIn, fileOut, adjListCol, edgeKeySchema, edgeValueSchema, true);
    }
    
    /**
     * Blocks until the job ends. The two schemas serve both mapper and reducer output, so the
     * scorer's score maps must fit the same value schema as the connector's combined edges.
     */
    public void execute(String jobName,
            Class<? extends SquareAdjacencyEdgeConnector> connectorClass,
            Class<? extends SquareAdjacencyEdgeScorer> scorerClass,
            String fileIn, 
            String fileOut,
            String adjListCol,
            String edgeKeySchema,
            String edgeValueSchema,
            boolean useCombiner)
    throws IOException, URISyntaxException
    {
        JobConf conf = createJobConf(SquareAdjacencyListMapper.class);
        conf.setJarByClass(getClass());
        // Prefers the jar that holds the connector class, so that connector code reaches the
        // tasks; if no such jar is found, the jar set from this class above is kept.
        String jar = HadoopUtils.findContainingJar(connectorClass, Thread.currentThread().getContextClassLoader());
        if(jar != null)
            conf.setJar(jar);
        conf.setJobName(jobName);
        
        conf.setMapperClass(SquareAdjacencyListMapper.class);
        conf.setReducerClass(SquareAdjacencyListReducer.class);
        conf.setInputFormat(JsonSequenceFileInputFormat.class);
        conf.setOutputFormat(JsonSequenceFileOutputFormat.class);
        conf.setOutputKeyClass(BytesWritable.class);
        conf.setOutputValueClass(BytesWritable.class);
        
        // Fixed task counts; Hadoop treats the map count only as a hint but uses the reduce count
        // as given.
        conf.setNumMapTasks(3400);
        conf.setNumReduceTasks(800);
        if(useCombiner)
        {
            // Combiner output is fed back into the reducer's scorer through update, so a scorer
            // used with it must accept its own score maps as edges.
            conf.setCombinerClass(SquareAdjacencyListCombiner.class);
        }
        
        // The mapper and reducer configure methods read these keys back; setClass stores the class
        // name, which the tasks load with Class.forName.
        conf.setClass("squarer.connector", connectorClass, SquareAdjacencyEdgeConnector.class);
        conf.setClass("squarer.scorer", scorerClass, SquareAdjacencyEdgeScorer.class);
        conf.set("mapper.output.key.schema", edgeKeySchema);
        conf.set("mapper.output.value.schema", edgeValueSchema);
        conf.set("reducer.output.key.schema", edgeKeySchema);
        conf.set("reducer.output.value.schema", edgeValueSchema); 
        conf.set("squarer.adj_list_col", adjListCol);
        
        SequenceFileInputFormat.addInputPath(conf, new Path(fileIn));
        SequenceFileOutputFormat.setOutputPath(conf, new Path(fileOut));
        
        // Delete output file if it already exists.
        FileSystem fs = conf.getWorkingDirectory().getFileSystem(conf);
        // The recursive delete lets a rerun replace earlier output, since Hadoop refuses to write
        // into an output directory that already exists.
        if (fs.exists(new Path(fileOut)))
            fs.delete(new Path(fileOut), true);
        
        JobClient.runJob(conf);
    }

    
    @Override
    public void run()
    {
    }
    
    public static class SquareAdjacencyListMapper extends JsonMapper
    {
        private String adjListCol;
        private SquareAdjacencyEdgeConnector edgeConnector;
        
        @Override
        public void configure(JobConf conf)
        {
            super.configure(conf);
            adjListCol = conf.get("squarer.adj_list_col");
            try
            {
                edgeConnector = (SquareAdjacencyEdgeConnector)Class.forName(conf.get("squarer.connector")).newInstance();
            } catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        @Override
        public void mapObjects(Object key, Object value, OutputCollector<Object, Object> output, Reporter reporter) throws IOException
        {
            // The column must hold a list of edge maps; if the column is missing, connections is
            // null and size() throws.
            ArrayList<Map<String, ?>> connections = (ArrayList<Map<String, ?>>) ((Map<String, Object>)value).get(adjListCol);
            // Emits one record per unordered pair, n*(n-1)/2 in all, always with the earlier edge
            // first: a list of 4 edges yields (0,1),(0,2),(0,3),(1,2),(1,3),(2,3). Lists of 0 or 1
            // edge emit nothing.
            for (int i = 0; i < connections.size(); i++)
            {
                Map<String, ?> edge1 = connections.get(i);
                for (int j = i + 1; j < connections.size(); j++)
                {
                    Map<String, ?> edge2 = connections.get(j);
                    output.collect(edgeConnector.getKey(edge1, edge2), edgeConnector.combine(edge1, edge2));
                    // Signals liveness inside the pair loop, whose work grows quadratically with
                    // list length.
                    reporter.progress();
                }
            }
        }
    }
    
    public static class SquareAdjacencyListReducer extends JsonReducer
    {
        /**
         * One scorer instance builds up state across the values of a key and is reused for every
         * key in the task.
         */
        private SquareAdjacencyEdgeScorer edgeScorer;
        /**
         * When true, every key is emitted unfiltered, so shouldCollect only decides in the final
         * reduce.
         */
        protected boolean isCombiner = false;
        
        @Override
        public void configure(JobConf conf)
        {
            super.configure(conf);
            try
            {
                // The scorer class needs a public no-argument constructor; any failure to load or
                // create it stops the task.
                edgeScorer = (SquareAdjacencyEdgeScorer)Class.forName(conf.get("squarer.scorer")).newInstance();
            } catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        
        @Override
        public void reduceObjects(Object key, Iterator<Object> values, OutputCollector<Object, Object> collector, Reporter reporter)
                throws IOException
        {
            while(values.hasNext())
            {
                Map<String, ?> edge = (Map<String, ?>) values.next();
                edgeScorer.update(edge);
                reporter.progress();
            }
            Map<String, ?> score = edgeScorer.score();
            if(isCombiner || edgeScorer.shouldCollect(score))
                collector.collect(key, edgeScorer.score());
            // Clears the built-up state so the next key starts fresh; without it, scores would mix
            // across keys.
            edgeScorer.reset();
        }
    }
    
    /**
     * Scores like the reducer but never filters, so partial scores reach the reducer intact.
     */
    public static final class SquareAdjacencyListCombiner extends SquareAdjacencyListReducer
    {
        public SquareAdjacencyListCombiner()
        {
            isCombiner = true;
        }
    }
}
