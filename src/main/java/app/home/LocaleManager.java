package app.home;

import app.config.AppConfig;

import java.io.File;

/**
 * The program's settings (language, command station and its address), kept in
 * {@code <home>/config/config.properties} through {@link AppConfig}. Every setter
 * writes the file at once.
 */
public final class LocaleManager {

    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_STATION_TYPE = "commandstation.type";
    private static final String KEY_CS3_HOST = "cs3.host";
    private static final String KEY_CS3_PORT = "cs3.port";
    private static final String KEY_ESU_HOST = "esu.host";
    private static final String KEY_ESU_PORT = "esu.port";

    /** The CS3's CAN-over-Ethernet TCP port. */
    public static final int DEFAULT_CS3_PORT = 15731;
    /** The ECoS text protocol port. */
    public static final int DEFAULT_ESU_PORT = 15471;

    private static LocaleManager instance;

    private LocaleManager() {
    }

    public static synchronized LocaleManager getInstance() {
        if (instance == null) {
            instance = new LocaleManager();
        }
        return instance;
    }

    /** True once the first-run setup has chosen a command station type. */
    public boolean isConfigured() {
        return getConfigFile().isFile() && getStationType() != null;
    }

    public File getConfigFile() {
        return RailKernelHome.getConfigFile();
    }

    public String getLanguage() {
        return AppConfig.getString(KEY_LANGUAGE, "en");
    }

    public void setLanguage(String language) {
        setProperty(KEY_LANGUAGE, language);
    }

    /** The command station type: CS3, ESU or NONE. */
    public String getStationType() {
        return AppConfig.getString(KEY_STATION_TYPE, null);
    }

    /** The same setting as {@link #getStationType()}, under the name the factory reads. */
    public String getCommandStationType() {
        return getStationType();
    }

    public void setStationType(String stationType) {
        setProperty(KEY_STATION_TYPE, stationType);
    }

    public String getCs3Host() {
        return AppConfig.getString(KEY_CS3_HOST, null);
    }

    public void setCs3Host(String host) {
        setProperty(KEY_CS3_HOST, host);
    }

    public int getCs3Port() {
        return AppConfig.getInt(KEY_CS3_PORT, DEFAULT_CS3_PORT);
    }

    public void setCs3Port(int port) {
        setProperty(KEY_CS3_PORT, String.valueOf(port));
    }

    public String getEsuHost() {
        return AppConfig.getString(KEY_ESU_HOST, null);
    }

    public int getEsuPort() {
        return AppConfig.getInt(KEY_ESU_PORT, DEFAULT_ESU_PORT);
    }

    public String getProperty(String key, String defaultValue) {
        return AppConfig.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return AppConfig.getInt(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        AppConfig.saveValue(key, value == null ? "" : value);
    }

    /** Writes the current settings to the configuration file. */
    public void save() {
        AppConfig.saveValue(KEY_LANGUAGE, getLanguage());
    }

    /** Reads the configuration file again. */
    public void refresh() {
        AppConfig.reload();
    }
}
