/*
 * Groups a count with five TWA values and their found flags.
 */
package autoPilot;

class TWAtab {
  int nval;
  double TWA[] = new double[5];
  boolean isFound[] = new boolean[5];
}
