package tech.lorbedor.saya.nativeholistic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Pure-Java estimator that turns the 468 decoded face landmarks into a 4x4 head-pose matrix. No GL.
 * <p>
 * The chain fits a weighted orthogonal transform so the canonical mesh lines up with the detected
 * landmarks, then refines it with a 2-stage inverse perspective projection that accounts for foreshortening.
 */
public final class FaceGeometry {

    /**
     * The constructor rejects any canonical mesh whose vertex count differs from this, and
     * estimate requires at least this many landmark triples.
     */
    public static final int LANDMARK_COUNT = 468;

    /** Vertical field of view in degrees. */
    private static final double VERTICAL_FOV_DEG = 63.0;
    /** Near plane distance used when unprojecting x and y. */
    private static final double NEAR = 1.0;

    /**
     * Each of these x, y, z triples must hold 3 * LANDMARK_COUNT = 1404 values.
     */
    private final double[] canonical;     // face mesh, x,y,z interleaved,   LANDMARK_COUNT * 3
    /**
     * Indices are not range-checked when parsed, so an index outside 0..467 throws inside
     * solveWeightedOrthogonal.
     */
    private final int[] weightIndex;      // landmark index per weight
    private final double[] weightValue;   // weight value

    /** internal working buffers reused across calls to keep the per-frame path allocation-free */
    private final double[] screen = new double[LANDMARK_COUNT * 3];
    /**
     * These buffers are shared by every call, so one instance must serve only one thread at a
     * time.
     */
    private final double[] work = new double[LANDMARK_COUNT * 3];
    private final double[] transform = new double[16];

    /** Parses the canonical mesh and the landmark weights from whitespace-separated text. */
    public FaceGeometry(String text) {
        // Expected layout is "canonical 468", then 1404 numbers, then "weights n", then n pairs of
        // index and weight. A missing token throws NoSuchElementException, and trailing tokens are
        // ignored.
        StringTokenizer tok = new StringTokenizer(text);
        if (!tok.nextToken().equals("canonical")) throw new IllegalArgumentException("expected canonical");
        int vertices = Integer.parseInt(tok.nextToken());
        if (vertices != LANDMARK_COUNT) throw new IllegalArgumentException("canonical " + vertices);
        canonical = new double[LANDMARK_COUNT * 3];
        for (int i = 0; i < canonical.length; i++) canonical[i] = Double.parseDouble(tok.nextToken());
        if (!tok.nextToken().equals("weights")) throw new IllegalArgumentException("expected weights");
        int weights = Integer.parseInt(tok.nextToken());
        // A negative count throws NegativeArraySizeException. A count of zero parses, but every
        // estimate then returns false.
        weightIndex = new int[weights];
        weightValue = new double[weights];
        for (int i = 0; i < weights; i++) {
            weightIndex[i] = Integer.parseInt(tok.nextToken());
            weightValue[i] = Double.parseDouble(tok.nextToken());
        }
    }

    public FaceGeometry(InputStream in) throws IOException {
        this(readAll(in));
    }

    /**
     * Estimate the 4x4 pose (row-major, translation in the last column) that maps the canonical face mesh
     * onto {@code landmarks} as seen through a perspective camera. Returns false on a degenerate/malformed frame.
     */
    public boolean estimate(float[] landmarks, int viewportWidth, int viewportHeight, float[] outPose) {
        // The caller must pass an outPose with at least 16 entries; its length is not checked.
        if (landmarks == null || landmarks.length < LANDMARK_COUNT * 3 || viewportWidth <= 0 || viewportHeight <= 0) {
            return false;
        }
        // normalized coords → view space on the near plane, x spread by the aspect ratio.
        double t = Math.tan(Math.toRadians(VERTICAL_FOV_DEG) * 0.5) * 2.0;
        // At 640x480 the width is 1.226 * 640 / 480, about 1.634.
        double width = viewportWidth * t / viewportHeight;
        double lx = width * -0.5, rx = width * 0.5, by = t * -0.5, ty = t * 0.5;
        double avgZ = 0;
        for (int i = 0; i < LANDMARK_COUNT; i++) {
            double nx = landmarks[i * 3], ny = landmarks[i * 3 + 1], z = landmarks[i * 3 + 2];
            if (!isFinite(nx) || !isFinite(ny) || !isFinite(z)) return false; // malformed model output
            // nx = 0 maps to lx, nx = 1 maps to rx, and nx = 0.5 maps to 0.
            screen[i * 3] = nx * (rx - lx) + lx;
            // ny is flipped because image rows grow downward, so ny = 0 maps to the top edge ty.
            screen[i * 3 + 1] = (1.0 - ny) * (ty - by) + by;
            // Depth gets the same factor as x, so all three axes share one unit.
            avgZ += screen[i * 3 + 2] = z * (rx - lx);
        }
        avgZ /= LANDMARK_COUNT;

        // Stage 1: orthogonal fit (right-handed convention), initial scale → source of the inverse projection.
        System.arraycopy(screen, 0, work, 0, work.length);
        // This first pass runs without perspective and only supplies scale1.
        changeHandedness(work);
        double scale1 = estimateScale(work);
        // Written as a negated comparison so that NaN is rejected as well.
        if (!(scale1 > 1e-9)) return false;

        // Stage 2: inverse perspective projection at that scale/z, then a single final fit.
        System.arraycopy(screen, 0, work, 0, work.length);
        // Depth is centred at the near plane and divided by the fitted scale, which brings it to
        // canonical mesh size.
        moveAndRescaleZ(work, avgZ, scale1);
        unprojectXY(work);
        changeHandedness(work);
        double scale2 = estimateScale(work);
        if (!(scale2 > 1e-9)) return false;
        System.arraycopy(screen, 0, work, 0, work.length);
        // The combined scale from both passes sets the depth used for the last unprojection.
        moveAndRescaleZ(work, avgZ, scale1 * scale2);
        unprojectXY(work);
        changeHandedness(work);
        if (!solveWeightedOrthogonal(canonical, work, transform)) return false;

        // On a non-finite entry outPose is already partly overwritten when false is returned.
        for (int i = 0; i < 16; i++) {
            if (!isFinite(transform[i])) return false;
            outPose[i] = (float) transform[i];
        }
        return true;
    }

