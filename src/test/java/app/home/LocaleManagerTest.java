/*
 * Tests that LocaleManager settings written under a temporary railkernel.home survive a refresh
 * and end up in its properties file. Before and after each test, the home property is switched and
 * the singleton refreshed. During a test it therefore reads the temporary directory, and
 * afterwards the earlier home.
 */
package app.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocaleManagerTest {

    @TempDir
    Path home;
    private String previousHome;

    @BeforeEach
    void useFreshHome() throws Exception {
        previousHome = System.getProperty("railkernel.home");
        System.setProperty("railkernel.home", home.toString());
        Files.createDirectories(home.resolve("config"));
        // The singleton keeps the settings it has loaded, so it has to reload from the new home.
        LocaleManager.getInstance().refresh();
    }

    @AfterEach
    void restoreHome() {
        if (previousHome == null) {
            System.clearProperty("railkernel.home");
        } else {
            System.setProperty("railkernel.home", previousHome);
        }
        LocaleManager.getInstance().refresh();
    }

    @Test
    void firstRunChoiceAndLanguageSurviveARefresh() throws Exception {
        LocaleManager settings = LocaleManager.getInstance();
        // An empty home counts as not configured.
        assertFalse(settings.isConfigured());

        // what the Launcher writes after the setup dialog
        settings.setStationType("CS3");
        settings.setLanguage("en");
        settings.setCs3Host("cs3.local");
        settings.setCs3Port(LocaleManager.DEFAULT_CS3_PORT);
        settings.save();
        // what PreferencesDialog does on OK
        settings.setLanguage("de");
        // save ran before setLanguage("de"), yet the file read below holds "de".
        settings.refresh();

        assertTrue(settings.isConfigured());
        assertEquals("CS3", settings.getStationType());
        assertEquals("CS3", settings.getCommandStationType());
        assertEquals("de", settings.getLanguage());
        assertEquals("cs3.local", settings.getCs3Host());
        // DEFAULT_CS3_PORT is 15731.
        assertEquals(15731, settings.getCs3Port());

        Properties file = new Properties();
        try (InputStream in = Files.newInputStream(settings.getConfigFile().toPath())) {
            file.load(in);
        }
        assertEquals("de", file.getProperty("language"));
        // getStationType and getCommandStationType give the same value, and the file stores it
        // under commandstation.type.
        assertEquals("CS3", file.getProperty("commandstation.type"));
    }
}
