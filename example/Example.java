/*
 * Starts a Server on port 4455 and registers a GreeterImpl under the global name "greeter". A
 * Client in the same process then looks that name up, calls greet through the proxy it gets back,
 * and reads the whole poem stream. The name is registered before the lookup, so getGlobal finds it
 * instead of returning null.
 */
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import raltenex.Client;
import raltenex.IRemote;
import raltenex.Server;
import raltenex.util.PullStream;
import raltenex.util.PullStreamClient;
import raltenex.util.PullStreamServer;

/**
 * A Server registers a greeter under a name; a Client on the same machine looks it up, calls it
 * and reads a stream from it.
 */
public class Example {
    public interface Greeter extends IRemote {
        String greet(String name);

        /**
         * The caller wraps the returned PullStream in a PullStreamClient to read its bytes.
         */
        PullStream poem();
    }

    static class GreeterImpl implements Greeter {
        @Override
        public String greet(String name) {
            return "Hello, " + name + "!";
        }

        @Override
        public PullStream poem() {
            byte[] poem = "Roses are red,\nbytes come in streams.\n".getBytes(StandardCharsets.UTF_8);
            // The stream serves the poem's UTF-8 bytes, which the caller decodes with the same
            // charset.
            return new PullStreamServer(new ByteArrayInputStream(poem));
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.bind(4455);
        server.registerGlobal("greeter", new GreeterImpl(), Greeter.class);

        Client client = new Client("localhost", 4455);
        Greeter greeter = client.getGlobal("greeter");
        System.out.println(greeter.greet("world"));
        // readAllBytes keeps pulling until the served stream ends.
        System.out.print(new String(new PullStreamClient(greeter.poem()).readAllBytes(), StandardCharsets.UTF_8));

        client.close();
        server.close();
    }
}
