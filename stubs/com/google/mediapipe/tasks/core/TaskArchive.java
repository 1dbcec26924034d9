// Part of the MediaPipe stand-in (tasks-vision is not served by any reachable registry): reads
// what a stand-in landmarker reports from one text entry of its .task (zip) model.
//
// Entry "landmarks.txt", one item a line, '#' starts a comment:
//   <list> x y z [visibility [presence]]   one landmark of a list, in list order; lists are
//       pose, pose_world, left_hand, left_hand_world, right_hand, right_hand_world, face
//   blendshape <name> <score>              one blend shape category, in order
package com.google.mediapipe.tasks.core;

import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Landmark;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class TaskArchive {
    public static final String LANDMARKS_ENTRY = "landmarks.txt";

    private final Map<String, List<float[]>> lists = new HashMap<>();
    private final List<Category> blendshapes = new ArrayList<>();

    private TaskArchive() {
    }

    /** Parses the landmark entry of the archive in the buffer; a bad model throws. */
    public static TaskArchive read(ByteBuffer model) {
        byte[] entry = entry(model, LANDMARKS_ENTRY);
        if (entry == null) {
            throw new IllegalArgumentException("Model has no " + LANDMARKS_ENTRY + " entry");
        }
        TaskArchive archive = new TaskArchive();
        for (String line : new String(entry, StandardCharsets.UTF_8).split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            if (parts[0].equals("blendshape")) {
                archive.blendshapes.add(new Category(parts[1], Float.parseFloat(parts[2])));
                continue;
            }
            float[] values = new float[parts.length - 1];
            for (int i = 1; i < parts.length; i++) {
                values[i - 1] = Float.parseFloat(parts[i]);
            }
            archive.lists.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(values);
        }
        return archive;
    }

    /** Bytes of one entry of the zip archive in the buffer, or null; not an archive throws. */
    public static byte[] entry(ByteBuffer model, String name) {
        ByteBuffer view = model.duplicate();
        view.rewind();
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        boolean archive = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                archive = true;
                if (e.getName().equals(name)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    zip.transferTo(out);
                    return out.toByteArray();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Model is not a task archive: " + e.getMessage());
        }
        if (!archive) {
            throw new IllegalArgumentException("Model is not a task archive");
        }
        return null;
    }

    public List<NormalizedLandmark> normalized(String list) {
        List<NormalizedLandmark> out = new ArrayList<>();
        for (float[] v : lists.getOrDefault(list, Collections.emptyList())) {
            out.add(new NormalizedLandmark(v[0], v[1], v[2], optional(v, 3), optional(v, 4)));
        }
        return out;
    }

    public List<Landmark> world(String list) {
        List<Landmark> out = new ArrayList<>();
        for (float[] v : lists.getOrDefault(list, Collections.emptyList())) {
            out.add(new Landmark(v[0], v[1], v[2], optional(v, 3), optional(v, 4)));
        }
        return out;
    }

    public List<Category> blendshapes() {
        return blendshapes;
    }

    private static Optional<Float> optional(float[] values, int index) {
        return values.length > index ? Optional.of(values[index]) : Optional.empty();
    }
}
