package com.linkedin.batch.etl.kafka.mapred;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils
{
  /** Every date of the ETL, in file names and hourly directories, is printed and parsed in UTC. */
  public static final DateTimeZone ZONE = DateTimeZone.UTC;

  public static DateTimeFormatter getDateTimeFormatter(String pattern) {
    return DateTimeFormat.forPattern(pattern).withZone(ZONE);
  }
}
