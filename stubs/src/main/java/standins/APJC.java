/*
 * Stand-in for APJC, the AP server's command-line client, run by the script stubs/apjc:
 * "--submit-file FILE" hands the transaction in FILE to the AP stand-in, found at the address in
 * the APJC_SERVER environment variable (http://localhost:18080 by default). It exits 0 when AP
 * took it, 10 when AP cannot be reached, 20 on a bad command line, 30 when FILE cannot be read
 * and 50 when AP refused it.
 */
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class APJC {

	public static void main(String[] args) {
		System.exit(submit(args));
	}

	private static int submit(String[] args) {
		if (args.length != 2 || !args[0].equals("--submit-file")) {
			System.err.println("Usage: apjc --submit-file FILE");
			return 20;
		}
		byte[] transaction;
		try {
			transaction = Files.readAllBytes(Paths.get(args[1]));
		} catch (IOException e) {
			System.err.println("Cannot read " + args[1] + ": " + e);
			return 30;
		}
		String server = System.getenv("APJC_SERVER");
		String answer;
		try {
			URLConnection connection = new URL((server == null ? "http://localhost:18080" : server) + "/apjc").openConnection();
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(transaction);
			}
			try (InputStream in = connection.getInputStream()) {
				answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			System.err.println("Cannot reach AP: " + e);
			return 10;
		}
		System.out.println(answer);
		return answer.equals("OK") ? 0 : 50;
	}
}
