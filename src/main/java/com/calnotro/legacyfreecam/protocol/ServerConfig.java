/*
 * Reads and writes the server policy as a Java properties file with max-distance, max-speed and
 * one true/false key per Feature. load creates a default file when none exists, then parses it
 * strictly, rejecting bad flags and unknown keys. save writes the same set of keys from a Policy.
 */
package com.calnotro.legacyfreecam.protocol;

import com.calnotro.legacyfreecam.api.Feature;
import com.calnotro.legacyfreecam.api.Policy;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public final class ServerConfig {
    private ServerConfig() {
    }

    public static void save(Path path, Policy policy) throws IOException {
        StringBuilder text = new StringBuilder();
        text.append("max-distance=").append(policy.maxDistance()).append('\n');
        text.append("max-speed=").append(policy.maxSpeed()).append('\n');
        for (Feature feature : Feature.values()) {
            text.append(feature.key()).append('=').append(policy.allows(feature)).append('\n');
        }

        Path absolute = path.toAbsolutePath();
        Path directory = absolute.getParent();
        Files.createDirectories(directory);
        // The temp file sits in the target directory so the atomic move stays on one file system,
        // and readers see either the old file or the new one, never a half-written one.
        Path temp = Files.createTempFile(directory, "policy-", ".tmp");
        try {
            Files.write(temp, text.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temp, absolute, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp path no longer exists and this does nothing. After
            // a failure it removes the leftover file.
            Files.deleteIfExists(temp);
        }
    }

    public static Policy load(Path path) throws IOException {
        if (!Files.exists(path)) {
            Files.createDirectories(path.toAbsolutePath().getParent());
            StringBuilder template = new StringBuilder();
            template.append("max-distance=0\nmax-speed=2\n");
            for (Feature feature : Feature.values()) {
                template.append(feature.key()).append('=')
                        .append(feature.enabledByDefault()).append('\n');
            }
            Files.write(path, template.toString().getBytes(StandardCharsets.UTF_8));
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        Set<String> known = new HashSet<>();
        known.add("max-distance");
        known.add("max-speed");
        long features = 0L;
        for (Feature feature : Feature.values()) {
            known.add(feature.key());
            // A missing flag falls back to the feature default. Only exact lowercase true or false
            // after trimming is accepted, because Boolean.parseBoolean alone would read any other
            // text as false.
            String raw = properties.getProperty(feature.key(),
                    Boolean.toString(feature.enabledByDefault())).trim();
            if (!raw.equals("true") && !raw.equals("false")) {
                throw new IllegalArgumentException(feature.key() + " must be true or false");
            }
            if (Boolean.parseBoolean(raw)) features |= feature.bit();
        }
        for (String key : properties.stringPropertyNames()) {
            // Misspelt keys fail loudly instead of being ignored.
            if (!known.contains(key)) throw new IllegalArgumentException("Unknown policy setting: " + key);
        }
        // Missing numbers default to 0 and 2, matching the template. Malformed ones throw
        // NumberFormatException, a subtype of IllegalArgumentException.
        return new Policy(features,
                Double.parseDouble(properties.getProperty("max-distance", "0")),
                Double.parseDouble(properties.getProperty("max-speed", "2")));
    }
}
