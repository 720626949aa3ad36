// Stands in for the app's backend, which cannot be had here: starts the stub server once per
// test JVM (surefire listener) or by hand (main, with -Dstub.dir=stubs).
package stubs.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StartStubServer extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.start();
    }

    public static void main(String[] args) throws Exception {
        StubServer.start();
        System.out.println("stub server on https://127.0.0.1:443");
        StubServer.join();
    }
}
