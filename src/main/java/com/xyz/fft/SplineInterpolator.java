package com.xyz.fft;

/**
 * points holds interleaved (x, y) pairs with x ascending. out[i] is the curve sampled at x = i.
 */
public class SplineInterpolator {

   // Perform interpolation using a cubic Bezier curve.
   public static void interpolate(float[] points, float[] out) {
      int pointCount = points.length / 2;
      int s = 0;
      for (int i = 0, l = out.length; i < l; ++i) {
         while (i >= points[s * 2 + 0] && s + 1 < points.length / 2) ++s;

         // Indices of the surrounding points.
         int i0 = s - 2;
         // The segment runs from point s-1 to point s, so it bounds i from below and above.
         int i1 = s - 1;
         int i2 = s;
         int i3 = s + 1;

         // Clamp indices to the valid point range.
         if (i0 < 0) i0 = 0;
         if (i1 < 0) i1 = 0;
         if (i2 < 0) i2 = 0;
         if (i3 < 0) i3 = 0;
         if (i0 >= pointCount) i0 = pointCount - 1;
         if (i1 >= pointCount) i1 = pointCount - 1;
         if (i2 >= pointCount) i2 = pointCount - 1;
         if (i3 >= pointCount) i3 = pointCount - 1;

         /**
          * Sample a cubic Bezier segment between points 1 and 2:
          *
          * Bezier(t) = (1 - t)^3 * y1 +
          *             3t(1 - t)^2 * p0 +
          *             3t^2 * (1 - t) * p1 +
          *             t^3 * y2,
          *
          * with the inner control values p0, p1 taken from the neighbouring slopes.
          */
         float x0 = points[i0 * 2 + 0];
         float x1 = points[i1 * 2 + 0];
         float x2 = points[i2 * 2 + 0];
         float x3 = points[i3 * 2 + 0];

         float y0 = points[i0 * 2 + 1];
         float y1 = points[i1 * 2 + 1];
         float y2 = points[i2 * 2 + 1];
         float y3 = points[i3 * 2 + 1];

         // Inner control points.
         float p0y;
         float p1y;
         float dx = x2 - x1;
         float dy = y2 - y1;
         if (x0 == x1 && x2 == x3) {  // Both outer neighbours coincide with the segment ends.
            p0y = y1 + dy / 3;
            p1y = y1 + 2 * dy / 3;
         } else if (x0 == x1 && x2 != x3) { // First neighbour coincides.
            // Only one slope is known, so the other control value is set halfway toward it.
            p1y = y2 - (y3 - y1) / (x3 - x1) * dx / 3;
            p0y = y1 + (p1y - y1) / 2;
         } else if (x0 != x1 && x2 == x3) { // Last neighbour coincides.
            p0y = y1 + (y2 - y0) / (x2 - x0) * (x2 - x1) / 3;
            p1y = y2 + (p0y - y2) / 2;
         } else {
            p0y = y1 + (y2 - y0) / (x2 - x0) * dx / 3;
            p1y = y2 - (y3 - y1) / (x3 - x1) * dx / 3;
         }

         // Evaluate the Bezier segment; where both ends clamp to one point, that point's y.
         float t = x2 == x1 ? 0 : (i - x1) / (x2 - x1);
         float y =
            y1 * (1 - t) * (1 - t) * (1 - t) +
            3 * p0y * (1 - t) * (1 - t) * t +
            3 * p1y * (1 - t) * t * t +
            y2 * t * t * t;
         out[i] = y;
      }
   }

}
