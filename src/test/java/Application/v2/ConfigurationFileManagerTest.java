/*
 * Checks how ConfigurationFileManager reads and writes config.dat in the application directory:
 * defaults when the file is absent, a round trip of saved values with the password not stored in
 * clear, and how the language and boolean options are parsed. The file is deleted before and after
 * each test, so no test reads another's file.
 */
package Application.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Application.CardApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigurationFileManagerTest {

    private final File file = new File(CardApp.getApplicationDirectoryPath() + Constants.CONFIG_FILE_NAME);

    /**
     * The two annotations run this method around every test, and the DebugUtils instance is
     * created before any manager is built.
     */
    @BeforeEach
    @AfterEach
    void removeConfigurationFile() {
        DebugUtils.getInstance(new Context());
        file.delete();
    }

    @Test
    void defaultsWhenTheFileIsAbsent() {
        ConfigurationFileManager config = new ConfigurationFileManager();
        assertFalse(config.isConfigFilePresent());
        assertEquals("", config.getHostName());
        assertEquals("443", config.getPortNumber());
        assertEquals(5000, config.getTimeout());
        assertEquals("PL", config.getLanguageVersionFileName());
        assertTrue(config.useSecureConnection());
        assertTrue(config.getSleepModeOption());
        assertFalse(config.getMultiInstanceModeOption());
        // With no file, the password is a one-character array, not an empty one.
        assertEquals(1, config.getPassword().length);
    }

    @Test
    void savedValuesAreReadBackWithThePasswordEncoded() throws Exception {
        ConfigurationFileManager config = new ConfigurationFileManager();
        config.setHostName("127.0.0.1");
        config.setPortNumber("8443");
        config.setUserName("jan");
        config.setPassword("tajne hasło".toCharArray());
        config.setSecureConnection(false);
        config.setMultiInstanceModeOption(true);
        config.saveConfiguration();

        String stored = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        // The saved file must not contain the plain password.
        assertFalse(stored.contains("tajne"));

        ConfigurationFileManager read = new ConfigurationFileManager();
        assertTrue(read.isConfigFilePresent());
        assertEquals("127.0.0.1", read.getHostName());
        assertEquals("8443", read.getPortNumber());
        assertEquals("jan", read.getUserName());
        assertArrayEquals("tajne hasło".toCharArray(), read.getPassword());
        assertFalse(read.useSecureConnection());
        assertTrue(read.getMultiInstanceModeOption());
    }

    @Test
    void languageIsUpperCasedAndOnlyTrueReadsAsTrue() throws Exception {
        // In this file, en reads back as EN. TRUE and True both read as true, while yes reads as
        // false, so only the word true counts, in any letter case.
        Files.writeString(file.toPath(), "languageVersion=en\nuseSSL=TRUE\nenableSleepMode=yes\nenableMultiInstanceMode=True\n");
        ConfigurationFileManager config = new ConfigurationFileManager();
        assertEquals("EN", config.getLanguageVersionFileName());
        assertTrue(config.useSecureConnection());
        assertFalse(config.getSleepModeOption());
        assertTrue(config.getMultiInstanceModeOption());
    }
}
