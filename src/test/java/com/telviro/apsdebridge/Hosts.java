package com.telviro.apsdebridge;

import com.invoqsystems.integration.util.APWSBridge;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import standins.StandIns;

/**
 * Test helper: the stand-in hosts, started once for all tests from a copy of the shipped settings,
 * and the working folder (target/work, holding config/ and spool/) in which the bridge runs as a
 * process of its own, as its users start it.
 */
final class Hosts {

	static final File WORK = new File("target/work");

	static final StandIns STAND_INS = new StandIns();

	static final APWSBridge AP = new APWSBridge("localhost", "18080", "http");

	private static boolean started = false;

	/**
	 * Output and exit code of one bridge run
	 */
	static class Run {
		String output;
		int exitCode;
	}

	private Hosts() {
	}

	/**
	 * Starts the stand-ins on the first call; then empties them, the working folder's spool and
	 * settings changes, and the database.
	 */
	static void reset() throws Exception {
		File config = new File(WORK, "config");
		FileUtils.deleteDirectory(config);
		FileUtils.copyDirectory(new File("config"), config);
		setOpenSetting("APJC_PATH", new File("stubs/apjc").getAbsolutePath());
		setOpenSetting("SDE_INTEGRATION_ENGINE_CHANGE_PAUSE_IN_MS", "0");
		if (!started) {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			startStandIns();
			started = true;
		}
		STAND_INS.apServer.reset();
		STAND_INS.integrationEngine.reset();
		for (String spool : new String[] { "spool/in", "spool/out" }) {
			FileUtils.deleteDirectory(new File(WORK, spool));
			new File(WORK, spool).mkdirs();
		}
		sql("TRUNCATE TABLE _SMDBA_.TelviRo RESTART IDENTITY", "TRUNCATE TABLE _SMDBA_.[Support Staff] RESTART IDENTITY",
				"TRUNCATE TABLE _SMDBA_.Groups RESTART IDENTITY", "TRUNCATE TABLE _SMDBA_.[Groups Details]");
	}

	/**
	 * Replaces the setting's line in the working folder's apsde.open.properties, or removes it
	 * when the value is null.
	 */
	static void setOpenSetting(String name, String value) throws IOException {
		File file = new File(WORK, "config/" + IniProperties.OPEN_FILE);
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
			if (!line.startsWith(name + "=")) {
				lines.add(line);
			}
		}
		if (value != null) {
			lines.add(name + "=" + value);
		}
		Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
	}

	static void sql(String... statements) throws SQLException {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	/**
	 * Returns each row of the query as its columns joined by "|".
	 */
	static List<String> rows(String query) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(query)) {
			while (resultSet.next()) {
				List<String> columns = new ArrayList<String>();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
					columns.add(resultSet.getString(i));
				}
				rows.add(String.join("|", columns));
			}
		}
		return rows;
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:jtds:sqlserver://localhost:1433/SDE", "sde", "sde");
	}

	/**
	 * Returns a post as the Integration Engine stand-in keeps it: the URL of the shipped settings
	 * ending in the given path, and the XML document of the data element's contents.
	 */
	static String post(String path, String data) {
		return "http://localhost:18081/sde/" + path + " <?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>" + data + "</data>";
	}

	/**
	 * Writes a reply file into the working folder's spool/in.
	 */
	static void reply(String name, String contents) throws IOException {
		FileUtils.writeStringToFile(new File(WORK, "spool/in/" + name), contents, StandardCharsets.UTF_8);
	}

	/**
	 * Runs the bridge's main class in the working folder, with the test class path.
	 */
	static Run run(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(APSDEBridge.class.getName());
		for (String arg : args) {
			command.add(arg);
		}
		Process process = new ProcessBuilder(command).directory(WORK).redirectErrorStream(true).start();
		Run run = new Run();
		run.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		run.exitCode = process.waitFor();
		return run;
	}

	/**
	 * Runs the bridge with the stand-ins stopped, then starts them again.
	 */
	static Run runWithHostsDown(String... args) throws Exception {
		STAND_INS.stop();
		try {
			return run(args);
		} finally {
			startStandIns();
		}
	}

	private static void startStandIns() throws Exception {
		STAND_INS.start(new File(WORK, "config"), new File(WORK, "data"));
	}
}
