/*
 * Checks job output against configured limits and mails an HTML report of the results. The
 * constructor reads mail and recipient settings from the props. run optionally attaches a file
 * from the Hadoop file system, then calls checkDirectories and checkFileResults. checkDirectories
 * compares each listed path's recursive byte size with a floor and ceiling and tests for expected
 * files. checkFileResults reads comma-separated result files and range-checks chosen numeric
 * columns of chosen rows. Both checks write list items into the same message, whose subject gets
 * Passed or Failed appended, and the email is sent before a failure is raised, so a failed run
 * still reports.
 */
package com.linkedin.batch.jobs;

import azkaban.common.jobs.AbstractJob;
import azkaban.common.utils.Props;

import com.linkedin.batch.utils.EmailMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A job that verifies that the data in a given directory has certain characteristics like size etc. This is
 * a powerful tool to avoid bad data from being pushed due to algorithm or data issues.  Non-matches produces
 * an email and the job fails.  Otherwise you should get a success email.
 */
public class VerifyResultsJob extends AbstractJob {
	
	/**
	 * Job configuration; run reads it again and passes it to both checks, which look up their
	 * per-path and per-file keys in it.
	 */
	private Props _props;
	private String _mailHost;
    private String _mailUser;
    private String _mailPassword;
	private String _subjectLine;
	private String _senderEmail;
	private String _attachment;
	/**
	 * Recipients from email.addresses; run adds all of them to the message.
	 */
	private List<String> _emailList;
	
	/**
	 * Tracks the allowed range (floor to ceiling) for a value, together with the
	 * column index it is read from and the name it is reported under.
	 */
	private class Range {
		private long ceiling = Long.MAX_VALUE, floor = 0;
		/**
		 * Zero-based position into the fields of a comma-split line, where field 0 holds the row
		 * key matched against the range map.
		 */
		private int index = 0;
		private String name;
		
		public Range(String name, int index, long ceiling, long floor) {
			this.ceiling = ceiling;
			this.floor = floor;
			this.index = index;
			this.name = name;
		}

		public int getIndex() { return index; }
		public long getCeiling() { return ceiling; }
		public long getFloor() { return floor; }
		public String getName() { return name; }
	};

	/**
	 * Reads all mail settings up front: email.subject and email.sender.address have no defaults,
	 * the mail host falls back to localhost and the credentials fall back to empty strings.
	 */
	public VerifyResultsJob(String name, Props props) {
		super(name);
		this._props = props;
        this._mailHost = _props.getString("mail.host", "localhost");
        this._mailUser = _props.getString("mail.user", "");
        this._mailPassword = _props.getString("mail.password", "");
        this._emailList = _props.getStringList("email.addresses");
        // A null default means no attachment is wanted; run tests for it before touching the file
        // system.
        _attachment = _props.getString("email.hdfs.attachment", null);
        _subjectLine = _props.getString("email.subject");
        _senderEmail = _props.getString("email.sender.address");

	}



