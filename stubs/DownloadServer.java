// Stand-in for the publisher's download server (the loader's -Dnetmask.loader.source), which no machine here can reach.
// It makes a real signed client bundle in a folder and serves it on 127.0.0.1, reading each file at each request.
// Usage: java stubs/DownloadServer.java <bundle-folder> <version> <port, 0 for any> [client.jar]
// Without a client jar it writes a blank placeholder jar.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public final class DownloadServer {

    private static final List<String> PATHS = List.of(
            "/manifest.json", "/manifest.payload", "/manifest.sig", "/manifest.pub", "/downloads/netmask-client.jar");

    public static void main(String[] args) throws Exception {
        Path dir = Files.createDirectories(Path.of(args[0]));
        Path jar = dir.resolve("netmask-client.jar");
        if (args.length > 3) {
            Files.copy(Path.of(args[3]), jar, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Manifest placeholder = new Manifest();
            placeholder.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            new JarOutputStream(Files.newOutputStream(jar), placeholder).close();
        }
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar)));
        String manifest = "{\n  \"version\": \"" + args[1] + "\",\n  \"client_sha256\": \"" + sha256 + "\"\n}\n";
        Files.writeString(dir.resolve("manifest.json"), manifest, StandardCharsets.UTF_8);
        Files.writeString(dir.resolve("manifest.payload"), manifest, StandardCharsets.UTF_8);

        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Signature ed = Signature.getInstance("Ed25519");
        ed.initSign(keys.getPrivate());
        ed.update(manifest.getBytes(StandardCharsets.UTF_8));
        Files.writeString(dir.resolve("manifest.sig"), Base64.getEncoder().encodeToString(ed.sign()));
        Files.writeString(dir.resolve("manifest.pub"), Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = dir.resolve(path.substring(path.lastIndexOf('/') + 1));
            byte[] body = PATHS.contains(path) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        System.out.println("serving " + dir.toAbsolutePath() + " at http://127.0.0.1:" + server.getAddress().getPort());
    }
}
