/* Stand-in for the native analysis library "cgat-lib": CgmManager.init loads it with
 * System.loadLibrary, and the statistics themselves are computed in Java by the stand-in
 * com.zenlator.cgat.CGA. Built by tools/prepare-android.sh. */
