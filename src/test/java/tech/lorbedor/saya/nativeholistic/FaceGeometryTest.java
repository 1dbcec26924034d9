/*
 * Tests FaceGeometry's pose fit and its input checks, building it from SampleModels' geometry text
 * either as a stream or as a string. estimate must recover the sample rotation and translation as
 * a row-major 4x4 matrix, and posedPoint must apply that matrix to a canonical point. Bad meshes,
 * frame sizes or tables must make estimate return false or the constructor throw.
 */
package tech.lorbedor.saya.nativeholistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class FaceGeometryTest {
    @Test
    public void estimateRecoversThePoseThatProjectedTheMesh() throws Exception {
        FaceGeometry geometry = new FaceGeometry(new ByteArrayInputStream(
                SampleModels.geometry().getBytes(StandardCharsets.UTF_8)));
        float[] pose = new float[16];
        assertTrue(geometry.estimate(SampleModels.faceMesh(640, 480), 640, 480, pose));
        double[] r = SampleModels.faceRotation();
        double[] t = SampleModels.FACE_T;
        // The expected matrix has the rotation in the top-left 3x3, the translation in the fourth
        // column, and 0, 0, 0, 1 as its bottom row.
        float[] expected = new float[16];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                expected[row * 4 + col] = (float) r[row * 3 + col];
            }
            expected[row * 4 + 3] = (float) t[row];
        }
        expected[15] = 1;
        assertArrayEquals(expected, pose, 1e-3f);

        double[] c = SampleModels.canonical();
        float[] point = new float[3];
        // Point 454 moved by the pose must equal R times the canonical point plus t.
        geometry.posedPoint(pose, 454, point);
        float[] posed = new float[3];
        for (int k = 0; k < 3; k++) {
            posed[k] = (float) (r[k * 3] * c[454 * 3] + r[k * 3 + 1] * c[454 * 3 + 1]
                    + r[k * 3 + 2] * c[454 * 3 + 2] + t[k]);
        }
        assertArrayEquals(posed, point, 1e-3f);
    }

    @Test
    public void malformedFramesAndTablesAreRejected() {
        FaceGeometry geometry = new FaceGeometry(SampleModels.geometry());
        float[] pose = new float[16];
        float[] mesh = SampleModels.faceMesh(640, 480);
        // Each input is refused on its own: 467 points, one short of 468; a zero width; a NaN x on
        // point 10; and an all-zero mesh.
        assertFalse(geometry.estimate(new float[467 * 3], 640, 480, pose));
        assertFalse(geometry.estimate(mesh, 0, 480, pose));
        mesh[30] = Float.NaN;
        assertFalse(geometry.estimate(mesh, 640, 480, pose));
        // Every weighted point in one place gives no scale.
        assertFalse(geometry.estimate(new float[468 * 3], 640, 480, pose));
        // The regex cuts the text from "weights" onward down to "weights 0", and estimate then
        // fails on a good mesh.
        String noWeights = SampleModels.geometry().replaceAll("weights[\\s\\S]*", "weights 0");
        assertFalse(new FaceGeometry(noWeights).estimate(SampleModels.faceMesh(640, 480), 640,
                480, pose));

        // A canonical count other than 468, or a misspelt "weights" keyword, makes the constructor
        // throw.
        assertThrows(IllegalArgumentException.class,
                () -> new FaceGeometry(SampleModels.geometry().replace("canonical 468", "canonical 467")));
        assertThrows(IllegalArgumentException.class,
                () -> new FaceGeometry(SampleModels.geometry().replace("weights", "weight")));
    }
}
