/*
 * Talks to a local Ollama server over HTTP on one shared client: checkStatus reads GET /api/tags
 * into a Status, and generate posts one prompt to /api/generate and returns the answer text. Both
 * strip trailing slashes from the given URL, then hand a request builder, a read function and a
 * failure function to send. Send maps a transport error, a non-200 reply or a read that throws to
 * the failure function, using describe to turn the exception into a message. So a dead server, a
 * bad URL or malformed JSON all become a normal value rather than an exception.
 */
package com.jalletec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous client for a local Ollama server's HTTP API. Its futures never complete
 * exceptionally: failures come back as a not-running status or an empty response.
 */
public class OllamaClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("JalleTec");
    /**
     * Every request shares this client, and its 3-second limit applies only to opening the
     * connection. The whole-request limits are set per call: 5 seconds for the status check and 5
     * minutes for generation.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

    /**
     * Result of checkStatus. When running, it has a working URL without trailing slashes and the
     * model names. When not running, it has an error message, a null URL and an empty list.
     */
    public static final class Status {
        private final boolean running;
        private final String errorMessage;
        private final String workingUrl;
        private final List<String> availableModels;

        /**
         * Only checkStatus creates Status values.
         */
        private Status(boolean running, String errorMessage, String workingUrl, List<String> availableModels) {
            this.running = running;
            this.errorMessage = errorMessage;
            this.workingUrl = workingUrl;
            this.availableModels = availableModels;
        }

        public boolean isRunning() {
            return running;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getWorkingUrl() {
            return workingUrl;
        }

        /**
         * On success this is the mutable list built in checkStatus; on failure it is the immutable
         * List.of().
         */
        public List<String> getAvailableModels() {
            return availableModels;
        }
    }

    /**
     * Asks GET /api/tags for the installed models, in the listed order.
     */
    public static CompletableFuture<Status> checkStatus(String url) {
        // The base is used both to build the request and as the Status working URL, so callers get
        // the URL without trailing slashes.
        String base = baseUrl(url);
        return send(base + "/api/tags", HttpRequest.newBuilder().timeout(Duration.ofSeconds(5)).GET(), body -> {
            List<String> models = new ArrayList<>();
            // Malformed JSON, a non-object body or a model entry without "name" throws here, and
            // send turns that into a not-running Status.
            JsonObject tags = JsonParser.parseString(body).getAsJsonObject();
            // A reply without a "models" key still counts as running, with an empty model list.
            if (tags.has("models")) {
                for (JsonElement model : tags.getAsJsonArray("models")) {
                    models.add(model.getAsJsonObject().get("name").getAsString());
                }
            }
            return new Status(true, null, base, models);
        }, error -> new Status(false, error, null, List.of()));
    }

    /**
     * Asks POST /api/generate for one non-streamed answer.
     *
     * @return the response text, or an empty text on any failure
     */
    public static CompletableFuture<String> generate(String url, String model, String systemPrompt, String prompt) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("system", systemPrompt);
        body.addProperty("prompt", prompt);
        // With streaming off the server sends a single JSON object, so the read function below can
        // parse the whole body at once.
        body.addProperty("stream", false);
        HttpRequest.Builder request = HttpRequest.newBuilder().timeout(Duration.ofMinutes(5))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        // A body without a "response" field fails in the read function and so ends up as the empty
        // answer.
        return send(baseUrl(url) + "/api/generate", request,
                answer -> JsonParser.parseString(answer).getAsJsonObject().get("response").getAsString(),
                error -> {
                    // Only generate logs its failure; the caller sees just the empty string.
                    LOGGER.warn("Ollama generate with model {} failed: {}", model, error);
                    return "";
                });
    }

    /** Sends the request; a failure, or an answer that is not 200 or cannot be read, goes to onFailure. */
    private static <T> CompletableFuture<T> send(String url, HttpRequest.Builder request, Function<String, T> read, Function<String, T> onFailure) {
        try {
            // handle runs for both outcomes, so every path below completes the future with a
            // value.
            return HTTP.sendAsync(request.uri(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).handle((response, error) -> {
                try {
                    if (error != null) {
                        // Rethrowing lets one catch treat transport errors, bad status codes and
                        // read failures the same way.
                        throw error;
                    }
                    // Any code other than 200 fails, including other 2xx codes; for example, a 500
                    // gives the message "HTTP 500 from " followed by the URL.
                    if (response.statusCode() != 200) {
                        throw new IllegalStateException("HTTP " + response.statusCode() + " from " + url);
                    }
                    return read.apply(response.body());
                } catch (Throwable cause) {
                    return onFailure.apply(describe(cause));
                }
            });
        } catch (Exception e) {
            // This covers failures before the request is sent, such as URI.create rejecting a URL
            // that contains a space; the caller gets an already completed future.
            return CompletableFuture.completedFuture(onFailure.apply(describe(e)));
        }
    }

    private static String baseUrl(String url) {
        // Only the trailing run of slashes is removed, so a URL ending in three slashes becomes
        // its bare host and port, while inner slashes stay.
        return url.replaceAll("/+$", "");
    }

    private static String describe(Throwable cause) {
        // Only one level of cause is unwrapped. That is enough for an async failure that wraps the
        // connection error in one outer exception.
        Throwable root = cause.getCause() != null ? cause.getCause() : cause;
        // Falls back to toString when there is no message, so the text is never null and at least
        // names the exception class.
        return root.getMessage() != null ? root.getMessage() : root.toString();
    }
}
