package tech.lorbedor.saya.nativeholistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class MetaHumanDecoderTest {
    private static final String[] POSES = SampleModels.poseNames();

    /** ARKit slot of sample pose p, which GUI channel p drives. */
    private static int slot(int pose) {
        return Arrays.asList(MetaHumanDecoder.ARKIT_52).indexOf(POSES[pose]);
    }

    private static float[] decode(MetaHumanDecoder decoder, float[] gui, double fps) {
        float[] out = new float[MetaHumanDecoder.ARKIT_COUNT];
        decoder.decode(gui, fps, out);
        return out;
    }

    @Test
    public void guiControlsBecomeBoundedArkitWeights() {
        // Channel 5 is mapped with slope 3, beyond what its pose column can reach in bounds.
        MetaHumanDecoder decoder = new MetaHumanDecoder(SampleModels.metaHumanTables()
                .replace("\n5 5 0 1 1 0\n", "\n5 5 0 1 3 0\n"));
        float[] gui = new float[MetaHumanDecoder.GUI_COUNT];
        for (int p = 0; p < 51; p++) {
            gui[p] = 0.01f * p;
        }
        gui[5] = 0.5f;
        gui[6] = 1.7f;
        gui[7] = -0.4f;
        int jaw = Arrays.asList(POSES).indexOf("JawOpen");
        gui[jaw] = 0.5f;
        Arrays.fill(gui, 51, 55, 0.8f);
        float[] weights = decode(decoder, gui, 30);
        for (int p = 8; p < 51; p++) {
            if (p != jaw) {
                assertEquals(POSES[p], 0.01f * p, weights[slot(p)], 1e-6f);
            }
        }
        assertEquals(1f, weights[slot(5)], 1e-6f);
        // Out-of-range controls are held at the range ends.
        assertEquals(1f, weights[slot(6)], 1e-6f);
        assertEquals(0f, weights[slot(7)], 1e-6f);
        // MouthClose is the lips' mean times JawOpen.
        int mouthClose = Arrays.asList(MetaHumanDecoder.ARKIT_52).indexOf("MouthClose");
        assertEquals(0.4f, weights[mouthClose], 1e-6f);
    }

    @Test
    public void neutralRecalibrationAndSmoothing() {
        MetaHumanDecoder decoder = new MetaHumanDecoder(SampleModels.metaHumanTables());
        float[] gui = new float[MetaHumanDecoder.GUI_COUNT];
        // Channel 0 has a rolling mean of 3 frames.
        float[] rolling = {0.3f, 0.6f, 0.9f, 0f};
        float[] means = {0.3f, 0.45f, 0.6f, 0.5f};
        for (int i = 0; i < rolling.length; i++) {
            gui[0] = rolling[i];
            assertEquals(means[i], decode(decoder, gui, 30)[slot(0)], 1e-6f);
        }
        // Channel 1 has a one-euro filter (min cutoff 1, slope 0.5), here at 30 fps. The values
        // are a standard one-euro filter's: the first sample passes, a jump of 0.6 is followed
        // by 35% and then closes in.
        decoder.reset();
        gui[1] = 0.2f;
        assertEquals(0.2f, decode(decoder, gui, 30)[slot(1)], 1e-6f);
        gui[1] = 0.8f;
        assertEquals(0.4093f, decode(decoder, gui, 30)[slot(1)], 1e-4f);
        assertEquals(0.5691f, decode(decoder, gui, 30)[slot(1)], 1e-4f);
        // After a reset, a slow change of 0.02 raises the cutoff less: only 18% of it is followed.
        decoder.reset();
        gui[1] = 0.2f;
        assertEquals(0.2f, decode(decoder, gui, 30)[slot(1)], 1e-6f);
        gui[1] = 0.22f;
        assertEquals(0.2036f, decode(decoder, gui, 30)[slot(1)], 1e-4f);

        // Against a neutral of 0.2, a raw 0.6 reads (0.6 - 0.2) / 0.8.
        decoder.reset();
        float[] neutral = new float[MetaHumanDecoder.GUI_COUNT];
        neutral[0] = 0.2f;
        decoder.setNeutral(neutral);
        assertTrue(decoder.hasNeutral());
        gui[0] = 0.6f;
        assertEquals(0.5f, decode(decoder, gui, 30)[slot(0)], 1e-6f);
        decoder.setNeutral(null);
        assertFalse(decoder.hasNeutral());
    }

    @Test
    public void parserRejectsIncompleteTables() {
        String tables = SampleModels.metaHumanTables();
        assertThrows(IllegalArgumentException.class,
                () -> new MetaHumanDecoder(tables.replace("jaw 17 15 16\n", "")));
        assertThrows(IllegalArgumentException.class,
                () -> new MetaHumanDecoder(tables.replace("gui_ranges 174", "gui_ranges 173")));
        assertThrows(IllegalArgumentException.class,
                () -> new MetaHumanDecoder(tables.replace("raw_arkit 51 251", "raw_arkit 50 251")));
        assertThrows(IllegalArgumentException.class,
                () -> new MetaHumanDecoder(tables.replace(" JawOpen ", " MouthClose ")));
        assertThrows(IllegalArgumentException.class,
                () -> new MetaHumanDecoder(tables + "extra 1"));
    }
}
