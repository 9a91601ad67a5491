// Stand-in for an Ollama server, which these machines cannot run: GET /api/tags lists the model
// names given as arguments, and POST /api/generate answers with the line of the request's system
// and prompt text that shares the most words with the player's question. No language model.
// Arguments: [port, default 11434] [model names...]. Ctrl-C stops it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OllamaStandIn {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 11434;
        List<String> models = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/tags", exchange -> {
            JsonArray list = new JsonArray();
            for (String model : models) {
                JsonObject entry = new JsonObject();
                entry.addProperty("name", model);
                // Ollama's entries also carry size, digest and modification time, and here only
                // the name and model fields are sent.
                entry.addProperty("model", model);
                list.add(entry);
            }
            JsonObject tags = new JsonObject();
            tags.add("models", list);
            reply(exchange, 200, tags);
        });
        server.createContext("/api/generate", exchange -> {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String model = request.get("model").getAsString();
            // Needs the exact name, while Ollama also resolves a name given without a tag to its
            // ":latest" tag.
            if (!models.contains(model)) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "model '" + model + "' not found");
                reply(exchange, 404, error);
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("model", model);
            // Always answers with one JSON object and needs a system field. Ollama streams chunks
            // unless stream is false, and treats system as optional.
            answer.addProperty("response", answer(request.get("system").getAsString(), request.get("prompt").getAsString()));
            answer.addProperty("done", true);
            reply(exchange, 200, answer);
        });
        server.start();
        System.out.println("Ollama stand-in on http://localhost:" + port + " with models " + models + " (Ctrl-C stops it)");
    }

    static String answer(String system, String prompt) {
        int at = prompt.indexOf("Player Question:\n");
        String question = (at < 0 ? prompt : prompt.substring(at + "Player Question:\n".length())).split("\n", 2)[0].trim();
        Set<String> asked = words(question);
        String best = "";
        int bestShared = -1;
        for (String line : (system + "\n" + prompt).split("\n")) {
            String candidate = line.trim();
            if (candidate.isEmpty() || candidate.contains(question)) {
                continue;
            }
            Set<String> shared = words(candidate);
            shared.retainAll(asked);
            if (shared.size() > bestShared) {
                best = candidate;
                bestShared = shared.size();
            }
        }
        return best;
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("[^a-z0-9]+")));
        words.remove("");
        return words;
    }

    public static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
