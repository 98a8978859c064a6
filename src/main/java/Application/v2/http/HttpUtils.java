package Application.v2.http;

import Application.v2.DebugUtils;
import Application.v2.exceptions.ErroneousResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klasa ułatwiająca komunikację przez protokół HTTP z obsługą logowania transmisji.
 * Zawiera komponenty komunikacji HTTP z panelem
 */
public class HttpUtils {
    
    /**
     * Rozmiar bufora odczytu danych z HttpUrlConnection
     */
    private static final int BUFFER_SIZE = 1024;
    
    /**
     * Reprezentuje odpowiedź uzyskaną w wyniku żądania HTTP.
     */
    public class HttpResponse {
        /**
         * Treść odpowiedzi
         */
        public String body;
        
        /**
         * Kod odpowiedzi
         */
        public int responseCode;
        
        /**
         * Parses the body anew on each call and throws JSONException when the body is not a JSON
         * object.
         */
        public JSONObject json() throws JSONException {
            return new JSONObject(body);
        }
        
        /**
         * HttpResponse is an inner, non-static class, so instances can only be created through an
         * HttpUtils object.
         */
        public HttpResponse(String body, int responseCode) {
            this.body = body;
            this.responseCode = responseCode;
        }
    }
    
    /**
     * Shared by the overloads that add no headers; request only reads it.
     */
    private static final Map<String, String> EMPTY_MAP = new HashMap<>();
    
    /**
     * Limit czasu na nawiązanie połączenia z panelem
     */
    private final int connectionTimeout;
    private final int portNumber;
    private final String hostName;
    
    /**
     * Nagłówek z definicją oczekiwanego języka odpowiedzi
     */
    private final String language;
    
    private final boolean useSSL;
    
    private final String servicePath;
   