    /** Maps canonical vertex {@code v} through {@code pose} → world point in {@code out[0..2]}. */
    public void posedPoint(float[] pose, int v, float[] out) {
        // v must lie in 0..467. The pose is row-major as written by estimate.
        double x = canonical[v * 3], y = canonical[v * 3 + 1], z = canonical[v * 3 + 2];
        out[0] = (float) (pose[0] * x + pose[1] * y + pose[2] * z + pose[3]);
        out[1] = (float) (pose[4] * x + pose[5] * y + pose[6] * z + pose[7]);
        out[2] = (float) (pose[8] * x + pose[9] * y + pose[10] * z + pose[11]);
    }

    private static void changeHandedness(double[] v) {
        for (int i = 0; i < LANDMARK_COUNT; i++) v[i * 3 + 2] = -v[i * 3 + 2];
    }

    /** nz = (z - avgZ + 1) / scale — moves the centroid of z to 1 before rescaling. */
    private static void moveAndRescaleZ(double[] v, double avgZ, double scale) {
        // For example, z = avgZ with scale 2 gives (0 + 1) / 2 = 0.5.
        for (int i = 0; i < LANDMARK_COUNT; i++) v[i * 3 + 2] = (v[i * 3 + 2] - avgZ + 1.0) / scale;
    }

    /** Unprojects x and y by depth: x' = x*nz/near, y' = y*nz/near. */
    private static void unprojectXY(double[] v) {
        for (int i = 0; i < LANDMARK_COUNT; i++) {
            double nz = v[i * 3 + 2];
            // With NEAR = 1, a point at depth 2 has x and y doubled.
            v[i * 3] = v[i * 3] * nz / NEAR;
            v[i * 3 + 1] = v[i * 3 + 1] * nz / NEAR;
        }
    }

    /** Applies solveWeightedOrthogonal and returns the resulting scale (column norm of the rotation part). */
    private double estimateScale(double[] surface) {
        if (!solveWeightedOrthogonal(canonical, surface, transform)) return 0;
        // The rotation is orthonormal, so the norm of any column of s·R equals s.
        return Math.sqrt(transform[0] * transform[0] + transform[4] * transform[4] + transform[8] * transform[8]);
    }

