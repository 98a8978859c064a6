package Application;

import Application.v2.DebugUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteConnection;

/**
 * Coordinates several running instances through one SQLite file in the application directory. Each
 * instance owns a row in application_instances and keeps it alive from a guard thread. Busy
 * readers and the global readers lock hang off that row.
 */
public class CrossInstanceDatabase {
	private static final int instanceDataUpdateInterval = 2_000; /* in milliseconds */
	private static final int invalidInstanceNr = -1;
	private static final String dbName = "cardApp.db";
	private static final String initializationQuery =
		"CREATE TABLE IF NOT EXISTS application_instances\n"
		+ "(\n"
		+ "	id INTEGER NOT NULL PRIMARY KEY,\n"
		+ "	nr INTEGER NOT NULL,\n"
		+ "	validity INTEGER NOT NULL DEFAULT 5\n"
		+ ");\n"
		+ "CREATE TABLE IF NOT EXISTS busy_readers\n"
		+ "(\n"
		+ "	instance INTEGER NOT NULL,\n"
		+ "	reader_name VARCHAR(127) NOT NULL,\n"
		+ "	\n"
		+ "	FOREIGN KEY (instance) REFERENCES application_instances(id) ON DELETE CASCADE\n"
		+ ");"
		+ "CREATE TABLE IF NOT EXISTS global_readers_lock\n"
		+ "(\n"
		+ "	instance INTEGER NOT NULL,\n"
		+ "	FOREIGN KEY (instance) REFERENCES application_instances(id) ON DELETE CASCADE\n"
		+ ");";
	
	
	private int appInstanceNumber = invalidInstanceNr;
	private SQLiteConnection dbConn;
	private Thread appInstanceGuard;
	final AtomicBoolean instanceStatusUpdating = new AtomicBoolean(false);
	
	
	public CrossInstanceDatabase() throws ClassNotFoundException, SQLException
	{
		try
		{
			Class.forName("org.sqlite.JDBC").newInstance();
		}
		catch (Exception exc)
		{
			/* failures of explicit driver loading are ignored */
		}
		
		SQLiteConfig sqliteConfig = new SQLiteConfig();
		// SQLite enables foreign keys per connection. Without this, deleting an instance row would
		// not cascade to its busy_readers and global_readers_lock rows.
		sqliteConfig.setPragma(SQLiteConfig.Pragma.FOREIGN_KEYS, "ON");
		sqliteConfig.setPragma(SQLiteConfig.Pragma.JOURNAL_MODE, "OFF");
		dbConn = new SQLiteConnection(CardApp.getApplicationDirectoryPath(), dbName, sqliteConfig.toProperties());
		
		dbConn.setAutoCommit(true);
		// While another instance holds the file lock, statements wait up to 2.5 s before failing
		// as busy.
		dbConn.setBusyTimeout(2500);
		
		// Every table uses IF NOT EXISTS, so each instance can run this at startup.
		execute(initializationQuery);
	}
	
