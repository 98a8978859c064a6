/*
 * Loads user settings from a UTF-8 properties file in the application directory into fields,
 * starting from built-in defaults. Callers read and change the settings, and saveConfiguration or
 * close writes all of them back, so a try-with-resources block persists any changes when it exits.
 * The constructor logs through DebugUtils.getInstance(), so DebugUtils must already have been
 * created with a Context, or construction throws.
 */
package Application.v2;

import Application.CardApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

public class ConfigurationFileManager implements AutoCloseable
{
	private int timeouts;
	private PasswordContainer password;
	
	private boolean useSSL;
	private boolean enableSleepMode;
	private boolean enableMultiInstanceMode;
	
	private boolean configFilePresent;
	
	private String systemName;
	private String hostName;
	private String portNumber;
	private String languageVersion;
	private String username;
	private String path = CardApp.getApplicationDirectoryPath();
	
	
	/**
	 * Protected, so instances come from this package or a subclass. The configuration file name is
	 * appended to the directory path with no separator added.
	 */
	protected ConfigurationFileManager()
	{
		File file = new File(path + Constants.CONFIG_FILE_NAME);
		Properties settings = new Properties();
		
			
		/* set default settings (if not provided by configuration file) */
		timeouts = 5000;
		systemName = Constants.APPLICATION_NAME;
		hostName = "";
		portNumber = "443";
		username = "";
		enableSleepMode = true;
		useSSL = true;
		enableMultiInstanceMode = false;
		password = new PasswordContainer();
		languageVersion = "PL";
		
		/* if this is the first start or user removed configuration file */
		if (file.length() == 0)
		{
			// File.length() is 0 both for a missing file and for an empty one, so either case
			// keeps every default and marks the file absent.
			configFilePresent = false;
			DebugUtils.getInstance().log("Configuration file not found!");
			return;
		}
		
		DebugUtils.getInstance().log("Using config file: " + path + Constants.CONFIG_FILE_NAME);
		configFilePresent = true;
		
		try (
			InputStreamReader stream = new InputStreamReader(new FileInputStream(file), "UTF-8");
		)
		{
			settings.load(stream);
		}
		catch (IOException e) 
		{
			// After a read failure, settings stays empty or partly filled, and every getProperty
			// below falls back to its default.
			DebugUtils.getInstance().log("A problem occured on loading configuration from file!");
		}
		
		// A missing key gives 5000, while a value that is not a decimal integer makes parseInt
		// throw NumberFormatException out of the constructor.
		timeouts = Integer.parseInt(settings.getProperty("connectionTimeout", "5000"));
		systemName = settings.getProperty("systemName", systemName);
		hostName = settings.getProperty("hostName", hostName);
		portNumber = settings.getProperty("portNumber", portNumber);
		// Only the text "true", in any letter case, turns an option on; any other value, such as
		// "yes" or "1", turns it off.
		useSSL = settings.getProperty("useSSL", "true").toLowerCase().equals("true");
		enableSleepMode = settings.getProperty("enableSleepMode", "true").toLowerCase().equals("true");
		enableMultiInstanceMode = settings.getProperty("enableMultiInstanceMode", "false").toLowerCase().equals("true");
		// Loaded language codes are upper-cased, so "en" becomes "EN", whereas
		// setLanguageVersionFileName stores its argument as given.
		languageVersion = settings.getProperty("languageVersion", languageVersion).toUpperCase();
		username =  settings.getProperty("username", "");
		
		// The file holds the password in the form PasswordContainer encodes it, while getPassword
		// and setPassword work with the decoded characters.
		password.setEncodedPassword(settings.getProperty("password", ""));
	}
	
	
	/**
	 * Every close rewrites the file, even when nothing changed.
	 */
	@Override
	public void close()
	{
		saveConfiguration();
	}
	

	
	
	public void setTimeout(int timeout)
	{
		this.timeouts = timeout;
	}
	
	public void setSystemName(String systemName)
	{
		this.systemName = systemName;
	}
	
	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}
	
	public void setPortNumber(String portNumber)
	{
		this.portNumber = portNumber;
	}
	
	public void setLanguageVersionFileName(String languageVersion)
	{
		this.languageVersion = languageVersion;
	}
	
	public void setUserName(String userName)
	{
		this.username = userName;
	}
	
	public void setPassword(char[] password)
	{
		this.password.setDecodedPassword(password);
	}
	
	public void setSecureConnection(boolean secureConnection)
	{
		this.useSSL = secureConnection;
	}
	
	public void setSleepModeOption(boolean sleepModeOption)
	{
		this.enableSleepMode = sleepModeOption;
	}
	
	public void setMultiInstanceModeOption(boolean multiInstanceModeOption)
	{
		this.enableMultiInstanceMode = multiInstanceModeOption;
	}
	
	public void restoreDefaultLanguage()
	{
		this.languageVersion = "PL";
	}
	
	/**
	 * Rewrites the whole file from the current fields and drops any other keys the file held. A
	 * null string field makes setProperty throw NullPointerException, which the IOException
	 * handler does not catch.
	 */
	public void saveConfiguration()
	{
		Properties settings = new Properties();
		
		
		settings.setProperty("connectionTimeout", String.valueOf(timeouts));
		settings.setProperty("systemName", systemName);
		settings.setProperty("hostName", hostName);
		settings.setProperty("portNumber", portNumber);
		settings.setProperty("useSSL", useSSL ? "true" : "false");
		settings.setProperty("enableSleepMode", enableSleepMode ? "true" : "false");
		settings.setProperty("enableMultiInstanceMode", enableMultiInstanceMode ? "true" : "false");
		settings.setProperty("languageVersion", languageVersion);
		settings.setProperty("username", username);
		settings.setProperty("password", password.getEncodedPassword());
		
		try (
				OutputStreamWriter stream = new OutputStreamWriter(new FileOutputStream(path + Constants.CONFIG_FILE_NAME), "UTF-8");
			)
		{
			settings.store(stream, null);
		}
		catch (IOException e) 
		{
			DebugUtils.getInstance().log("Cannot save configuration file!");
		}
	}
	
	
	public boolean isConfigFilePresent()
	{
		return configFilePresent;
	}
	
	public int getTimeout()
	{
		return timeouts;
	}
	
	public String getSystemName()
	{
		return systemName;
	}
	
	public String getHostName()
	{
		return hostName;
	}
	
	public String getPortNumber()
	{
		return portNumber;
	}
	
	public String getUserName()
	{
		return username;
	}
	
	public String getLanguageVersionFileName()
	{
		return languageVersion;
	}
	
	/**
	 * Returns the same field as getLanguageVersionFileName.
	 */
	public String getLanguage()
	{
		return languageVersion;
	}
	
	public char[] getPassword()
	{
		return this.password.getDecodedPassword();
	}
	
	public boolean useSecureConnection()
	{
		return useSSL;
	}
	
	public boolean getSleepModeOption()
	{
		return enableSleepMode;
	}
	
	public boolean getMultiInstanceModeOption()
	{
		return enableMultiInstanceMode;
	}
}
