// Stands in for the app's backend servers, its socket.io server and the locker hardware, which
// cannot be had here: one Jetty server with TLS on 127.0.0.1:443 (keystore stubs/stub.p12) that
// every backend host of stubs/hosts points at; REST by path, socket.io on /socket.io/*.
package stubs.server;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.server.NativeWebSocketConfiguration;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StubServer {

    private static StubServer instance;

    private Server jetty;
    private ScheduledExecutorService locker;
    private SocketIoNamespace sockets;

    // starts the server once per JVM; later calls return the running one
    public static synchronized StubServer start() throws Exception {
        if (instance == null) {
            StubServer s = new StubServer();
            s.run(new File(System.getProperty("stub.dir", "stubs")).getAbsoluteFile());
            instance = s;
        }
        return instance;
    }

    public static synchronized void stop() throws Exception {
        if (instance != null) {
            instance.jetty.stop();
            instance.locker.shutdownNow();
            instance = null;
        }
    }

    public static void join() throws InterruptedException {
        instance.jetty.join();
    }

    private void run(File stubDir) throws Exception {
        StubState state = new StubState(stubDir);
        state.load();

        locker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-locker");
                t.setDaemon(true);
                return t;
            }
        });

        final EngineIoServer engineIo = new EngineIoServer();
        SocketIoServer socketIo = new SocketIoServer(engineIo);
        sockets = socketIo.namespace("/");

        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setName("stub-server");
        pool.setDaemon(true);
        jetty = new Server(pool);

        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(new File(stubDir, "stub.p12").getPath());
        ssl.setKeyStoreType("PKCS12");
        ssl.setKeyStorePassword("stubpass");
        HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer());
        ServerConnector connector = new ServerConnector(jetty,
                new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(https));
        connector.setHost("127.0.0.1");
        connector.setPort(443);
        connector.setReuseAddress(true);
        jetty.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        ServletHolder engineIoHolder = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                engineIo.handleRequest(req, resp);
            }
        });
        engineIoHolder.setAsyncSupported(true);
        context.addServlet(engineIoHolder, "/socket.io/*");
        context.addServlet(new ServletHolder(new ApiServlet(state, this, locker)), "/*");
        NativeWebSocketServletContainerInitializer.configure(context, new NativeWebSocketServletContainerInitializer.Configurator() {
            @Override
            public void accept(ServletContext servletContext, NativeWebSocketConfiguration config) {
                config.addMapping("/socket.io/*", new WebSocketCreator() {
                    @Override
                    public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
                        return new JettyWebSocketHandler(engineIo);
                    }
                });
            }
        });
        WebSocketUpgradeFilter.configure(context);
        jetty.setHandler(context);
        jetty.start();
    }

    // the locker's door events go to every connected socket.io client
    void emit(String event, Object... args) {
        sockets.broadcast((String) null, event, args);
    }
}
