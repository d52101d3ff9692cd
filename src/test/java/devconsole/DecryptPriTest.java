/*
 * Checks the exit codes of the DecryptPri command line by writing password-encrypted private keys
 * and bad inputs into a temporary folder, starting the program in a child JVM and comparing its
 * exit status. keyFile and write put inputs on disk, and run builds the java command from the
 * current java.home and class path. Each call to run replaces output, so it only holds the text of
 * the latest run.
 */
package devconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a child JVM, since main ends in System.exit, and checks its exit codes.
 */
public class DecryptPriTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Merged stdout and stderr of the latest run; testMissingOptions reads it to check that no
	 * NullPointerException trace was printed.
	 */
	private File output;

	@Test
	public void testCheck() throws Exception {
		String key = keyFile("RSA", "secret");
		assertEquals(0, run("-p", "secret", "-i", key));
		// The same key file opened with a different password is expected to end with 3.
		assertEquals(3, run("-p", "wrong", "-i", key));
	}

	@Test
	public void testBadInput() throws Exception {
		assertEquals(4, run("-p", "secret", "-i", new File(folder.getRoot(), "missing.der").getPath()));
		assertEquals(5, run("-p", "secret", "-i", write(new byte[] { 1, 2, 3 })));
		// EncryptedPrivateKeyInfo with the algorithm OID 1.2.3.4 and one byte of data
		byte[] unknownAlgorithm = { 0x30, 0x0a, 0x30, 0x05, 0x06, 0x03, 0x2a, 0x03, 0x04, 0x04, 0x01, 0x00 };
		assertEquals(6, run("-p", "secret", "-i", write(unknownAlgorithm)));
		// An EC key encrypted with the right password is expected to end with 7 rather than 0.
		assertEquals(7, run("-p", "secret", "-i", keyFile("EC", "secret")));
	}

	@Test
	public void testMissingOptions() throws Exception {
		String key = keyFile("RSA", "secret");
		assertEquals(1, run("-i", key));
		assertEquals(2, run("-p", "secret"));
		// A parse error ends the run with 1 before validateOptions reads the command line.
		assertEquals(1, run("-i", key, "-p"));
		assertFalse(new String(Files.readAllBytes(output.toPath())).contains("NullPointerException"));
	}

	@Test
	public void testHelp() throws Exception {
		assertEquals(0, run("--help"));
	}

	private String keyFile(String algorithm, String password) throws Exception {
		byte[] encoded = KeyPairGenerator.getInstance(algorithm).generateKeyPair().getPrivate().getEncoded();
		// At init this cipher picks its own salt and iteration count; getParameters carries them
		// into the EncryptedPrivateKeyInfo so the program can rebuild the same key from the
		// password.
		Cipher cipher = Cipher.getInstance("PBEWithSHA1AndDESede");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithSHA1AndDESede").generateSecret(new PBEKeySpec(password.toCharArray())));
		return write(new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(encoded)).getEncoded());
	}

	private String write(byte[] bytes) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), bytes);
		return file.getPath();
	}

	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), "devconsole.DecryptPri"));
		command.addAll(Arrays.asList(args));
		// A new file per run keeps earlier runs' text out of the check.
		output = folder.newFile();
		// Merging stderr sends stack traces into the file, and waitFor returns the child's exit
		// code.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start().waitFor();
	}

}