	@Override
	public void run() throws Exception {
		EmailMessage message = new EmailMessage(_mailHost, _mailUser, _mailPassword);
		if (_attachment != null)
        {
            info("Attaching results file " + _attachment);
            // A minute-level timestamp keeps prefixed attachment names apart across runs, e.g.
            // prefix report becomes report-<year-month-day-hour-minute>.csv.
            DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd-HH-mm");
            FileSystem fs = FileSystem.get(new Configuration());
            String resultsFile =  _props.get("email.hdfs.attachment");
            InputStream stream = fs.open(new Path(resultsFile));
            
            String fileName = null;
            if ( _props.containsKey("email.hdfs.attachment.prefix") ) {
            	fileName = _props.getString("email.hdfs.attachment.prefix") + "-" + dateFormat.print(new DateTime()) + ".csv";
            } else {
            	// Without a prefix the attachment keeps the last path component of the source
            	// file.
            	Path resultsPath = new Path(resultsFile);
            	fileName = resultsPath.getName();
            }
            message.addAttachment(fileName, stream);
        }
    		
		message.addAllToAddress(_emailList);
		message.setFromAddress(_senderEmail);
		message.setMimeType("text/html");
		message.println("<h2>" + _props.getString("email.title", "Results") + "</h2>");
		// optional message to send
		message.println(_props.getString("email.message", ""));

		info("Checking directories");
		boolean passed = checkDirectories(_props, message);
		
		// If checkDirectories returned false, the && short-circuits and checkFileResults does not
		// run at all.
		passed = passed && checkFileResults(_props, message);

        if (passed) {
        	message.setSubject(_subjectLine +" Passed");
        } else {
        	message.setSubject(_subjectLine +" Failed");
        }

		message.sendEmail();
		info("Email sent");

		if (!passed) {
			throw new RuntimeException("Verification Check has failed!");
		}
	}
	
	
	/**
	 * Method examines all the results files listed in prop under file.validation to check if 
	 * the configured column values of each row are within their ranges.
	 */
	private boolean checkFileResults(Props prop, EmailMessage msg) throws IOException {
		// Expected layout for a param p: p.path, p.rows, p.row.<key>.columns, and per column
		// p.row.<key>.<col>.ceiling, .floor and .name. The ceiling defaults to Long.MAX_VALUE and
		// the floor to 0, so a column with no bounds set fails only on negative values.
		List<String> files = prop.getStringList("file.validation");
		
		FileSystem fs = FileSystem.get(new Configuration());
		boolean passed = true;
		msg.println("<ul>");
		for(String param : files) {
			
			// A fresh map per file, so row rules never carry over from one file to the next.
			Map<String, List<Range>> map = new HashMap<String, List<Range>>();
			String path = prop.getString(param + ".path");
			List<String> rows = prop.getStringList(param + ".rows");
			for (String key : rows) {
				List<String> columns = prop.getStringList(param + ".row." + key + ".columns");
				List<Range> ranges = map.get(key);
				// Duplicate keys in the rows list share one list, so the ranges of their columns
				// are all appended to it.
				if (ranges == null) {
					ranges = new ArrayList<Range>();
					map.put(key, ranges);
				}
				for (String column : columns) {
					String columnPrefix = param +".row." + key + "." + column;
					long ceiling = prop.getLong(columnPrefix + ".ceiling", Long.MAX_VALUE);
					long floor = prop.getLong(columnPrefix + ".floor", 0);
					// The default report name joins row key and column, e.g. row total with column
					// 2 gives total.2.
					String name = prop.getString(columnPrefix + ".name", key +"." + column);
					// Column names must be integer field positions; any other name throws
					// NumberFormatException.
					int index = Integer.parseInt(column);
					ranges.add(new Range(name, index, ceiling, floor));
				}
			}
			
			Path filePath = new Path(path);
			InputStream stream = fs.open(new Path(path));
			info("File name: " + filePath.getName());
			msg.println("<li>Checking file "+ filePath.getName());
			msg.println("<ul>");
			// The finally block closes the stream even when a row fails to parse and throws.
			try {
				passed = passed && checkResultsFromInputStream(msg, map, stream);
			} finally {
				stream.close();
			}
			msg.println("</ul>");
			msg.println("</li>");
		}
		
		msg.println("</ul>");
		
		return passed;
	}
	
	
	/**
	 * Scans the stream line by line and checks every configured column of each matching row. It
	 * keeps going after a failure, so every out-of-range value is listed, and returns false if any
	 * value fails.
	 */
	private boolean checkResultsFromInputStream(EmailMessage msg, Map<String, List<Range>> rangeMap, InputStream stream) throws IOException {
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		// Groups digits in thousands, e.g. 1234567 prints as 1,234,567.
		DecimalFormat df = new DecimalFormat("###,###,###,###,###");
		boolean passed = true;
		
		String line = reader.readLine();
		while (line != null) {
			// String.split drops trailing empty fields, so an index past the last non-empty field
			// throws ArrayIndexOutOfBoundsException.
			String[] split = line.split(",");
			// Only the first field is lower-cased, so row keys in the props must be lower case to
			// match; lines with keys that are not configured are skipped.
			List<Range> rangeList = rangeMap.get(split[0].toLowerCase());
			if (rangeList != null) {
				for(Range range : rangeList) {
					// A non-numeric field throws NumberFormatException, which ends the whole
					// check.
					long checkValue = Long.parseLong(split[range.getIndex()]);
					long ceiling = range.getCeiling();
					long floor = range.getFloor();
					
					info("Checking that value " + split[0] +"." + range.getIndex() +"="+checkValue+" is <= " + floor + " and >= " + ceiling);
					// Both bounds are inclusive: with floor 10 and ceiling 20, the values 10 and
					// 20 both pass.
					if (checkValue <= ceiling && checkValue >= floor) {
						VerifyResultsJob.printSuccessLi(msg, "PASSED: " + range.getName() + " value " + df.format(checkValue)  + " between " + df.format(floor) +" and " + df.format(ceiling));
					} else {
						VerifyResultsJob.printErrorLi(msg, "FAILED: " +range.getName() + " value " + df.format(checkValue) + " not between " + df.format(floor) + " and " + df.format(ceiling));
						passed = false;
					}
				}
			}
			line = reader.readLine();
		}
		return passed;
	}

