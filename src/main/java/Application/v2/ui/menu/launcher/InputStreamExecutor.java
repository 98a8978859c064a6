package Application.v2.ui.menu.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class InputStreamExecutor{

    /**
     * Polls one stream without blocking, then resubmits itself until the stream's process has ended.
     * With the single pool thread, tasks for several streams take turns instead of one stalling the
     * others on a read.
     */
    private class InputStreamExecutorTask implements Runnable{
        private final InputStream bufferedInputStream;
        private final BufferedReader bufferedReader;
        private final Process process;
        private String buffer = "";
        private String card;
        @Override
        public void run() {
            if(interrupted)
                return;
            try {
                char[] buff = new char[1024];
                // ready() keeps the read from blocking, so an idle stream yields the thread.
                while(bufferedReader.ready()){
                    int readed = bufferedReader.read(buff, 0, buff.length);
                    buffer += new String(buff,0,readed);
                }
                // Only complete lines are consumed; a partial trailing line stays in buffer for
                // the next pass.
                while(buffer.contains("\n")){
                    int idx = buffer.indexOf("\n");
                    String msg = buffer.substring(0, idx);
                    // Lines prefixed with "!!!" carry a JSON message
                    if(msg.startsWith("!!!")) {
                        // notify() on the queue's monitor wakes a consumer waiting on it.
                        synchronized (queue) {
                            try {
                                queue.add(new JSONObject(msg.substring(3)));
                                queue.notify();
                            } catch (JSONException e) {
                                // A line that is no JSON is skipped; the stream's later lines still count.
                                Logger.getLogger(InputStreamExecutorTask.class.getName()).log(Level.SEVERE, null, e);
                            }
                        }
                    }
                    buffer = buffer.substring(idx+1);
                }
                // The stream has ended once its process is gone and nothing is left to read.
                if(!process.isAlive() && !bufferedReader.ready()) {
                    bufferedReader.close();
                    return;
                }
                // Resubmit to keep polling the stream until interrupted
                synchronized (InputStreamExecutor.this) {
                    if (!interrupted)
                        threadPoolExecutor.execute(this);
                }
            } catch (JSONException | IOException e) {
                Logger.getLogger(InputStreamExecutorTask.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        public InputStreamExecutorTask(String card, InputStream stream, Process process) {
            bufferedInputStream = stream;
            this.process = process;
            bufferedReader = new BufferedReader(new InputStreamReader(stream));
            this.card = card;
        }
    }

    private final ThreadPoolExecutor threadPoolExecutor;
    private boolean interrupted = false;
    private final Queue<JSONObject> queue;
    /**
     * The process is the one whose output the stream is: its end tells the end of the stream.
     */
    public synchronized void enqueue(InputStream inputStream, String card, Process process){
        if(interrupted)
            return;
        InputStreamExecutorTask task = new InputStreamExecutorTask(card, inputStream, process);
        threadPoolExecutor.execute(task);
    }
    public synchronized void interrupt(){
        if(!interrupted){
            interrupted = true;
            threadPoolExecutor.shutdown();
        }
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public Queue<JSONObject> getQueue() {
        return queue;
    }

    public InputStreamExecutor(){
        threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        queue = new LinkedBlockingQueue<>();
    }
}
