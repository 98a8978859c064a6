package Application.v2;

import Application.CardApp;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class Main {

    private FileChannel singleInstanceFileChannel; //the file channel for locking the app file
    private FileLock singleInstanceFileLock; //single instance support implementation

    private static final String SINGLE_INSTANCE_FILE_NAME = "/cardApp.tmp"; //name of the file for locking purposes

    /**
     * Function used for single instance handling and support. Creates, if missing, the file with name passed as SINGLE_INSTANCE_FILE_NAME
     * value in user home directory and tries to get a lock on it. If lock is successful, true is returned.
     * Otherwise, or if exception accured, false is returned. In multi instance mode true is returned without locking.
     *
     * @return true if lock on the file successful, false otherwise
     */
    private boolean setSingleInstance() {
        try {
            try (ConfigurationFileManager config = new ConfigurationFileManager()) {
                if (config.getMultiInstanceModeOption()) {
                    return true; //multi instance mode, no lock is taken
                }

                //the directory and file checks
                File f = new File(System.getProperty("user.home") + SINGLE_INSTANCE_FILE_NAME);
                f.createNewFile(); //only if missing: the lock is tried on the file a running copy holds
                singleInstanceFileChannel = new RandomAccessFile(f, "rw").getChannel();
                singleInstanceFileLock = singleInstanceFileChannel.tryLock();

                if (singleInstanceFileLock != null) {
                    DebugUtils.getInstance().log("Lock succeeded! Lock file at directory " + f.getPath());
                    return true;
                }

                singleInstanceFileChannel.close();
                return false; //file lock returned null, so we couldn't get the lock
            }
        } catch (IOException e) {
            DebugUtils.getInstance().log("IOException accured at setSingleInstance() call: " + e);
            return false;
        } catch (OverlappingFileLockException e) {
            return false;
        }
    }

    /**
     * Function for singleInstance file lock release when the application is closed. It is also called as a Shutdown
     * hook. Performed release process: releases file lock, closes file channel and deletes the file.
     */
    private void removeSingleInstanceFileLock() {
        try {
            if (singleInstanceFileLock != null) {
                singleInstanceFileLock.release();
            }
            if (singleInstanceFileChannel != null) {
                singleInstanceFileChannel.close();
            }
            File f = new File(System.getProperty("user.home") + SINGLE_INSTANCE_FILE_NAME);
            if (f.exists()) {
                f.delete();
            }
        } catch (IOException e) {
            DebugUtils.getInstance().log("Exception occured on removing file lock: " + e);
        }
    }

    private void application(String[] args) {
        Context context = new Context();
        String jvm = System.getenv(Launcher.TCA_LAUNCHER_JVM);

        if (jvm == null) {
            jvm = "/usr/lib/jvm/jdk-18/bin/java";
        }

        for (int i = 0; i < args.length; i++) {
            String arg = args[i]; //for easier if handling

            switch (arg) {
                case "-version":
                    System.out.println(Constants.APPLICATION_VERSION);
                    return;
                case "-list":
                    new TM().list();
                    return;
                case "-cards":
                    new TM().cards();
                    return;
                case "-launcher":
                    DebugUtils.getInstance(context).log("TCA JVM: " + jvm);
                    new Launcher().startApps(jvm);

                    return;
                case "-debug":
                    context.setDebugVersion(true);
                    context.setDebugWithCardId(false);
                    break;
                case "-debugWithCard":
                    context.setDebugVersion(true);
                    context.setDebugWithCardId(true);
                    break;
                case "-card":
                    if (i + 1 >= args.length) {
                        return;
                    }
                    context.setExpectedCardNumber(args[i + 1]);
                    i++;
                    break;
                case "-launch-term":
                    if (i + 1 >= args.length) {
                        return;
                    }
                    context.setLaunchTerm(args[i + 1]);
                    i++;
                    break;
                case "-launch-card":
                    if (i + 1 >= args.length) {
                        return;
                    }
                    context.setLaunchCard(args[i + 1]);
                    i++;
                    break;
                case "-stdout":
                    context.setStdoutCommunication(true);
                    break;
            }
        }

        DebugUtils.getInstance(context).log("Application version: " + Constants.APPLICATION_VERSION);
        if (!setSingleInstance()) {
            DebugUtils.getInstance().log("There is another instance of application already running");
            return; //Only one instance can run at the time
        }

        //Add the shutdown hook to release lock
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                removeSingleInstanceFileLock();
            }
        });

        context.setConfigurationFileManager(new ConfigurationFileManager());
        CardApp application = new CardApp(context);

        EventQueue.invokeLater(application); //GUI runs on a diffrent Thread
    }

    public static void main(String[] args) {
        new Main().application(args);
    }
}
