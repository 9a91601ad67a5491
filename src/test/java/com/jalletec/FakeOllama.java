package com.jalletec;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.flag.FeatureFlag;
import net.minecraft.world.flag.FeatureFlagSet;

import standin.OllamaStandIn;

/** A loopback HTTP server in Ollama's shape that records each generate request and gives a set reply. */
public class FakeOllama implements AutoCloseable {
    public final BlockingQueue<JsonObject> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    /** Null models answer /api/tags with HTTP 500. */
    public FakeOllama(String reply, String... models) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/tags", exchange -> {
            JsonObject tags = new JsonObject();
            JsonArray list = new JsonArray();
            Stream.of(models == null ? new String[0] : models).forEach(name -> {
                JsonObject model = new JsonObject();
                model.addProperty("name", name);
                list.add(model);
            });
            tags.add("models", list);
            OllamaStandIn.reply(exchange, models == null ? 500 : 200, tags);
        });
        server.createContext("/api/generate", exchange -> {
            requests.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            JsonObject answer = new JsonObject();
            answer.addProperty("response", reply);
            OllamaStandIn.reply(exchange, 200, answer);
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public JsonObject nextRequest() throws InterruptedException {
        JsonObject request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(request, "no request reached the server");
        return request;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Loads a class anew, with its static state unset, from the project's classes and its libraries. */
    public static Class<?> freshClass(Class<?> type) throws Exception {
        URL[] jars = Stream.of(type, com.google.gson.Gson.class, org.slf4j.LoggerFactory.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new);
        return new URLClassLoader(jars, null).loadClass(type.getName());
    }

    /** Writes logs/latest.log in the working directory, where the game writes it. */
    public static void writeLatestLog(String... lines) throws IOException {
        Files.createDirectories(Path.of("logs"));
        Files.writeString(Path.of("logs/latest.log"), lines.length == 0 ? "" : String.join("\n", lines) + "\n");
    }

    /** A world and a command source, a player named Alex or the server console, whose messages are kept. */
    public static class Chat {
        public final BlockingQueue<Component> messages = new LinkedBlockingQueue<>();
        public final CommandSourceStack source;

        public Chat(boolean player, FeatureFlag... flags) {
            source = new CommandSourceStack(new ServerLevel(FeatureFlagSet.of(flags)),
                    player ? new ServerPlayer("Alex", messages::add) : null, messages::add);
        }

        public Component next() throws InterruptedException {
            Component message = messages.poll(10, TimeUnit.SECONDS);
            assertNotNull(message, "no message arrived");
            return message;
        }

        /** Reads the prompt and thinking lines, then returns the text of the message after them. */
        public String answer() throws InterruptedException {
            next();
            next();
            return next().getString();
        }
    }

    /** The click events of a message and its parts, in order. */
    public static List<ClickEvent> clicks(Component message) {
        List<ClickEvent> clicks = new ArrayList<>();
        if (message.getStyle().getClickEvent() != null) {
            clicks.add(message.getStyle().getClickEvent());
        }
        message.getSiblings().forEach(part -> clicks.addAll(clicks(part)));
        return clicks;
    }
}
