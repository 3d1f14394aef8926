/*
 * Geodesy and map-placement math on {latitude, longitude} values in degrees. vincentyInverse and
 * vincentyDirect solve the ellipsoidal problem by fixed-point iteration with hard-coded constants
 * and write into caller-supplied arrays, and offsetPosition chains the two to rotate one point
 * about another. The spherical helpers (haversineDistance, bearing, destinationPoint, interpolate,
 * interpolateGreatCircle and the Cartesian conversions) work on a sphere of EARTH_RADIUS, while
 * toLatLng and toPixel map linearly between degrees and pixels inside a north, west, south, east
 * bounding box. No state is shared; each result depends only on the arguments.
 */
package app.mapview;

public abstract class GeoMath {

   // Distance in meters (range[0]) and initial bearing in degrees (range[1]) from point1 to point2.
   public static void vincentyInverse(double[] point1, double[] point2, double[] range) {
      double p2_lat_rad = toRadians(point2[0]);
      double p1_lat_rad = toRadians(point1[0]);
      double p1_reduce_lat = Math.atan(Math.tan(p1_lat_rad) * 0.996647189296812D);
      double p2_reduce_lat = Math.atan(Math.tan(p2_lat_rad) * 0.996647189296812D);
      double sinU1 = Math.sin(p1_reduce_lat);
      double sinU2 = Math.sin(p2_reduce_lat);
      double cosU1 = Math.cos(p1_reduce_lat);
      double cosU2 = Math.cos(p2_reduce_lat);
      double p1_lon_rad = toRadians(point1[1]);
      double p2_lon_rad = toRadians(point2[1]);
      double left2bear = 0.0D;
      // L is the longitude difference; lamda starts there and is refined on each pass until it
      // stops changing.
      double L = p2_lon_rad - p1_lon_rad;
      double lamda = L;
      int max_iter = 100;

      double arcCote=0.0;
      double sin_lamda;
      double sin_sigma;
      double cos_sigma;
      double sigma;
      double cos_square_alfa;
      do {
         sin_lamda = Math.sin(lamda);
         double cos_lamda = Math.cos(lamda);
         double sin_sqr_sigma = Math.pow(cosU2 * sin_lamda, 2.0D) + Math.pow(cosU1 * sinU2 - sinU1 * cosU2 * cos_lamda, 2.0D);
         // This is zero, for example, when the two points coincide; the method then returns with
         // range untouched, so the caller's initial values stay, such as offsetPosition's {0, 0}.
         if (sin_sqr_sigma == 0.0D) {
            return;
         }

         sin_sigma = Math.sqrt(sin_sqr_sigma);
         cos_sigma = sinU1 * sinU2 + cosU1 * cosU2 * cos_lamda;
         sigma = Math.atan2(sin_sigma, cos_sigma);
         cos_square_alfa = 1.0D - Math.pow(cosU1 * cosU2 * sin_lamda / sin_sigma, 2.0D);
          // When both points lie on the equator, cos_square_alfa and the numerator are both zero,
          // so this gives NaN.
          arcCote = cos_sigma - sinU1 * 2.0D * sinU2 / cos_square_alfa;

         // NaN is the only value not equal to itself; it is replaced by zero so it does not spread
         // into lamda.
         if (arcCote != arcCote) {
            arcCote = 0.0D;
         }

         double G = 0.00020955066894925346D * cos_square_alfa * (4.0D + 0.0033528107031880554D * (4.0D - 3.0D * cos_square_alfa));
         // left2bear keeps the previous lamda for the convergence test.
         left2bear =  lamda;
         lamda =   L + (1.0D - G) * 0.0033528107031880554D * (cosU1 * cosU2 * sin_lamda / sin_sigma) * (sigma + G * sin_sigma * (arcCote + G * cos_sigma * (-1.0D + 2.0D * Math.pow(arcCote, 2.0D))));
         --max_iter;
      } while(Math.abs(lamda - left2bear) > 1.0E-12D && max_iter > 0);

      // A count of zero means all 100 passes ran; both outputs are then set to -1 in place of a
      // result.
      if (max_iter != 0) {
         double u_square = cos_square_alfa * (Math.pow(6378137.0D, 2.0D) - Math.pow(6356752.314D, 2.0D)) / Math.pow(6356752.314D, 2.0D);
         double K = u_square / 1024.0D * (256.0D + u_square * (-128.0D + u_square * (74.0D - 47.0D * u_square)));
         double delta_sigma = K * sin_sigma * (arcCote + 0.25D * K * (cos_sigma * (-1.0D + 2.0D * Math.pow(arcCote, 2.0D)) - K * 0.16666666666666666D * arcCote * (-3.0D + 4.0D * Math.pow(sin_sigma, 2.0D) * (-3.0D + 4.0D * Math.pow(arcCote, 2.0D)))));
         double A = 1.0D + u_square / 16384.0D * (4096.0D + u_square * (-768.0D + u_square * (320.0D - 175.0D * u_square)));
         range[0] = 6356752.314D * A * (sigma - delta_sigma);
         // atan2 yields -180..180 degrees; negatives are shifted below, so -90 becomes 270 and the
         // bearing lies in 0..360.
         range[1] = radiansToDegrees(Math.atan2(Math.cos(p2_reduce_lat) * Math.sin(lamda), Math.cos(p1_reduce_lat) * Math.sin(p2_reduce_lat) - Math.sin(p1_reduce_lat) * Math.cos(p2_reduce_lat) * Math.cos(lamda)));
         if (range[1] < 0.0D) {
            range[1] += 360.0D;
         }

      } else {
         range[1] = -1.0D;
         range[0] = -1.0D;
      }
   }

