/*
 * Runs VerifyResultsJob through JobRunner against a temporary data directory that holds a 10-byte
 * a.txt and a small counts CSV. An in-process GreenMail SMTP server on a dynamic port receives the
 * report mail. setUp points the mail.smtp.port system property at that server, and restorePort
 * puts back whatever value was there before. run assembles the base job properties, appends each
 * test's overrides, runs the job, and checks the outcome and the subject. The tests then read the
 * HTML body and the attachment.
 */
package com.linkedin.batch.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import azkaban.common.jobs.JobRunner;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.linkedin.batch.JsonFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerifyResultsJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());
    private String port, data, csv;

    @Before
    public void setUp() throws Exception {
        // setProperty returns the previous value, which is kept so restorePort can restore it. A
        // null means the property was unset.
        port = System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        data = tmp.newFolder("data").getPath();
        // Ten bytes, exactly data.floor=10, so the size check passes at its lower bound.
        Files.write(new File(data, "a.txt").toPath(), "0123456789".getBytes());
        csv = tmp.getRoot() + "/counts.csv";
        // Row Members has 5 in column 1 and 70 in column 2, and the tests expect it to match
        // counts.rows=members. Row other is not configured.
        Files.write(new File(csv).toPath(), "Members,5,70\nother,x\n".getBytes());
    }

    @After
    public void restorePort() {
        if (port == null)
            System.clearProperty("mail.smtp.port");
        else
            System.setProperty("mail.smtp.port", port);
    }

    /** Runs the job (later lines override), checks it fails or not and the subject; returns the mail. */
    private MimeMultipart run(boolean fails, String... overrides) throws Exception {
        // Clears earlier mail so that each call within one test counts only its own two messages.
        smtp.purgeEmailFromAllMailboxes();
        List<String> lines = new ArrayList<String>(Arrays.asList("job.class=" + VerifyResultsJob.class.getName(),
                "mail.host=127.0.0.1", "email.addresses=ops@localhost,dev@localhost", "email.subject=Report",
                "email.sender.address=batch@localhost", "verify.params=data", "data.path=" + data, "data.floor=10",
                "data.ceiling=2k", "data.fileExists=a.txt", "file.validation=counts", "counts.path=" + csv,
                "counts.rows=members", "counts.row.members.columns=1,2", "counts.row.members.1.floor=1",
                "counts.row.members.1.ceiling=10", "counts.row.members.2.name=Active"));
        lines.addAll(Arrays.asList(overrides));
        try {
            JobRunner.run(JsonFiles.properties(tmp.getRoot(), "verify.job", lines.toArray(new String[0])));
            // An AssertionError thrown here is not a RuntimeException, so it escapes the catch and
            // fails the test.
            assertFalse(fails);
        } catch (RuntimeException e) {
            assertTrue(fails);
            assertEquals("Verification Check has failed!", e.getMessage());
        }
        MimeMessage[] mails = smtp.getReceivedMessages();
        // One message arrives per address in email.addresses.
        assertEquals(2, mails.length);
        // The subject is email.subject followed by Passed or Failed.
        assertEquals("Report " + (fails ? "Failed" : "Passed"), mails[0].getSubject());
        return (MimeMultipart) mails[0].getContent();
    }

    private static String html(MimeMultipart mail) throws Exception {
        assertTrue(mail.getBodyPart(0).isMimeType("text/html"));
        return (String) mail.getBodyPart(0).getContent();
    }

    @Test
    public void runnerMailsPassedReportWithAttachment() throws Exception {
        // Creates the SMTP account that mail.user and mail.password log in with.
        smtp.setUser("batch@localhost", "batch", "secret");
        MimeMultipart mail = run(false, "email.title=Nightly", "email.hdfs.attachment=" + csv,
                                 "email.hdfs.attachment.prefix=counts", "mail.user=batch", "mail.password=secret");
        String body = html(mail);
        assertTrue(body, body.startsWith("<h2>Nightly</h2>"));
        assertTrue(body, body.contains("PASSED: data data has 10b bytes which is between the expected range of 10b and 2kb"));
        assertTrue(body, body.contains("PASSED: The expected files a.txt exists."));
        assertTrue(body, body.contains("PASSED: members.1 value 5 between 1 and 10"));
        // Column 2 has only a name and no floor or ceiling, so its range is reported as 0 to
        // Long.MAX_VALUE.
        assertTrue(body, body.contains("PASSED: Active value 70 between 0 and 9,223,372,036,854,775,807"));
        assertFalse(body.contains("FAILED"));
        BodyPart attachment = mail.getBodyPart(1);
        // The attachment name is the prefix, a dash, a timestamp of four digits and four
        // dash-separated two-digit groups, then .csv.
        assertTrue(attachment.getFileName(), attachment.getFileName().matches("counts-\\d{4}(-\\d\\d){4}\\.csv"));
        // sent 7bit, so its lines arrive ending in CRLF
        assertEquals("Members,5,70\r\nother,x\r\n", new String(attachment.getInputStream().readAllBytes()));
    }

    @Test
    public void failedCheckMailsFailedReportThenFails() throws Exception {
        // Ceiling 4 is below the value 5. The size check is untouched and still passes.
        String body = html(run(true, "counts.row.members.1.ceiling=4"));
        assertTrue(body, body.contains("FAILED: members.1 value 5 not between 1 and 4"));
        assertTrue(body, body.contains("PASSED: data data has 10b"));

        body = html(run(true, "data.fileExists=a.txt,b.txt"));
        assertTrue(body, body.contains("b.txt expected but not found."));
        // a failed directory check skips the file checks
        assertFalse(body.contains("Checking file"));

        // Floor 11 is one byte above the 10-byte a.txt.
        body = html(run(true, "data.floor=11"));
        assertTrue(body, body.contains("FAILED: data data has 10b bytes which is outside the expected 11b and 2kb"));

        body = html(run(true, "data.path=" + data + "-missing"));
        assertTrue(body, body.contains("FAILED: data-missing is not accessable."));
    }
}