    /**
     * Wysyła żądanie pod podaną ścieżkę. Schemat oraz host i numer portu panelu pobierane są z pól obiektu, w którym 
     * wywoływana jest ta metoda
     * 
     * @param path ścieżka odpowiedniego URL panelu
     * @param data dane wysyłane pod ścieżkę <i>path</i> jako żądanie POST; jeżeli wysyłane jest żądanie typu GET,
     *      parametr ten powinien wynosić <i>null</i>
     * @param method typ wysłanego żądania: GET lub POST
     * @param properties nagłówki wysłane w żądaniu
     * @return odpowiedź panelu
     * @throws MalformedURLException jeżeli zbudowano niepoprawny URL. Błędna wartość parametru <i>path</i> może
     *      być jednym z powodów, dla których mogłoby nastąpić wystąpienie tego wyjątku
     * @throws IOException jeżeli zaistniały problemy komunikacyjne uniemożliwiające wysłanie żądania lub pobranie
     *      odpowiedzi (błędy gniazda TCP, problemy komunikacyjne, konieczność przełogowania...)
     * @throws ErroneousResponseException jeżeli kod odpowiedzi wynosi 300 lub więcej
     */
    public HttpResponse request(String path, String data, String method, Map<String, String> properties)
            throws MalformedURLException, IOException, ErroneousResponseException {
        // Declared outside the try so the finally block can close whichever streams were opened.
        OutputStream outputStream = null;
        InputStream inputStream = null;
        
        try {
            // Inicjalizacja połączenia
            URL url = new URL((this.useSSL ? "https" : "http"), this.hostName, this.portNumber, servicePath + path);
            // servicePath and path are concatenated as they are, so one of them must supply the
            // separating slash.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            DebugUtils.getInstance().logRequest(data, connection, method);
            // Output is enabled only for POST; non-null data with any other method makes
            // getOutputStream throw ProtocolException.
            connection.setDoOutput(method.equals("POST"));
            connection.setDoInput(true);
            connection.setConnectTimeout(connectionTimeout);
            // The same limit, in milliseconds, applies to connecting and to each read; 0 means no
            // limit.
            connection.setReadTimeout(connectionTimeout);
            
            // Nagłówki połączenia
            connection.setRequestProperty("Host", this.hostName);
            connection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Accept-Language", language);
            
            // Nagłówki ustawione przez użytkownika
            for(String prop : properties.keySet())
                connection.setRequestProperty(prop, properties.get(prop));
            
            // Wysyłanie danych
            if(data != null){
                // Content-Length counts UTF-8 bytes, not characters: "ł" is one char but two
                // bytes.
                byte[] bytesToSend = data.getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Length", Integer.toString(bytesToSend.length));
                // Every header must be set before this call; once the connection is open,
                // setRequestProperty throws IllegalStateException.
                outputStream = connection.getOutputStream();
                outputStream.write(bytesToSend);
                outputStream.flush();
            }
            
            // Wczytywanie odpowiedzi
            int responseCode = connection.getResponseCode();
            // Only 2xx bodies come from the input stream; other codes expose their body through
            // the error stream. That is null for a redirect that was not followed or an error
            // without a body, which then reads as an empty body.
            if(responseCode >= 200 && responseCode < 300){
                inputStream = connection.getInputStream();
            }else{
                inputStream = connection.getErrorStream();
            }
            
            char buffer[] = new char[BUFFER_SIZE];
            
            Reader in = new InputStreamReader(inputStream != null ? inputStream : InputStream.nullInputStream(), StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            int numRead;
            
            // read returns -1 at end of stream; the loop appends exactly numRead chars each time.
            while((numRead = in.read(buffer, 0, buffer.length)) >= 0){
                sb.append(buffer, 0, numRead);
            }
            
            // Logowanie odpowiedzi
            DebugUtils.getInstance().logResponse(sb.toString(), connection, method);

            // Any code of 300 or more, including a redirect that was not followed, throws after
            // the body has been logged; the body itself is not passed on.
            if(responseCode >= 300){
                throw new ErroneousResponseException(responseCode, method);
            }else{
                // Przekazywanie we wrapperze
                return new HttpResponse(sb.toString(), responseCode);
            }
        } finally {
            // Zamykanie strumieni
            if(inputStream != null)
                try {
                    // Close failures are swallowed so they cannot replace the result or the
                    // exception from the try block.
                    inputStream.close();
                } catch (IOException e){}
            if(outputStream != null)
                try{
                    outputStream.close();
                } catch (IOException e){}
        }
    }
    
    /**
     * Wysyła podane żądanie pod podaną ścieżkę. Schemat oraz host i numer portu panelu pobierane są z pól obiektu, w
     * którym wywoływana jest ta metoda. Do wysłanie zapytania używa metody POST, gdy podane w parametrze
     * <i>data</i> dane nie są <i>null</i>; w przeciwnym razie używa metody GET
     * @param path
     * @param data
     * @return
     * @throws MalformedURLException
     * @throws IOException
     * @throws ErroneousResponseException 
     */
    public HttpResponse request(String path, String data)
            throws MalformedURLException, IOException, ErroneousResponseException {
        // The method follows from data: null gives GET, anything else POST.
        return request(path, data, (data == null) ? "GET" : "POST", EMPTY_MAP);
    }
    
    /**
     * Wysyła podane żądanie pod podaną ścieżkę przy użyciu metody GET.
     * @param path
     * @return
     * @throws MalformedURLException
     * @throws IOException
     * @throws ErroneousResponseException 
     */
    public HttpResponse request(String path) throws MalformedURLException, IOException, ErroneousResponseException {
        return request(path, null, "GET", EMPTY_MAP);
    }
    
    /**
     * Wysyła podane żądanie pod podaną ścieżkę. Schemat oraz host i numer portu panelu pobierane są z pól obiektu, w
     * którym wywoływana jest ta metoda
     * @param path
     * @param data
     * @param method
     * @return
     * @throws MalformedURLException
     * @throws IOException
     * @throws ErroneousResponseException 
     */
    public HttpResponse request(String path, String data, String method)
            throws MalformedURLException, IOException, ErroneousResponseException {
        return request(path, data, method, EMPTY_MAP);
    }
    
    /**
     * connectionTimeout is in milliseconds, as HttpURLConnection expects.
     */
    public HttpUtils(int connectionTimeout, String hostName, String language, boolean useSSL, int portNumber,
            String servicePath) {
        this.connectionTimeout = connectionTimeout;
        this.hostName = hostName;
        this.language = language;
        this.useSSL = useSSL;
        this.portNumber = portNumber;
        this.servicePath = servicePath;
    }

}
