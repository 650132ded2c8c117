/*
 * Writes four reply files through Hosts and runs one bridge pass. It then checks which replies
 * reach the Integration Engine as posts and which are logged as invalid, and that the pass still
 * exits 0.
 */
package com.telviro.apsdebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Reply-file parsing, through a bridge pass and the posts that reach the Integration Engine.
 */
public class SpoolReaderTest {

	@Before
	public void setUp() throws Exception {
		Hosts.reset();
	}

	@Test
	public void replyFieldsAreSplitAtTheFirstThreeDelimiters() throws Exception {
		// This line has four delimiters, so everything after the third stays in the note,
		// including the delimiter itself.
		Hosts.reply("note", "NOTE[~AP~]7[~AP~]jdoe[~AP~]see[~AP~]this");
		Hosts.reply("close", "CLOSE[~AP~]8[~AP~]jdoe[~AP~]");
		// REOPEN is reported as invalid, and so is the next line, which has only two delimiters;
		// neither of them posts anything.
		Hosts.reply("type", "REOPEN[~AP~]9[~AP~]jdoe[~AP~]again");
		Hosts.reply("short", "NOTE[~AP~]10[~AP~]jdoe");

		Hosts.Run run = Hosts.run();

		assertEquals(run.output, 0, run.exitCode);
		List<String> posts = Hosts.STAND_INS.integrationEngine.posts();
		assertTrue(posts.toString(), posts.contains(Hosts.post("incident-details",
				"<incident>7</incident><description>NOTE</description><note>see[~AP~]this</note>")));
		assertTrue(posts.contains(Hosts.post("close-incident", "<incident>8</incident><closed_by>jdoe</closed_by>")));
		assertEquals(2, posts.size());
		assertTrue(run.output.contains("Invalid Spool File:REOPEN[~AP~]9[~AP~]jdoe[~AP~]again"));
		assertTrue(run.output.contains("Invalid Spool File:NOTE[~AP~]10[~AP~]jdoe"));
		// Rejected files also leave spool/in, not only the ones that were posted.
		assertEquals(0, new File(Hosts.WORK, "spool/in").list().length);
	}
}
