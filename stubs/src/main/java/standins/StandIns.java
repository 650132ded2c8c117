/*
 * Starts the stand-ins of the hosts that APSDEBridge talks to, where its settings in config/ point:
 * the SDE database (H2's TCP server on port 1433, holding the database DATABASE_NAME, made with
 * the schema of sde-schema.sql when it is not there yet), the SDE Integration Engine and the AP
 * server (on APWS_PORT). Run from the project root, it keeps the database in stubs/data and runs
 * in the foreground until stopped.
 */
package standins;

import com.invoqsystems.foundation.security.UniversalTripleDES;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

public class StandIns {

	public final APServer apServer = new APServer();

	public final IntegrationEngine integrationEngine = new IntegrationEngine();

	private Server databaseServer;

	public static void main(String[] args) throws Exception {
		new StandIns().start(new File("config"), new File("stubs/data"));
		System.out.println("Stand-ins running: SDE database, Integration Engine, AP server. Ctrl-C stops them.");
	}

	public void start(File configDir, File dataDir) throws Exception {
		Properties openSettings = new Properties();
		try (InputStream in = new FileInputStream(new File(configDir, "apsde.open.properties"))) {
			openSettings.load(in);
		}
		UniversalTripleDES cipher = new UniversalTripleDES();
		cipher.initialize();
		Properties settings = cipher.loadProperties(new File(configDir, "apsde.encrypted.properties").getPath());

		String database = new File(dataDir, settings.getProperty("DATABASE_NAME").trim()).getAbsolutePath();
		try (Connection connection = DriverManager.getConnection("jdbc:h2:" + database + net.sourceforge.jtds.jdbc.Driver.H2_SETTINGS,
				settings.getProperty("DATABASE_USER").trim(), settings.getProperty("DATABASE_PASS").trim())) {
			RunScript.execute(connection, new InputStreamReader(StandIns.class.getResourceAsStream("/sde-schema.sql"), StandardCharsets.UTF_8));
		}
		databaseServer = Server.createTcpServer("-tcpPort", "1433", "-baseDir", dataDir.getAbsolutePath()).start();
		integrationEngine.start(openSettings);
		apServer.start(Integer.parseInt(settings.getProperty("APWS_PORT").trim()));
	}

	public void stop() {
		databaseServer.stop();
		integrationEngine.stop();
		apServer.stop();
	}
}