	/**
	 * Checks all the dirs and files in the dirs to make sure they match
	 * 
	 * Validation loads the directories under key verify.params and divided by comma
	 * 
	 * For each directory, we check the size of the data is within a range defined.
	 * 
	 * If files are expected in the directory (listed under the fileExists key) those files are checked for
	 * existence.
	 * 
	 * @throws IOException
	 */
	public boolean checkDirectories(Props props, EmailMessage message) throws IOException {
		// verify.params is split on commas into param names; each name prefixes its own .path,
		// .ceiling, .floor and .fileExists keys.
		List<String> dataCheck = props.getStringList("verify.params", ",");
		FileSystem fs = FileSystem.get(new Configuration());
		boolean passed = true;
		
		message.println("<ul>");
		
		// for each directory load, validate a range and then validate a list of files if it exists
		for (String paramName: dataCheck) {
			message.println("<li>"+ paramName + "</li>");
			message.println("<li>");
			message.println("<ul>");
			
			info("Param name: " + paramName);
			
			Path path = new Path(props.getString(paramName + ".path"));
			// The defaults accept any non-negative size.
			long ceiling = props.getBytes(paramName + ".ceiling", Long.MAX_VALUE);
			long floor = props.getBytes(paramName + ".floor", 0);
			
			long total = dus(fs, path);
			// An unreadable path gives a total of -1, which fails here whenever the floor is 0 or
			// more; it is then reported as not accessible rather than as out of range.
			boolean passesFileCheck = total <= ceiling && total >= floor;
			if (passesFileCheck) {
				VerifyResultsJob.printSuccessLi(message, "PASSED: " + path.getName() + " data has " + VerifyResultsJob.memoryUsage(total)  + " bytes which is between the expected range of " + VerifyResultsJob.memoryUsage(floor) +" and " + VerifyResultsJob.memoryUsage(ceiling));
			} else {
				if (total == -1) {
					VerifyResultsJob.printErrorLi(message, "FAILED: " + path.getName() + " is not accessable.");
				}
				else {
					VerifyResultsJob.printErrorLi(message, "FAILED: " + path.getName() + " data has " +VerifyResultsJob.memoryUsage(total) + " bytes which is outside the expected " + VerifyResultsJob.memoryUsage(floor) +" and " + VerifyResultsJob.memoryUsage(ceiling));
				}
				passed = false;
			}
			
			List<String> fileCheck = props.getStringList(paramName + ".fileExists", ",");
			// The loop stops at the first missing file, so only that file is reported; if the
			// directory itself was unreadable, the message says that instead.
			if (fileCheck != null && fileCheck.size() > 0) {
				boolean allExists = true;
				for (String file: fileCheck) {
					Path filePath = new Path(path, file);
					if (!fs.exists(filePath)) {
						if (total == -1) {
							VerifyResultsJob.printErrorLi(message, "FAILED: " + path.getName() + " is not accessable.");
						}
						else {
							VerifyResultsJob.printErrorLi(message, "FAILED: " + filePath + " expected but not found.");
						}
						allExists = false;
						passed = false;
						break;
					}
				}

				if (allExists) {
					// Reports the raw configured string rather than the split list.
					VerifyResultsJob.printSuccessLi(message, "PASSED: The expected files " +props.getString(paramName + ".fileExists")+ " exists.");
				}
			}
			message.println("</ul>");
			message.println("</li>");
		}
		
		message.println("</ul>");
		
		return passed;
	}
	
	/**
	 * Green list item; printErrorLi below is the red one. Callers must already have opened a ul in
	 * the message.
	 */
	private static void printSuccessLi(EmailMessage msg, String message) {
		msg.println("<li style=\"color:#347C17\">");
		msg.println(message);
		msg.println("</li>");
	}

	private static void printErrorLi(EmailMessage msg, String message) {
		msg.println("<li style=\"color:#FF0000\">");
		msg.println(message);
		msg.println("</li>");
	}
	
	/**
	 * Method returns the size of the path in bytes, summing up all files below it
	 * recursively, or -1 if the path or one of its directories can't be read.
	 */
	private static long dus(FileSystem fs, Path path) {
		FileStatus fileStatus;
		try {
			fileStatus = fs.getFileStatus(path);
		} catch (IOException e1) {
			return -1;
		}
		
		long length = 0;
		
		// A directory sums its children recursively, so an empty directory gives 0; a -1 from any
		// child stops the walk and is passed up.
		if (fileStatus.isDir()) {
			FileStatus[] files;
			try {
				files = fs.listStatus(path);
			} catch (IOException e) {
				return -1;
			}
			for (FileStatus status : files) {
				long childLength = dus(fs, status.getPath());
				if (childLength == -1) {
					return -1;
				}
				length += childLength;
			}
			
			return length;
		}
		else {
			// A plain file contributes its own length in bytes.
			return fileStatus.getLen();				
		}
		
	}
	
	/**
	 * Picks the largest 1024-based unit the value strictly exceeds and prints up to two decimals,
	 * e.g. 1536 gives 1.5kb while exactly 1024 gives 1024b. The int products stay below
	 * Integer.MAX_VALUE, and negative values such as -1 fall through to the byte branch.
	 */
	private static String memoryUsage(long mem) {
		DecimalFormat df = new DecimalFormat("#.##");
		if (mem > (1024*1024*1024)) {
			double value = mem;
			value = value / (1024*1024*1024);

			return df.format(value) + "gb";
			
		} else if (mem > (1024*1024)) {
			double value = mem;
			value = value / (1024*1024);

			return df.format(value) + "mb";
			
		} else if (mem > 1024) {
			double value = mem;
			value = value / 1024;

			return df.format(value) + "kb";
		} else {
			return String.valueOf(mem) + "b";
		}
	}
}
