// Stand-in for the R class that the Android build generates for androidx.startup from its R.txt;
// the id is the one pinned in src/main/res/values/earn.xml.
package androidx.startup;

public final class R {
    public static final class string {
        public static int androidx_startup = 0x7f0e0000;
    }
}
