/*
 * Exercises the licence service against a private home directory: no licence, text that is not
 * Base64, Base64 that does not parse, and signed licences that fail verification. For each case,
 * import must refuse the licence without writing the licence file. A licence file written directly
 * must be read back with the matching status and no licence info. Licences come from signed, which
 * signs with a freshly generated RSA key rather than the product's key.
 */
package a.a.k;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Base64;
import java.util.EnumSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseServiceTest {

    @TempDir
    Path home;
    private String previousHome;
    private File licenseFile;

    /**
     * railkernel.home is a JVM-wide system property, so each test points it at its own temporary
     * directory. The licence file is then expected at home/license/LICENSE_FILE_NAME.
     */
    @BeforeEach
    void useFreshHome() {
        previousHome = System.getProperty("railkernel.home");
        System.setProperty("railkernel.home", home.toString());
        licenseFile = home.resolve("license").resolve(LicenseService.LICENSE_FILE_NAME).toFile();
    }

    @AfterEach
    void restoreHome() {
        // The previous value is restored exactly, including clearing the property when it was
        // unset, so later tests in the same JVM see the original home.
        if (previousHome == null) {
            System.clearProperty("railkernel.home");
        } else {
            System.setProperty("railkernel.home", previousHome);
        }
    }

    @Test
    void withoutLicenseFileTheResultIsMissing() {
        LicenseVerificationResult result = new LicenseService().getCurrentResult();
        assertEquals(LicenseStatus.MISSING, result.getStatus());
        assertNull(result.getLicenseInfo());
    }

    @Test
    void textThatIsNoLicenseIsRefusedAndNotStored() throws Exception {
        LicenseService service = new LicenseService();
        // The text contains spaces and an exclamation mark, which are outside the Base64 alphabet,
        // so it is refused with a message naming Base64.
        Exception ex = assertThrows(Exception.class, () -> service.importBase64License("this is no licence!"));
        assertTrue(ex.getMessage().contains("not Base64"), ex.getMessage());
        assertFalse(licenseFile.exists());
        assertEquals(LicenseStatus.MISSING, service.getCurrentResult().getStatus());

        Files.createDirectories(licenseFile.getParentFile().toPath());
        // This is valid Base64 of a single key-value line. It decodes but lacks the rest of a
        // licence and a signature, so a fresh service must report PARSE_ERROR rather than MISSING.
        Files.writeString(licenseFile.toPath(), Base64.getEncoder().encodeToString("product=RailKernel".getBytes()));
        LicenseVerificationResult stored = new LicenseService().getCurrentResult();
        assertEquals(LicenseStatus.PARSE_ERROR, stored.getStatus());
        assertNull(stored.getLicenseInfo());
    }

    @Test
    void licencesThatDoNotVerifyAreRefusedWithTheVerifierMessage() throws Exception {
        KeyPair otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        LocalDate nextYear = LocalDate.now().plusYears(1);
        LicenseService service = new LicenseService();

        // Each row pairs a licence with the message prefix the refusal must start with. All three
        // licences are signed with otherKey, so the last two rows require that expiry one day in
        // the past and a wrong product are reported instead of the bad signature.
        String[][] cases = {
                {signed(otherKey, "RailKernel", nextYear), "License signature is invalid."},
                {signed(otherKey, "RailKernel", LocalDate.now().minusDays(1)), "License expired on"},
                {signed(otherKey, "OtherProduct", nextYear), "License product mismatch"},
        };
        for (String[] c : cases) {
            Exception ex = assertThrows(Exception.class, () -> service.importBase64License(c[0]));
            assertTrue(ex.getMessage().startsWith(c[1]), ex.getMessage());
        }
        // None of the refused imports may leave a licence file behind or give the service licence
        // info.
        assertFalse(licenseFile.exists());
        assertNull(service.getCurrentResult().getLicenseInfo());

        // a stored licence that does not verify yields no licence info (so no edition) either
        Files.createDirectories(licenseFile.getParentFile().toPath());
        // The first case is valid except for its signature. It is written straight to disk,
        // bypassing import, and a new service must classify it as INVALID_SIGNATURE.
        Files.writeString(licenseFile.toPath(), cases[0][0]);
        LicenseVerificationResult stored = new LicenseService().getCurrentResult();
        assertEquals(LicenseStatus.INVALID_SIGNATURE, stored.getStatus());
        assertNull(stored.getLicenseInfo());
    }

    /** A licence in the import format, signed with a throwaway key that is not the product's. */
    private static String signed(KeyPair key, String product, LocalDate expiresAt) throws Exception {
        // Every licence is issued ten days ago with the same customer, limits and two features.
        // Only product and expiry vary between cases.
        LicenseInfo info = new LicenseInfo(product, "L-1", "Test Customer", "", "test@example.org",
                LicenseEdition.ENTERPRISE, 5, 50, 500, LocalDate.now().minusDays(10), expiresAt,
                EnumSet.of(LicenseFeature.FEEDBACKS, LicenseFeature.AUTOMATIC_DRIVING), null);
        // The signature covers only the canonical text. The import format appends a signature line
        // to that text and Base64-encodes the whole again.
        String canonical = LicenseCanonicalizer.canonicalize(info);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(canonical.getBytes(StandardCharsets.UTF_8));
        String text = canonical + "\nsignature=" + Base64.getEncoder().encodeToString(signature.sign());
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