	/**
	 * Repeated calls return the number already assigned. A new number is the current maximum plus
	 * one, starting at 1 on an empty table. For example, with rows 1 and 3 the next number is 4.
	 */
	public int registerAppInstance() throws SQLException
	{
		if (appInstanceNumber != invalidInstanceNr)
		{
			return appInstanceNumber;
		}
		
		/* delete invalid application instances, ie. that forgot to unregister themselves at exit */
		execute(
			"DELETE FROM application_instances WHERE validity < 0;"
		);
		
		/* atomically get number for current instance */
		execute(
			"INSERT INTO application_instances (nr) "
			+ "SELECT IFNULL(MAX(i.nr), 0) + 1 "
			+ "FROM application_instances i;"
		);
		// The row this connection has just inserted, not the largest number, which another
		// instance may have inserted since.
		try (
			Statement stmt = dbConn.createStatement();
			ResultSet res = stmt.executeQuery(
				"SELECT nr FROM application_instances WHERE id = last_insert_rowid();"
			);
		)
		{
			res.next();
			appInstanceNumber = res.getInt(1);
		}
		
		
		/* keep track of the app instance presence by periodic validity update */
		appInstanceGuard = new Thread()
		{
			@Override
			public void run()
			{
				// The loop ends once unregisterAppInstance resets the number, which then joins
				// this thread.
				while (appInstanceNumber != invalidInstanceNr)
				{
					try (
						PreparedStatement updateAppInstanceValidityStatement = dbConn.prepareStatement(
							"UPDATE application_instances SET validity = 1 + 2 * (SELECT COUNT(*) FROM application_instances) WHERE nr = ?;"
						);
					)
					{
						// Other methods spin on this flag before issuing their statements.
						instanceStatusUpdating.set(true);
						updateAppInstanceValidityStatement.setInt(1, appInstanceNumber);
						updateAppInstanceValidityStatement.executeUpdate();
						instanceStatusUpdating.set(false);
						
						try
						{
							execute("UPDATE application_instances SET validity = validity - 1;");
							execute("DELETE FROM application_instances WHERE validity < 0;");
							// An exception in the decrement or delete skips the sleep, so the loop
							// retries at once.
							Thread.sleep(instanceDataUpdateInterval);
						}
						catch (Exception exc)
						{
							/* errors and interrupted sleep are ignored, the loop goes on */
						}
					}
					catch (SQLException exc)
					{
						/* just try again */
					}
				}
			}
		};
		
		appInstanceGuard.start();
		
		return appInstanceNumber;
	}
	
	public void unregisterAppInstance()
	{
		if (appInstanceNumber != invalidInstanceNr)
		{
			try (
				PreparedStatement query = dbConn.prepareStatement(
						"DELETE FROM application_instances WHERE nr = ?;"
				);
			)
			{
				// The number is bound before it is reset, so the delete still targets this
				// instance's row.
				query.setInt(1, appInstanceNumber);
				appInstanceNumber = invalidInstanceNr;
				// Can wait up to one update interval, about 2 s, for the guard to finish its
				// sleep.
				appInstanceGuard.join();
				query.executeUpdate();
			
			}
			catch ( Exception exc )
			{
				/* errors on unregistering are ignored */
			}
		}
	}
	
	/**
	 * Blocks until this instance holds the lock. Errors are logged and the whole procedure
	 * retried.
	 */
	public void acquireReadersGlobalLock()
	{
		final String checkLockQuery = "SELECT * FROM global_readers_lock;";
		
		
		/* I use the random number generator to reduce the probability of mutual blocking, IE. where the two or more instances repeat the lock acquiring continue at the same
		 * very moment so they end up blocking each other one after another...
		 */ 
		Random randomizer = new Random();
		// Seeding from the instance number gives each instance its own back-off sequence.
		randomizer.setSeed(456894559 / appInstanceNumber);
		
		// Drops any lock row this instance still holds, so a row found below belongs to another
		// instance.
		freeReadersGlobalLock();
		
		
		for(;;)
		{
			try
			{
				try (
					PreparedStatement lockCardReadersStatement = dbConn.prepareStatement(
						"INSERT INTO global_readers_lock (instance) SELECT id FROM application_instances WHERE nr = ? "
						+ "AND NOT EXISTS (SELECT * FROM global_readers_lock);"
					);
				)
				{
					lockCardReadersStatement.setInt(1, appInstanceNumber);
				
					while (true)
					{
						try (
							Statement stmt = dbConn.createStatement();
						)
						{
							while (instanceStatusUpdating.get());
							
							try (
								ResultSet res = stmt.executeQuery(checkLockQuery);
							)
							{
								if (res.next())
								{
									/* repeat lock acquiring procedure from the beginning */
									Thread.sleep(50 + randomizer.nextInt(100));
									continue;
								}
								
								break;
							}
							catch (InterruptedException exc)
							{
								/* interrupted wait: check the lock again */
								continue;
							}
						}
					}
				

					/* there are no locks -> we can lock the readers and return, unless another
					 * instance has locked them since the check: then the procedure repeats */
					if (lockCardReadersStatement.executeUpdate() > 0)
						break;
				}
			}
			catch (Exception e) 
			{
				DebugUtils.getInstance().log( "Error: couldn't acquire global lock on card readers! The error was: " + e ); 
			}
		}
		
	}
	
