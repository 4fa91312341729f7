/*
 * Checks that RailKernelHome.createDirectories builds its folder tree under the directory named by
 * the railkernel.home system property, places catalogue XML files and a templates README there,
 * and leaves a file the user edited untouched when it runs again. Each test points the property at
 * a fresh JUnit temp directory and restores the earlier value afterwards, so other tests see no
 * change.
 */
package app.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RailKernelHomeTest {

    @TempDir
    Path home;
    /**
     * Holds the property value from before the test, or null when it was unset, so restoreHome can
     * put it back.
     */
    private String previousHome;

    @BeforeEach
    void useFreshHome() {
        previousHome = System.getProperty("railkernel.home");
        // Set before any RailKernelHome call so the whole tree is created inside the temp
        // directory.
        System.setProperty("railkernel.home", home.resolve("RailKernel").toString());
    }

    @AfterEach
    void restoreHome() {
        if (previousHome == null) {
            // Cleared rather than set, because System.setProperty throws NullPointerException on a
            // null value.
            System.clearProperty("railkernel.home");
        } else {
            System.setProperty("railkernel.home", previousHome);
        }
    }

    @Test
    void startCopiesBundledCataloguesAndTemplatesAndKeepsUserFiles() throws Exception {
        RailKernelHome.createDirectories();

        File root = home.resolve("RailKernel").toFile();
        for (String dir : new String[] {"catalogues", "projects", "moves", "logs", "license", "config", "templates", "images"}) {
            assertTrue(new File(root, dir).isDirectory(), dir);
        }
        // listFiles returns null if the folder is missing, which is why the assertion below checks
        // for null before the length.
        File[] catalogues = RailKernelHome.getCataloguesDir().listFiles((d, name) -> name.endsWith(".xml"));
        assertTrue(catalogues != null && catalogues.length > 0);
        File readme = new File(RailKernelHome.getTemplatesDir(), "README.txt");
        assertTrue(readme.isFile());

        // a second start keeps what the user changed
        Files.writeString(catalogues[0].toPath(), "edited");
        // The second call must not overwrite the edited catalogue.
        RailKernelHome.createDirectories();
        assertEquals("edited", Files.readString(catalogues[0].toPath()));
    }
}
