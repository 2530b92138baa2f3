// Stand-in for the R class that the Android build generates for androidx.work from its R.txt;
// the id is the one pinned in src/main/res/values/earn.xml.
package androidx.work;

public final class R {
    public static final class bool {
        public static int workmanager_test_configuration = 0x7f020000;
    }
}
