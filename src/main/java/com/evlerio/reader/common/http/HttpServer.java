/*
 * Runs a blocking HTTP server on Apache HttpCore. startup opens a ServerSocket on the given port
 * and starts a listen thread that accepts sockets one at a time, binds each to an HttpConnection
 * and hands it to an executor task that serves requests until the connection closes. A one-permit
 * semaphore stops the next accept until the previous connection's task has started. Open
 * connections are tracked in a concurrent queue so shutdownNow can force them closed, while
 * shutdown only stops listening and lets running work finish.
 */
package com.evlerio.reader.common.http;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpResponseFactory;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.io.SessionOutputBuffer;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpExpectationVerifier;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerResolver;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class HttpServer {
    /**
     * Milliseconds to wait for the next request on a kept-alive connection before closing it.
     */
    private static final int KEEP_ALIVE_TIMEOUT = 200;
    
    /**
     * Used when startup receives no executor; with its single thread a second connection waits
     * until the first closes, and the listener stays blocked on the semaphore meanwhile.
     */
    private static final ExecutorService DEFAULT_CONN_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Keeps the session input buffer, which the base class does not expose, so the serving loop
     * can check for further incoming bytes.
     */
    private class HttpConnection extends DefaultHttpServerConnection {
        private SessionInputBuffer mInBuffer = null;
        
        public boolean isDataAvailable(int timeout) {
            try {
                return mInBuffer.isDataAvailable(timeout);
            } catch (IOException e) {
                // An I/O error counts as no data, which makes the serving loop close the
                // connection.
                return false;
            }
        }

        @Override
        protected void init(SessionInputBuffer inBuffer, SessionOutputBuffer outBuffer, HttpParams params) {
            mInBuffer = inBuffer;
            super.init(inBuffer, outBuffer, params);
        }
    }
    
    private final int mPort;
    
    private final Semaphore mAcceptNext = new Semaphore(1);
    
    private final ConcurrentLinkedQueue<HttpConnection> mConnQueue = 
            new ConcurrentLinkedQueue<HttpConnection>();
    
    private Thread mListenThread = null;
    
    private ExecutorService mConnExecutor = null;
    
    private ServerSocket mListenSocket = null;

    public HttpServer(int port) {
        mPort = port;
    }
    
    public final int getPort() {
        return mPort;
    }
    
    /**
     * Null arguments get defaults in newService, except the handler resolver and expectation
     * verifier. mListenThread is never cleared, so a second startup on the same instance returns
     * false even after shutdown.
     */
    public final boolean startup(ExecutorService connExecutor,
            ConnectionReuseStrategy connStrategy,
            HttpProcessor processor, HttpResponseFactory responseFactory,
            HttpRequestHandlerResolver handleResolver, 
            HttpExpectationVerifier expectationVerifier,
            HttpParams params) {
        if (mListenThread != null) {
            return false;
        }
        mConnExecutor = connExecutor;
        final HttpService service = newService(processor, connStrategy, responseFactory, 
                handleResolver, expectationVerifier, params);
        try {
            mListenSocket = new ServerSocket(mPort);
        } catch (Exception e) {
            e.printStackTrace();
            // mListenThread stays null here, so startup can be called again.
            return false;
        }
        mListenThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                listenThreadCore(service);
            }
        });
        mListenThread.start();
        return true;
    }
    
    public final void shutdown() {
        if (mListenSocket != null) {
            try {
                // Closing the socket makes a blocked accept throw, so the listen loop sees a
                // closed socket and exits; join waits for that before the executor stops taking
                // work.
                mListenSocket.close();
                mListenThread.join();
                mConnExecutor.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public final void shutdownNow() {
        if (mListenSocket != null) {
            try {
                mListenSocket.close();
                mListenThread.join();
                if (mConnExecutor != null) {
                    // Interrupts running tasks; shutting down every tracked connection below then
                    // breaks any handleRequest blocked on its socket.
                    mConnExecutor.shutdownNow();
                }
                for (HttpConnection conn : mConnQueue) {
                    conn.shutdown();
                }
                // Polls in one-second steps until all tasks end; no wait happens when the default
                // executor is in use.
                while (mConnExecutor != null
                        && !mConnExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public final boolean isRunning() {
        return mListenThread != null && mListenThread.isAlive();
    }
    
    private void listenThreadCore(HttpService service) {
        while (mListenSocket != null && !mListenSocket.isClosed()) {
            boolean held = false;
            try {
                // Acquired before accept and normally released by the connection task itself, not
                // by this loop.
                mAcceptNext.acquire();
                held = true;
                final Socket socket = mListenSocket.accept();
                final Executor executor = executor();
                final HttpConnection conn = new HttpConnection();
                final HttpContext connContext = new BasicHttpContext();
                // Queued even when bind fails; the task then finds the connection closed, releases
                // the permit and removes it at once.
                mConnQueue.add(conn);
                try {
                    conn.bind(socket, service.getParams());
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        socket.close();
                    } catch (IOException e2) {
                    }
                }
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Releasing as the task starts lets the listener accept the next socket
                        // while this connection is served.
                        mAcceptNext.release();
                        while (conn.isOpen()) {
                            try {
                                service.handleRequest(conn, connContext);
                                // Example: a client idle for 300 ms after a response has its
                                // connection closed after 200 ms.
                                if (!conn.isDataAvailable(KEEP_ALIVE_TIMEOUT)) {
                                    conn.close();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                if (conn.isOpen()) {
                                    try {
                                        conn.close();
                                    } catch (Exception e2) {
                                    }
                                }
                            }
                        }
                        // Removed so shutdownNow only shuts down connections still being served.
                        mConnQueue.remove(conn);
                    }
                    
                });
                // The permit now belongs to the task; if execute threw before this line, the catch
                // below releases it instead.
                held = false;
            } catch (Exception e) {
                e.printStackTrace();
                // Not released when acquire itself failed, since no permit was taken.
                if (held) {
                    mAcceptNext.release();
                }
            }
        }
    }
    
    private Executor executor() {
        return mConnExecutor == null ? DEFAULT_CONN_EXECUTOR : mConnExecutor;
    }
    
    private HttpService newService(HttpProcessor processor, ConnectionReuseStrategy connStrategy,
        HttpResponseFactory responseFactory, HttpRequestHandlerResolver handlerResolver,
        HttpExpectationVerifier expectationVerifier, HttpParams params) {
        if (processor == null) {
            // Default chain adding Date, Server, Content-Length or chunking, and Connection
            // headers, plus cookie processing.
            BasicHttpProcessor basicProc = new BasicHttpProcessor();
            basicProc.addInterceptor(new ResponseDate());
            basicProc.addInterceptor(new ResponseServer());
            basicProc.addInterceptor(new ResponseContent());
            basicProc.addInterceptor(new ResponseConnControl());
            basicProc.addInterceptor(new ResponseProcessCookies());
            
            processor = basicProc;
        }
        
        if (connStrategy == null) {
            connStrategy = new DefaultConnectionReuseStrategy();
        }

        if (responseFactory == null) {
            responseFactory = new DefaultHttpResponseFactory();
        }
        
        if (params == null) {
            params = new BasicHttpParams();
        }

        HttpService service = new HttpService(processor, connStrategy, responseFactory);
        // Resolver and verifier are set as given, even when null.
        service.setHandlerResolver(handlerResolver);
        service.setExpectationVerifier(expectationVerifier);
        service.setParams(params);
        return service;
    }
}