   // Destination reached from p1_info after travelling the distance in meters along the bearing in degrees.
   public static void vincentyDirect(double[] p1_info, double[] p2_result, double bearing, double distance) {
      // The parameter is overwritten, so from here on bearing is in radians.
      bearing = toRadians(bearing);
      double p1_lat = toRadians(p1_info[0]);
      double p1_lon = toRadians(p1_info[1]);
      double tanU1 = Math.tan(p1_lat) * 0.996647189296812D;
      double cosU1 = Math.cos(Math.atan(tanU1));
      double sinU1 = Math.sin(Math.atan(tanU1));
      double cosbear = Math.cos(bearing);
      double sinbear = Math.sin(bearing);
      double sinAlfa = cosU1 * sinbear;
      // tanU1 is reused: from here it holds the angle returned by atan2, not a tangent, and enters
      // the loop as 2·tanU1 + sigma.
      tanU1 = Math.atan2(tanU1, cosbear);
      double cosSquareAlfa = 1.0D - Math.pow(sinAlfa, 2.0D);
      double u_square = (Math.pow(6378137.0D, 2.0D) - Math.pow(6356752.314D, 2.0D)) * cosSquareAlfa / Math.pow(6356752.314D, 2.0D);
      double K = u_square / 1024.0D * (256.0D + u_square * (-128.0D + u_square * (74.0D - 47.0D * u_square)));
      double A = 1.0D + u_square / 16384.0D * (4096.0D + u_square * (-768.0D + u_square * (320.0D - 175.0D * u_square)));
      // First guess for the angular distance, which the loop corrects by delta_sigma.
      double sigma_init = distance / (6356752.314D * A);

      double arcCote;
      double sinSigma;
      double cosSigma;
      double p2_lat;
      double p2_lon;
      double sigma;
      int max_iter = 100;
      while(true) {
         arcCote = Math.cos(2.0D * tanU1 + sigma_init);
         double square_arcCote = Math.pow(arcCote, 2.0D);
         cosSigma = Math.cos(sigma_init);
         sinSigma = Math.sin(sigma_init);
         // Inside the loop p2_lat and p2_lon are scratch terms (sin² sigma and 2cos² − 1); they
         // receive the real coordinates only after the loop.
         p2_lat = Math.pow(sinSigma, 2.0D);
         p2_lon = -1.0D + 2.0D * Math.pow(arcCote, 2.0D);
         double delta_sigma = K * sinSigma * (arcCote + 0.25D * K * (cosSigma * p2_lon - K * 0.16666666666666666D * arcCote * (-3.0D + 4.0D * p2_lat) * (-3.0D + 4.0D * square_arcCote)));
         sigma = distance / (6356752.314D * A) + delta_sigma;
         --max_iter;
         // Stops when sigma changes by at most 1e-12 or after 100 passes; unlike vincentyInverse,
         // the last estimate is used either way, with no -1 marker.
         if (!(Math.abs(sigma - sigma_init) > 1.0E-12D) || max_iter <= 0) {
            break;
         }

         sigma_init = sigma;
      }

      p2_lat = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosbear, Math.sqrt(Math.pow(sinAlfa, 2.0D) + Math.pow(sinU1 * sinSigma - cosU1 * cosSigma * cosbear, 2.0D)) * 0.996647189296812D);
      p2_lon = Math.atan2(sinSigma * sinbear, cosU1 * cosSigma - sinU1 * sinSigma * cosbear);
      double C = 0.00020955066894925346D * cosSquareAlfa * (4.0D + 0.0033528107031880554D * (4.0D - cosSquareAlfa * 3.0D));
      double L = p2_lon - (1.0D - C) * 0.0033528107031880554D * sinAlfa * (sigma + C * sinSigma * (arcCote + C * cosSigma * (-1.0D + 2.0D * Math.pow(arcCote, 2.0D))));
      p2_lat = radiansToDegrees(p2_lat);
      // The start longitude is added without wrapping, so the result can leave -180..180: 179 plus
      // a difference of 2 gives 181.
      p2_lon = radiansToDegrees(L + p1_lon);
      p2_result[0] = p2_lat;
      p2_result[1] = p2_lon;
   }

   // Point at fraction f (clamped to [0, 1]) along the great circle between the two positions.
   public static double[] interpolateGreatCircle(double lat1, double lon1, double lat2, double lon2, double f) {
      double d;
      // f outside [0, 1] is clamped: 1.5 becomes 1 (the end point) and -0.2 becomes 0.
      if(f > 1.0D) {
         d = 1.0D;
      }else {
    	  d = (f < 0.0D) ? 0.0D :f;
      }
      f = d;

      double φ1 = degreesToRadians(lat1), λ1 = degreesToRadians(lon1);
      double φ2 = degreesToRadians(lat2), λ2 = degreesToRadians(lon2);

      double Δφ = (φ2 - φ1)/2;
      double Δλ = (λ2 - λ1)/2;
      double a = Math.sin(Δφ)*Math.sin(Δφ) + Math.cos(φ1)*Math.cos(φ2)*Math.sin(Δλ)*Math.sin(Δλ);
      // δ is the angular distance between the endpoints, from the haversine formula.
      double δ = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

      // A and B weight the two endpoint unit vectors; identical endpoints give δ = 0 and 0/0, so
      // the result is NaN.
      double A = Math.sin((1-f)*δ) / Math.sin(δ);
      double B = Math.sin(f*δ) / Math.sin(δ);

      double x = A * Math.cos(φ1) * Math.cos(λ1) + B * Math.cos(φ2) * Math.cos(λ2);
      double y = A * Math.cos(φ1) * Math.sin(λ1) + B * Math.cos(φ2) * Math.sin(λ2);
      double z = A * Math.sin(φ1) + B * Math.sin(φ2);

      double φ3 = Math.atan2(z, Math.sqrt(x*x + y*y));
      double λ3 = Math.atan2(y, x);

      return new double[]{toDegrees(φ3), toDegrees(λ3)};
   }

   public static float clampFloat(float x, float a, float b) {
      return x > b?b:(x < a?a:x);
   }

   public static int clampInt(int x, int a, int b) {
      return x > b?b:(x < a?a:x);
   }

   public static double radiansToDegrees(double a) {
      return 180.0D * a / 3.141592653589793D;
   }

   // Exponent of the first power of two above x, minus one (at most 30).
   public static int floorLog2(float x) {
      int a;

      // Finds the first a with 2^a > x and returns a − 1: x = 5 stops at a = 3 and returns 2, x =
      // 8 stops at 4 and returns 3, x below 1 returns -1, and x of 2^30 or more returns 30 because
      // the loop ends at 31.
      for(a = 0; a < 31 && !((1 << a) > x); ++a) {
      }

      return a - 1;
   }

   public static double toRadians(double a) {
      return a * 3.141592653589793D / 180.0D;
   }

   // Rotates point around offset_pos by offset_degrees, keeping its distance.
   public static void offsetPosition(double[] point, double[] offset_pos, double offset_degrees) {
      // A zero angle returns at once, leaving point unchanged.
      if(offset_degrees != 0.0D) {
         double[] buff = new double[]{0.0D, 0.0D};
         // buff receives distance and bearing from offset_pos to point; point is then overwritten
         // in place at the same distance on the turned bearing, so a point 100 m due north turned
         // by 90 ends 100 m due east.
         vincentyInverse(offset_pos, point, buff);
         vincentyDirect(offset_pos, point, buff[1] + offset_degrees, buff[0]);
      }
   }

   public static double toDegrees(double a) {
      return 180.0D * a / 3.141592653589793D;
   }

   public static double degreesToRadians(double a) {
      return a * 3.141592653589793D / 180.0D;
   }

   /**
    * Sphere radius in meters for haversineDistance, destinationPoint and circleIntersection.
    */
   private static final double EARTH_RADIUS = 6371008.8D;

   // geoReference: the map's bounds {north, west, south, east} in degrees; the map spans width x height pixels.
   public static void toLatLng(double x, double y, double[] latLng, int width, int height, double[] geoReference) {
      // Linear in degrees, with y = 0 at the north edge: bounds {50, 10, 40, 20}, height 100 and y
      // = 25 give 50 − 0.25·10 = 47.5.
      latLng[0] = geoReference[0] - (y / height) * (geoReference[0] - geoReference[2]);
      latLng[1] = geoReference[1] + (x / width) * (geoReference[3] - geoReference[1]);
   }

   public static void toPixel(double lat, double lng, float[] pixel, int width, int height, double[] geoReference, boolean clamp) {
      // Inverse of toLatLng for the same bounds and size.
      float x = (float) ((lng - geoReference[1]) / (geoReference[3] - geoReference[1]) * width);
      float y = (float) ((geoReference[0] - lat) / (geoReference[0] - geoReference[2]) * height);
      // clamp pins points outside the bounds to the nearest edge, 0..width and 0..height; without
      // it they map to negative or oversized pixels.
      pixel[0] = clamp ? clampFloat(x, 0f, width) : x;
      pixel[1] = clamp ? clampFloat(y, 0f, height) : y;
   }

   // Great-circle distance in meters
   public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
      double dLat = toRadians(lat2 - lat1);
      double dLng = toRadians(lng2 - lng1);
      double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
      // Central angle in its atan2 form, times EARTH_RADIUS, giving meters on the sphere.
      return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
   }

   // Initial bearing in degrees (0..360) from point 1 to point 2
   public static double bearing(double lat1, double lng1, double lat2, double lng2) {
      double phi1 = toRadians(lat1);
      double phi2 = toRadians(lat2);
      double dLng = toRadians(lng2 - lng1);
      double y = Math.sin(dLng) * Math.cos(phi2);
      double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLng);
      // atan2 gives -180..180; adding 360 and taking the remainder maps it to 0..360, so -90
      // becomes 270.
      return (toDegrees(Math.atan2(y, x)) + 360) % 360;
   }

   public static double reverseBearing(double bearing) {
      // For 0..360 input: 200 gives 20 and 90 gives 270.
      return (bearing + 180) % 360;
   }

   // The point at distance meters from the start in the direction of bearing degrees: {lat, lng}
   public static Double[] destinationPoint(double lat, double lng, double distance, double bearing) {
      // delta is the angular distance in radians.
      double delta = distance / EARTH_RADIUS;
      double theta = toRadians(bearing);
      double phi1 = toRadians(lat);
      double lambda1 = toRadians(lng);
      double phi2 = Math.asin(Math.sin(phi1) * Math.cos(delta) + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta));
      double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
            Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2));
      // Adding 540 before the remainder folds longitude into -180..180: 190 becomes (730 % 360) −
      // 180 = -170.
      return new Double[]{toDegrees(phi2), (toDegrees(lambda2) + 540) % 360 - 180};
   }

   // The point distance meters from point 1 on the way to point 2
   public static Double[] interpolate(double lat1, double lng1, double lat2, double lng2, double distance) {
      // Travels along the initial bearing towards point 2; distance is not capped, so a value
      // beyond point 2 passes it.
      return destinationPoint(lat1, lng1, distance, bearing(lat1, lng1, lat2, lng2));
   }

   // Unit vector of a position on the sphere
   public static double[] toCartesian(double lat, double lng) {
      double phi = toRadians(lat);
      double lambda = toRadians(lng);
      // Unit vector with x towards longitude 0 on the equator and z towards the north pole.
      return new double[]{Math.cos(phi) * Math.cos(lambda), Math.cos(phi) * Math.sin(lambda), Math.sin(phi)};
   }

   public static double[] addVectors(double[] a, double[] b) {
      return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
   }

   public static double[] divideVector(double[] a, double divisor) {
      return new double[]{a[0] / divisor, a[1] / divisor, a[2] / divisor};
   }

   public static Double[] fromCartesian(double[] v) {
      double lng = Math.atan2(v[1], v[0]);
      // Only ratios are used, so the vector need not be unit length; a sum of toCartesian vectors,
      // divided or not, converts straight back to its mean direction.
      double lat = Math.atan2(v[2], Math.sqrt(v[0] * v[0] + v[1] * v[1]));
      return new Double[]{toDegrees(lat), toDegrees(lng)};
   }

   // Angle in degrees (-180..180) by which direction b turns from direction a
   public static double angleBetween(double ax, double ay, double bx, double by) {
      // atan2 of the cross and dot products: a = (1, 0) and b = (0, 1) give 90; swapping them
      // gives -90.
      return toDegrees(Math.atan2(ax * by - ay * bx, ax * bx + ay * by));
   }

   // The point whose distances to three centres best match the three radii (meters), or null if the centres are
   // on one line: {lat, lng}
   public static Double[] circleIntersection(double lat1, double lng1, double r1, double lat2, double lng2, double r2,
         double lat3, double lng3, double r3) {
      // local plane in meters around the first centre
      double mPerLat = toRadians(1) * EARTH_RADIUS;
      // The east-west scale is taken at the first centre's latitude.
      double mPerLng = mPerLat * Math.cos(toRadians(lat1));
      double x2 = (lng2 - lng1) * mPerLng;
      double y2 = (lat2 - lat1) * mPerLat;
      double x3 = (lng3 - lng1) * mPerLng;
      double y3 = (lat3 - lat1) * mPerLat;
      // Subtracting circle 1, centred at the origin, from circles 2 and 3 removes the squared
      // unknowns and leaves two linear equations a·x + b·y = c.
      double a1 = 2 * x2;
      double b1 = 2 * y2;
      double c1 = r1 * r1 - r2 * r2 + x2 * x2 + y2 * y2;
      double a2 = 2 * x3;
      double b2 = 2 * y3;
      double c2 = r1 * r1 - r3 * r3 + x3 * x3 + y3 * y3;
      double det = a1 * b2 - a2 * b1;
      // Centres on one line make the system singular, so null is returned instead of dividing by a
      // near-zero determinant.
      if (Math.abs(det) < 1e-9) {
         return null;
      }
      // Cramer's rule. For centres at (0, 0), (10, 0) and (0, 10) m with every r² = 50: c1 = c2 =
      // 100 and det = 400, giving x = y = 5.
      double x = (c1 * b2 - c2 * b1) / det;
      double y = (a1 * c2 - a2 * c1) / det;
      // The offsets in meters are turned back into degrees around the first centre.
      return new Double[]{lat1 + y / mPerLat, lng1 + x / mPerLng};
   }
}
