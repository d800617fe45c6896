/*
 * Checks that SignerController.filterValidCertificates, called with the arguments used here (true,
 * 2), keeps only one of four certificates made with keytool. The kept one is currently valid and
 * has digitalSignature usage. The keys are copied into a BouncyCastle PKCS12 store with no entry
 * password, as a card would expose them. A second test checks that two CertificateKey values whose
 * serials differ only in letter case, and whose issuer arguments differ, count as one in a
 * HashSet.
 */
package controller.sign;

import static org.junit.Assert.assertEquals;

import controller.Controller;
import dorsaZo.src.u434u43e.CertificateKey;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import model.Model;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reglas de los certificados de acceso (regla 2) sobre un almacén software creado en la prueba. */
public class CertificadosLoginTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/**
	 * Runs the JDK's keytool to add one EC key pair, valid for 30 days, to the same p12 on every
	 * call. Extra options go last, so "-startdate -2y" with 30 days of validity yields an already
	 * expired certificate. The process must exit with 0.
	 */
	private void certificado(final File p12, final String alias, final String... extra) throws Exception {
		final List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "clave1",
				"-alias", alias, "-dname", "CN=" + alias, "-keyalg", "EC", "-validity", "30"));
		Collections.addAll(cmd, extra);
		assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor());
	}

	@Test
	public void soloEntranLosCertificadosDeAccesoVigentes() throws Exception {
		final File p12 = new File(carpeta.getRoot(), "tarjeta.p12");
		// The four certificates cover each case. "acceso" has digitalSignature and
		// keyEncipherment, "firma" has only nonRepudiation, "caducado" expired long ago, and
		// "sinUsos" has no KeyUsage extension.
		certificado(p12, "acceso", "-ext", "KeyUsage=digitalSignature,keyEncipherment");
		certificado(p12, "firma", "-ext", "KeyUsage=nonRepudiation");
		certificado(p12, "caducado", "-ext", "KeyUsage=digitalSignature", "-startdate", "-2y");
		certificado(p12, "sinUsos");
		final KeyStore origen = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			origen.load(in, "clave1".toCharArray());
		}
		// Como en una tarjeta, la clave privada se lee sin contraseña.
		Security.addProvider(new BouncyCastleProvider());
		final KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		// Loading with null stream and password creates an empty store to copy into.
		ks.load(null, null);
		for (final String alias : Collections.list(origen.aliases())) {
			// Each key is stored with a null password and its full chain, so the filter reads keys
			// the same way as from a card.
			ks.setKeyEntry(alias, origen.getKey(alias, "clave1".toCharArray()), null, origen.getCertificateChain(alias));
		}

		final List<SignerUnity> validos = SignerController.filterValidCertificates(new Controller(new Model()), ks,
				ks.aliases(), true, 2);

		// Only "acceso" survives; missing usage, nonRepudiation alone and expiry each exclude a
		// certificate.
		assertEquals(1, validos.size());
		assertEquals("acceso", validos.get(0).getAlias());
	}

	@Test
	public void unaClavePorNumeroDeSerie() {
		assertEquals(1, new HashSet<>(List.of(new CertificateKey("CN=A", "0a1b", "CN=AC 1"),
				new CertificateKey("CN=A", "0A1B", "CN=AC 2"))).size());
	}
}