    /**
     * Weighted orthogonal fit so points1 = R·s·points0 + t, written into a 4x4 row-major output
     * with bottom row (0,0,0,1).
     */
    private boolean solveWeightedOrthogonal(double[] points0, double[] points1, double[] mat) {
        int n = weightIndex.length;
        double weightSum = 0;
        double[] m0 = new double[3];
        for (int i = 0; i < n; i++) {
            int idx = weightIndex[i];
            double w = weightValue[i];
            weightSum += w;
            m0[0] += points0[idx * 3] * w;
            m0[1] += points0[idx * 3 + 1] * w;
            m0[2] += points0[idx * 3 + 2] * w;
        }
        // Also false when there are no weights or the weights sum to zero or less.
        if (!(weightSum > 1e-12)) return false;
        m0[0] /= weightSum;
        m0[1] /= weightSum;
        m0[2] /= weightSum;

        // Only points0 is centred. Because the weighted sum of (p0 - m0) is zero, centring points1
        // too would not change cov.
        double[] cov = new double[9];   // row-major 3x3, cov[row*3+col]
        double sigma = 0;
        for (int i = 0; i < n; i++) {
            int idx = weightIndex[i];
            double w = weightValue[i];
            double x0 = points0[idx * 3] - m0[0];
            double y0 = points0[idx * 3 + 1] - m0[1];
            double z0 = points0[idx * 3 + 2] - m0[2];
            double x1 = points1[idx * 3] * w;
            double y1 = points1[idx * 3 + 1] * w;
            double z1 = points1[idx * 3 + 2] * w;
            cov[0] += x1 * x0; cov[1] += x1 * y0; cov[2] += x1 * z0;
            cov[3] += y1 * x0; cov[4] += y1 * y0; cov[5] += y1 * z0;
            cov[6] += z1 * x0; cov[7] += z1 * y0; cov[8] += z1 * z0;
            sigma += w * (x0 * x0 + y0 * y0 + z0 * z0);
        }
        // Zero when all weighted canonical points coincide, in which case no scale can be derived.
        if (!(sigma > 1e-12)) return false;

        double[] U = new double[9];     // row-major, U[row*3+col]
        double[] d = new double[3];
        double[] V = new double[9];     // row-major
        // svd3 returns U columns in descending singular value order, so the flip below touches the
        // weakest direction.
        if (!svd3(cov, U, d, V)) return false;
        // flip the third column of U when U·Vᵀ would be a reflection
        if (det3(U) * det3(V) < 0) {
            U[2] = -U[2]; U[5] = -U[5]; U[8] = -U[8];
        }

        double[] rotation = new double[9];   // row-major R = U · Vᵀ
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                double s = 0;
                for (int k = 0; k < 3; k++) s += U[row * 3 + k] * V[col * 3 + k];
                rotation[row * 3 + col] = s;
            }
        }
        // This is the trace of R transposed times cov, the numerator of the optimal scale.
        double trace = 0;
        for (int i = 0; i < 9; i++) trace += rotation[i] * cov[i];

        double scale = trace / sigma;
        double tx = 0, ty = 0, tz = 0;
        // t is the weighted mean of points1 - s·R·points0.
        for (int i = 0; i < n; i++) {
            int idx = weightIndex[i];
            double w = weightValue[i];
            double x = points0[idx * 3], y = points0[idx * 3 + 1], z = points0[idx * 3 + 2];
            double fx = (rotation[0] * x + rotation[1] * y + rotation[2] * z) * scale;
            double fy = (rotation[3] * x + rotation[4] * y + rotation[5] * z) * scale;
            double fz = (rotation[6] * x + rotation[7] * y + rotation[8] * z) * scale;
            tx += (points1[idx * 3] - fx) * w;
            ty += (points1[idx * 3 + 1] - fy) * w;
            tz += w * (points1[idx * 3 + 2] - fz);
        }
        tx /= weightSum;
        ty /= weightSum;
        tz /= weightSum;

        for (int row = 0; row < 3; row++) {
            mat[row * 4] = rotation[row * 3] * scale;
            mat[row * 4 + 1] = rotation[row * 3 + 1] * scale;
            mat[row * 4 + 2] = rotation[row * 3 + 2] * scale;
        }
        mat[12] = 0; mat[13] = 0; mat[14] = 0; mat[15] = 1;
        mat[3] = tx; mat[7] = ty; mat[11] = tz;
        return true;
    }

    /**
     * SVD of a 3x3 row-major matrix {@code m} via Jacobi eigen-decomposition of Aᵀ·A: U and V (row-major, columns
     * sorted by descending singular value) and d the descending singular values. A null third direction of U is
     * completed to an orthonormal basis.
     */
    static boolean svd3(double[] m, double[] u, double[] d, double[] v) {
        // b[i][j] is the dot product of columns i and j of m.
        double[] b = new double[9];   // Aᵀ·A, symmetric
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                b[i * 3 + j] = m[i] * m[j] + m[i + 3] * m[j + 3] + m[i + 6] * m[j + 6];
            }
        }
        // This is an alias, not a copy, so b is diagonalised in place.
        double[] a = b;                           // working Aᵀ·A, factored in place
        double[] acc = {1, 0, 0, 0, 1, 0, 0, 0, 1};   // accumulated column rotations → eigenvectors V

        // The threshold is absolute, so large-magnitude inputs may use all 30 sweeps before
        // stopping.
        for (int sweep = 0; sweep < 30; sweep++) {
            // Only the upper triangle is summed because a stays symmetric.
            double off = Math.abs(a[1]) + Math.abs(a[2]) + Math.abs(a[5]);
            if (off < 1e-15) break;
            for (int p = 0; p < 3; p++) {
                for (int q = p + 1; q < 3; q++) {
                    double apq = a[p * 3 + q];
                    if (Math.abs(apq) < 1e-18) continue;
                    double theta = (a[q * 3 + q] - a[p * 3 + p]) / (2.0 * apq);
                    // This is the smaller root of t² + 2θt - 1 = 0, which keeps each rotation at
                    // or below 45 degrees.
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
                    // signum(0) would give t = 0 and no rotation. Equal diagonal entries need
                    // exactly 45 degrees.
                    if (theta == 0.0) t = 1.0;
                    double c = 1.0 / Math.sqrt(t * t + 1.0), s = t * c;
                    for (int k = 0; k < 3; k++) {         // a ← a · Rot, acc ← acc · Rot (Rot rotates columns p,q)
                        double ip = a[k * 3 + p], iq = a[k * 3 + q];
                        a[k * 3 + p] = c * ip - s * iq;
                        a[k * 3 + q] = s * ip + c * iq;
                    }
                    for (int k = 0; k < 3; k++) {
                        double pk = a[p * 3 + k], qk = a[q * 3 + k];
                        a[p * 3 + k] = c * pk - s * qk;
                        a[q * 3 + k] = s * pk + c * qk;
                    }
                    for (int k = 0; k < 3; k++) {
                        double ip = acc[k * 3 + p], iq = acc[k * 3 + q];
                        acc[k * 3 + p] = c * ip - s * iq;
                        acc[k * 3 + q] = s * ip + c * iq;
                    }
                }
            }
        }
        int[] order = {0, 1, 2};
        // Eigenvalues of AᵀA are the squared singular values.
        double[] ev = {a[0], a[4], a[8]};
        for (int i = 0; i < 3; i++) {             // descending sort
            for (int j = i + 1; j < 3; j++) {
                if (ev[order[j]] > ev[order[i]]) { int tmp = order[i]; order[i] = order[j]; order[j] = tmp; }
            }
        }
        for (int col = 0; col < 3; col++) {
            int src = order[col];
            // Rounding can leave a slightly negative eigenvalue, which is clamped before the
            // square root.
            d[col] = Math.sqrt(Math.max(ev[src], 0));
            for (int k = 0; k < 3; k++) v[k * 3 + col] = acc[k * 3 + src];
        }

        for (int col = 0; col < 3; col++) {
            // A·v divided by its norm gives the matching left singular vector.
            double mx = m[0] * v[col] + m[1] * v[col + 3] + m[2] * v[col + 6];
            double my = m[3] * v[col] + m[4] * v[col + 3] + m[5] * v[col + 6];
            double mz = m[6] * v[col] + m[7] * v[col + 3] + m[8] * v[col + 6];
            double norm = Math.sqrt(mx * mx + my * my + mz * mz);
            // The threshold is relative to the largest singular value. The 1e-300 floor makes an
            // all-zero m fail at column 0.
            if (norm > Math.max(d[0], 1e-300) * 1e-12) {
                u[col] = mx / norm; u[col + 3] = my / norm; u[col + 6] = mz / norm;
            } else if (col == 2) {                            // null third direction → complete to orthonormal basis
                double[] c = crossColumns(u, 0, 1);
                double norm3 = Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
                if (!(norm3 > 1e-12)) return false;
                u[2] = c[0] / norm3; u[5] = c[1] / norm3; u[8] = c[2] / norm3;
            } else return false;
        }
        // rebuild the third column from the first two (preserving its orientation) against drift
        double[] c = crossColumns(u, 0, 1);
        double norm3 = Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
        if (norm3 > 1e-12) {
            // The sign is kept so that rebuilding the column never flips det(U).
            double sign = (c[0] * u[2] + c[1] * u[5] + c[2] * u[8]) < 0 ? -1.0 : 1.0;
            u[2] = sign * c[0] / norm3; u[5] = sign * c[1] / norm3; u[8] = sign * c[2] / norm3;
        }
        return true;
    }

    private static double[] crossColumns(double[] u, int c0, int c1) {
        double ax = u[c0], ay = u[c0 + 3], az = u[c0 + 6];
        double bx = u[c1], by = u[c1 + 3], bz = u[c1 + 6];
        return new double[] {ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx};
    }

    private static double det3(double[] m) {
        return m[0] * (m[4] * m[8] - m[5] * m[7]) - m[1] * (m[3] * m[8] - m[5] * m[6]) + m[2] * (m[3] * m[7] - m[4] * m[6]);
    }

    private static boolean isFinite(double x) {
        return !Double.isNaN(x) && !Double.isInfinite(x);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), "UTF-8");
    }
}