	public void freeReadersGlobalLock()
	{
		// Retries until the delete succeeds. Having no lock row is not an error.
		for(;;)
		{
			try(
				PreparedStatement freeCardReadersStatement =  dbConn.prepareStatement(
					"DELETE FROM global_readers_lock WHERE instance = (SELECT id FROM application_instances WHERE nr = ?);"
				);
			)
			{
				freeCardReadersStatement.setInt(1, appInstanceNumber);
				while (instanceStatusUpdating.get());
				freeCardReadersStatement.executeUpdate();
				break;
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Returns false when the insert fails. If the number matches no row, the subquery yields NULL
	 * and the NOT NULL instance column rejects it. The same name can be inserted twice.
	 */
	public boolean lockCardReader(String name)
	{
		try(
				PreparedStatement lockCardReaderStatement = dbConn.prepareStatement(
					"INSERT INTO busy_readers (instance, reader_name) VALUES ((SELECT id FROM application_instances WHERE nr = ?), ?);"
				);
			)
		{
			lockCardReaderStatement.setInt(1, appInstanceNumber);
			lockCardReaderStatement.setString(2, name);
			
			while (instanceStatusUpdating.get());
			lockCardReaderStatement.executeUpdate();
			return true;
		}
		catch (Exception e) 
		{ 
			DebugUtils.getInstance().log( "Error: couldn't lock card reader! The error was: " + e );
		}
		
		return false;
	}
	
	/**
	 * Removes every reader row of this instance, not a single name.
	 */
	public boolean unlockCardReader()
	{
		try(
				PreparedStatement unlockCardReaderStatement = dbConn.prepareStatement(
					"DELETE FROM busy_readers WHERE instance = (SELECT id FROM application_instances WHERE nr = ?);"
				);
			)
		{
			unlockCardReaderStatement.setInt(1, appInstanceNumber);
			
			while (instanceStatusUpdating.get());
			unlockCardReaderStatement.executeUpdate();
			
			return true;
		}
		catch (Exception e) 
		{ 
			DebugUtils.getInstance().log( "Error: couldn't unlock card reader! The error was: " + e );
		}
		
		return false;
		
	}
	
	/**
	 * Lists readers held by other instances. When the subquery yields NULL, the != test matches
	 * nothing and the list is empty. A database error is thrown as IllegalStateException.
	 */
	public List<String> getBusyCardReaders() 
	{
		try (
			PreparedStatement stmt = dbConn.prepareStatement("SELECT reader_name FROM busy_readers WHERE instance != (SELECT id FROM application_instances WHERE nr = ?);");
		)
		{
			List<String> names = new LinkedList<>();
			stmt.setInt(1, appInstanceNumber);
			while (instanceStatusUpdating.get());
			try (
				ResultSet res = stmt.executeQuery();
			)
			{
				while (res.next())
				{
					names.add(res.getString(1));
				}
			}
			
			return names;
		}
		catch ( Exception exc )
		{
			/* an empty list would let this instance take a reader another one holds */
			throw new IllegalStateException(exc);
		}
	}
	
	public void shutdown()
	{
		// Must run before the connection is closed, because it deletes through it.
		unregisterAppInstance();
		try
		{
			dbConn.close();
		}
		catch (Exception e)
		{
			
		}
	}
	
	
	private void execute(String sql) throws SQLException
	{
		try (
			Statement stmt = dbConn.createStatement();
		)
		{
			while (instanceStatusUpdating.get());
			stmt.executeUpdate(sql);
		}
	}
}
