package com.evrolia.intowords;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the stand-in server (stubs/server) on 127.0.0.1:443 (the pom's stub.address) before the tests and stops it after.
 * Surefire registers it as a listener; the hosts file and trust store it names come from the pom.
 */
public class StubServer extends RunListener {

    private Process process;

    @Override
    public void testRunStarted(Description description) throws Exception {
        String dir = System.getProperty("stub.dir");
        process = new ProcessBuilder("python3", System.getProperty("stub.server"),
                "--cert", dir + File.separator + "cert.pem", "--key", dir + File.separator + "key.pem",
                "--host", System.getProperty("stub.address"), "--port", "443")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.PIPE).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.trim().equals("ready")) {
            System.out.println("[stub server] " + line);
        }
        if (line == null) {
            throw new IllegalStateException("the stand-in server did not start");
        }
        Thread drain = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null) {
                    System.out.println("[stub server] " + l);
                }
            } catch (Exception ignored) {
                // the server stopped
            }
        });
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    @Override
    public void testRunFinished(Result result) {
        if (process != null) {
            process.destroy();
        }
    }
}
