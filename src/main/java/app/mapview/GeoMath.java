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
         if (sin_sqr_sigma == 0.0D) {
            return;
         }

         sin_sigma = Math.sqrt(sin_sqr_sigma);
         cos_sigma = sinU1 * sinU2 + cosU1 * cosU2 * cos_lamda;
         sigma = Math.atan2(sin_sigma, cos_sigma);
         cos_square_alfa = 1.0D - Math.pow(cosU1 * cosU2 * sin_lamda / sin_sigma, 2.0D);
          arcCote = cos_sigma - sinU1 * 2.0D * sinU2 / cos_square_alfa;

         if (arcCote != arcCote) {
            arcCote = 0.0D;
         }

         double G = 0.00020955066894925346D * cos_square_alfa * (4.0D + 0.0033528107031880554D * (4.0D - 3.0D * cos_square_alfa));
         left2bear =  lamda;
         lamda =   L + (1.0D - G) * 0.0033528107031880554D * (cosU1 * cosU2 * sin_lamda / sin_sigma) * (sigma + G * sin_sigma * (arcCote + G * cos_sigma * (-1.0D + 2.0D * Math.pow(arcCote, 2.0D))));
         --max_iter;
      } while(Math.abs(lamda - left2bear) > 1.0E-12D && max_iter > 0);

      if (max_iter != 0) {
         double u_square = cos_square_alfa * (Math.pow(6378137.0D, 2.0D) - Math.pow(6356752.314D, 2.0D)) / Math.pow(6356752.314D, 2.0D);
         double K = u_square / 1024.0D * (256.0D + u_square * (74.0D - 47.0D * u_square));
         double delta_sigma = K * sin_sigma * (arcCote + 0.25D * K * (cos_sigma * (-1.0D + 2.0D * Math.pow(arcCote, 2.0D)) - K * 0.16666666666666666D * arcCote * (-3.0D + 4.0D * Math.pow(sin_sigma, 2.0D) * (-3.0D + 4.0D * Math.pow(arcCote, 2.0D)))));
         double A = 1.0D + u_square / 16384.0D * (4096.0D + u_square * (-768.0D + u_square * (320.0D - 175.0D * u_square)));
         range[0] = 6356752.314D * A * (sigma - delta_sigma);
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
      bearing = toRadians(bearing);
      double p1_lat = toRadians(p1_info[0]);
      double p1_lon = toRadians(p1_info[1]);
      double tanU1 = Math.tan(p1_lat) * 0.996647189296812D;
      double cosU1 = Math.cos(Math.atan(tanU1));
      double sinU1 = Math.sin(Math.atan(tanU1));
      double cosbear = Math.cos(bearing);
      double sinbear = Math.sin(bearing);
      double sinAlfa = cosU1 * sinbear;
      tanU1 = Math.atan2(tanU1, cosbear);
      double cosSquareAlfa = 1.0D - Math.pow(sinAlfa, 2.0D);
      double u_square = (Math.pow(6378137.0D, 2.0D) - Math.pow(6356752.314D, 2.0D)) * cosSquareAlfa / Math.pow(6356752.314D, 2.0D);
      double K = u_square / 1024.0D * (256.0D + u_square * (-128.0D + u_square * (74.0D - 47.0D * u_square)));
      double A = 1.0D + u_square / 16384.0D * (4096.0D + u_square * (-768.0D + u_square * (320.0D - 175.0D * u_square)));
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
         p2_lat = Math.pow(sinSigma, 2.0D);
         p2_lon = -1.0D + 2.0D * Math.pow(arcCote, 2.0D);
         double delta_sigma = K * sinSigma * (arcCote + 0.25D * K * (cosSigma * p2_lon - K * 0.16666666666666666D * arcCote * (-3.0D + 4.0D * p2_lat) * (-3.0D + 4.0D * square_arcCote)));
         sigma = distance / (6356752.314D * A) + delta_sigma;
         --max_iter;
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
      p2_lon = radiansToDegrees(L + p1_lon);
      p2_result[0] = p2_lat;
      p2_result[1] = p2_lon;
   }

   // Point at fraction f (clamped to [0, 1]) along the great circle between the two positions.
   public static double[] interpolateGreatCircle(double lat1, double lon1, double lat2, double lon2, double f) {
      double d;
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
      double δ = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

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

      for(a = 0; a < 31 && !((1 << a) > x); ++a) {
      }

      return a - 1;
   }

   public static double toRadians(double a) {
      return a * 3.141592653589793D / 180.0D;
   }

   // Rotates point around offset_pos by offset_degrees, keeping its distance.
   public static void offsetPosition(double[] point, double[] offset_pos, double offset_degrees) {
      if(offset_degrees != 0.0D) {
         double[] buff = new double[]{0.0D, 0.0D};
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
}
