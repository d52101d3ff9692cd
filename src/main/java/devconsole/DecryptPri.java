/*
 * Checks whether a password opens a password-encrypted PKCS#8 RSA private key file, and reports
 * the outcome only through stderr messages and the process exit status. main builds the options,
 * parses and validates them, reads the whole file, and decrypts it with a key derived from the
 * password and the algorithm named inside the file. It then rebuilds an RSA key from the result.
 * Status 0 means success, 1 and 2 mark argument problems, and 3 through 7 each map to one failure
 * kind during decryption.
 */
package devconsole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class DecryptPri {

	public static void main(String[] args) {

		Options options = generateOptions();
		CommandLine cmd = parseOptions(options, args);
		validateOptions(cmd, options);

		String password = cmd.getOptionValue("p");
		String in = cmd.getOptionValue("i");

		FileInputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			inputStream = new FileInputStream(new File(in));
			outputStream = new ByteArrayOutputStream();

			// Starting nRead at 0 makes the first write a no-op. read returns -1 at end of file,
			// which ends the loop after the last chunk has been written.
			byte[] baChunk = new byte[4096];
			int nRead = 0;
			while (nRead >= 0) {
				outputStream.write(baChunk, 0, nRead);
				nRead = inputStream.read(baChunk);
			}

			byte[] bytes = outputStream.toByteArray();

			// Parsing the DER bytes throws IOException on a malformed encoding, which lands in the
			// exit 5 branch.
			EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(bytes);

			// The PBE algorithm comes from the file itself, so an algorithm the runtime lacks
			// exits with 6.
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(encryptedPrivateKeyInfo.getAlgName());

			PBEKeySpec decryptionKeySpec = new PBEKeySpec(password.toCharArray());

			// generateSecret can also throw InvalidKeySpecException, which shares exit 7.
			SecretKey decryptionKey = keyFactory.generateSecret(decryptionKeySpec);

			// A password that cannot decrypt the data surfaces here as InvalidKeyException, giving
			// exit 3.
			PKCS8EncodedKeySpec keySpec = encryptedPrivateKeyInfo.getKeySpec(decryptionKey);

			KeyFactory kf = KeyFactory.getInstance("RSA");
			// The key is not kept. The call only confirms that the decrypted bytes form an RSA
			// key, and throws InvalidKeySpecException, exit 7, otherwise.
			kf.generatePrivate(keySpec);
		} catch (InvalidKeyException e) {
			System.err.println("Cannot decrypt private key. Maybe the password is wrong.");
			System.exit(3);
		} catch (FileNotFoundException e) {
			System.err.println("Cannot find input file. Please check input parameter.");
			System.exit(4);
		} catch (IOException e) {
			System.err.println("Cannot read date from input file. Please check input file.");
			System.exit(5);
		} catch (NoSuchAlgorithmException e) {
			System.err.println("Cannot find decrypt algorithm. Please check input file.");
			System.exit(6);
		} catch (InvalidKeySpecException e) {
			System.err.println("Cannot generate secret from inpu file. Please check input file.");
			System.exit(7);
		}

		System.exit(0);
	}

	/**
	 * System.exit does not return, so callers never receive the null that cmd starts as.
	 */
	private static CommandLine parseOptions(Options options, String[] args) {
		CommandLine cmd = null;
		CommandLineParser parser = new DefaultParser();
		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			e.printStackTrace();
			System.exit(1);
		}
		return cmd;
	}

	/**
	 * Help is checked first and exits 0 before the required checks. A missing p then exits 1 and a
	 * missing i exits 2, each after printing usage.
	 */
	private static void validateOptions(CommandLine cmd, Options options) {
		HelpFormatter formatter = new HelpFormatter();

		if (cmd.hasOption("help")) {
			formatter.printHelp("java -jar DecryptPri.jar", options, true);
			System.exit(0);
		}

		if (!cmd.hasOption("p")) {
			System.err.println("option 'p' or 'password' is required.");
			formatter.printHelp("java -jar DecryptPri.jar", options, true);
			System.exit(1);
		}

		if (!cmd.hasOption("i")) {
			System.err.println("option 'i' or 'in' is required.");
			formatter.printHelp("java -jar DecryptPri.jar", options, true);
			System.exit(2);
		}
	}

	private static Options generateOptions() {
		Options options = new Options();
		options.addOption("p", "password", true, "The password for the private key.");
		options.addOption("i", "in", true, "The path of the private key.");
		options.addOption("h", "help", false, "Print this usage.");

		// Marks them as required in the usage; validateOptions checks them.
		options.getOption("p").setRequired(true);
		options.getOption("i").setRequired(true);

		return options;
	}

}
